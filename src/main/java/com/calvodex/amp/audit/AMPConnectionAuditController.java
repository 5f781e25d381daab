/*
 * Supplies values and SQL rewrites for the audit list views of a SQL-backed view framework.
 * getVariableValue fills query-template variables: audit table names, the user's language id, a
 * fixed operation filter, an organization ID range and an AUDITID range chosen by the "server"
 * request parameter. getSQLString takes the parent's SQL, replaces table-qualified column
 * references for MSSQL, PostgreSQL or the backtick-quoted dialect, and adds a positional ORDER BY
 * for one view. getSearchCriteria turns the SEARCH_COLUMN and SEARCH_VALUE request parameters into
 * a LIKE filter and saves them into the view state. The only state shared between calls is the
 * static MSP criteria map, which is loaded lazily on the first MSPCRITERIA_ lookup.
 */
package com.calvodex.amp.audit;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * getVariableValue falls back to the parent and getSQLString starts from the parent's output, so
 * any variable or view not matched here behaves as the base controller makes it.
 */
public class AMPConnectionAuditController extends PMPEmberFilterSqlViewController{
	/**
	 * Maps each MSPCRITERIA_ variable name to the table column its range filter applies to. Being
	 * static, it is shared by every instance and every request.
	 */
	private static Hashtable<String,String> mspCriteriaDetails=new Hashtable<String,String>();
	/**
	 * Tests the name by exact match or by prefix, in this order, and returns the first hit. A null
	 * name skips every branch and goes to the parent.
	 */
	public String getVariableValue(final ViewContext viewCtx,final String variableName){
		if (variableName!=null && variableName.equals("KEY")){
			return PMPUtils.getEnterpriseInfo();
		}
		else if (variableName!=null && variableName.equals("AUDITTABLENAME")){
			// The two table-name variables come from different utilities: AUDITTABLENAME from
			// AMPAuditUtils and RESAUDITTABLENAME from MSPUtil.
			return AMPAuditUtils.getAuditTableName();
		}
		else if (variableName!=null && variableName.equals("RESAUDITTABLENAME")){
			return MSPUtil.getAuditTableName();
		}
		else if (variableName!=null && variableName.equals("LANGUAGEID")){
			// Without a user principal the name stays empty and is still passed on. What language
			// id that gives is decided by I18NUtil.
			String userName="";
			final HttpServletRequest request=viewCtx.getRequest();
			if (request.getUserPrincipal()!=null){
				userName=request.getUserPrincipal().getName();
			}
			return I18NUtil.getLanguageId(userName);
		}
		else if (variableName!=null && variableName.equals("OTCRITERIA")){
			// A fixed fragment that relies on the query template aliasing a table as PUA.
			return "PUA.OPERATIONTYPE='36'";
		}
		else if ((variableName!=null) && variableName.startsWith("MSPCRITERIA_")){
			// The map is reloaded whenever it is null or empty, so an empty result from
			// getMSPCriteriaForQuery is fetched again on the next call.
			if(mspCriteriaDetails==null || mspCriteriaDetails.isEmpty()){
			mspCriteriaDetails=MSPUtil.getInstance().getMSPCriteriaForQuery();
		   }
			// "(1 = 1)" is always true, so the template's WHERE clause stays valid when MSP is off
			// or the variable has no mapped column.
			String mspCriteria="(1 = 1)";
			if(MSPUtil.isMSPEnabled && mspCriteriaDetails.containsKey(variableName)){
				// The range for the current thread's organization is read from the map as {start,
				// end}. For example, column X.ID with range {1000, 1999} gives "(X.ID BETWEEN
				// '1000' AND '1999')".
				String tableColumn = mspCriteriaDetails.get(variableName);
				Long orgId =Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
				HashMap<Long, Long[]> orgIdRangeMap=OrganizationUtil.getInstance().getOrganizationIdRange();
				Long[] idRange = orgIdRangeMap.get(orgId);
				Long startId=idRange[0];
				Long endId=idRange[1];
				mspCriteria = "("+tableColumn+" BETWEEN '"+startId+"' AND '"+endId+"')";
			}
			return mspCriteria;
		}
		else if (variableName!=null && variableName.startsWith("SERVERCRITERIA")){
			// Because this is a prefix match, every variable starting with SERVERCRITERIA gets the
			// same AUDITID range.
			Long startValue=new Long(0l);
			final HttpServletRequest request=viewCtx.getRequest();
			final String server=request.getParameter("server");
			// With no server parameter there is no AUDITID restriction.
			if (server==null){
				return "(1=1)";
			}			
			// Any value other than "secondary" gets the primary range. With PMP_MAX_VALUE = 100,
			// primary is 0..49 and secondary is 50..100 (BETWEEN is inclusive).
			Long endValue=PMPConstants.PMP_MAX_VALUE/2 -1;
			if (server.equals("secondary")){
				startValue=PMPConstants.PMP_MAX_VALUE/2;
				endValue=PMPConstants.PMP_MAX_VALUE;
			}
			return "(AUDITID BETWEEN '"+startValue+"' AND '"+endValue+"')";
		}
		// Names not handled above are resolved by the base controller.
		return super.getVariableValue(viewCtx,variableName);
	}
	/**
	 * Only the five listed views are rewritten. Every other view returns the parent's SQL
	 * unchanged.
	 */
	public String getSQLString(final ViewContext viewCtx)
			throws Exception {
		String sqlString=super.getSQLString(viewCtx);
		String viewName=viewCtx.getModel().getViewName();
		HttpServletRequest request = viewCtx.getRequest();
		String server=request.getParameter("server");
		if (viewName!= null && (viewName.equals("MSPConnectionAudit") || viewName.equals("MSPUserAudit")  ||  (viewName.equals("ACRecordedSession") || viewName.equals("ACActiveRemoteSession") || viewName.equals("ACActiveRemoteSessionInMainDashBoard")) ) ){
			// The dialect is picked from the PersistenceHandler flags: MSSQL first, then
			// PostgreSQL, and otherwise the backtick-quoted form.
			if(PersistenceHandler.isMSSQL){	
				if(viewName.equals("MSPConnectionAudit")){
					// replaceAll treats each pattern as a regular expression, so an unquoted dot
					// matches any one character, while double quotes and backticks match
					// themselves. For example, "AMP_ConnectionAudit"."LOGINNAME" becomes bare
					// LOGINNAME.
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.CONNECTIONNAME","CONNECTIONNAME");
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"CONNECTIONNAME\"","CONNECTIONNAME");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"LOGINNAME\"","LOGINNAME");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"OPERATEDBY\"","OPERATEDBY");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"USERNAME\"","USERNAME");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"IPADDRESS\"","IPADDRESS");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"LASTACCESSEDTIME\"","LASTACCESSEDTIME");
	
					// In this view OPERATIONTYPE references become TRANSLATEDLANGUAGE under MSSQL
					// and PostgreSQL. The backtick branch keeps OPERATIONTYPE.
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"OPERATIONTYPE\"","TRANSLATEDLANGUAGE");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"REASON\"","REASON");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"HELPDESKREQUESTID\"","HELPDESKREQUESTID");
					
					// Maps to the same column that getSearchCriteria uses when OPERATIONTYPE is
					// searched, so the filter column and the search column agree.
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"FILTEROPERATIONTYPE\"","Ptrx_AuditConfiguration.OPERATION_TYPE");
					
					// MSPConnectionAudit also gets its Ptrx_UserAudit references rewritten, with
					// the same target names as the AMP_ConnectionAudit ones.
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.RESOURCENAME","RESOURCENAME");
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"RESOURCENAME\"","RESOURCENAME");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"LOGINNAME\"","LOGINNAME");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"OPERATEDBY\"","OPERATEDBY");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"USERNAME\"","USERNAME");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"IPADDRESS\"","IPADDRESS");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"LASTACCESSEDTIME\"","LASTACCESSEDTIME");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"OPERATIONTYPE\"","TRANSLATEDLANGUAGE");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"REASON\"","REASON");
	
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"HELPDESKREQUESTID\"","HELPDESKREQUESTID");
					
					sqlString = sqlString.replaceAll("\"Ptrx_UserAudit\".\"FILTEROPERATIONTYPE\"","Ptrx_AuditConfiguration.OPERATION_TYPE");

				}else{
					// Covers MSPUserAudit and the three AC views. Only AMP_ConnectionAudit
					// references are stripped here, OPERATIONTYPE and FILTEROPERATIONTYPE keep
					// their names, and there is no USERNAME rewrite.
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"CONNECTIONNAME\"","CONNECTIONNAME");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"LOGINNAME\"","LOGINNAME");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"OPERATEDBY\"","OPERATEDBY");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"IPADDRESS\"","IPADDRESS");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"LASTACCESSEDTIME\"","LASTACCESSEDTIME");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"OPERATIONTYPE\"","OPERATIONTYPE");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"REASON\"","REASON");
	
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"HELPDESKREQUESTID\"","HELPDESKREQUESTID");
					
					sqlString = sqlString.replaceAll("\"AMP_ConnectionAudit\".\"FILTEROPERATIONTYPE\"","FILTEROPERATIONTYPE");					
				}
			} else if(PersistenceHandler.isPGSQL){
				if(viewName.equals("MSPConnectionAudit")){
					
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.CONNECTIONNAME","CONNECTIONNAME");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.LOGINNAME","LOGINNAME");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.OPERATEDBY","OPERATEDBY");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.USERNAME","USERNAME");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.IPADDRESS","IPADDRESS");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.LASTACCESSEDTIME","LASTACCESSEDTIME");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.OPERATIONTYPE","TRANSLATEDLANGUAGE");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.REASON","REASON");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.HELPDESKREQUESTID","HELPDESKREQUESTID");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.FILTEROPERATIONTYPE","Ptrx_AuditConfiguration.OPERATION_TYPE");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.RESOURCENAME","RESOURCENAME");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.LOGINNAME","LOGINNAME");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.OPERATEDBY","OPERATEDBY");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.USERNAME","USERNAME");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.IPADDRESS","IPADDRESS");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.LASTACCESSEDTIME","LASTACCESSEDTIME");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.OPERATIONTYPE","TRANSLATEDLANGUAGE");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.REASON","REASON");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.HELPDESKREQUESTID","HELPDESKREQUESTID");
					
					sqlString = sqlString.replaceAll("Ptrx_UserAudit.FILTEROPERATIONTYPE","Ptrx_AuditConfiguration.OPERATION_TYPE");

				}else{
					// Unlike the MSSQL branch, bare names are double-quoted here. For example,
					// AMP_ConnectionAudit.LOGINNAME becomes "LOGINNAME".
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.CONNECTIONNAME","\"CONNECTIONNAME\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.LOGINNAME","\"LOGINNAME\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.OPERATEDBY","\"OPERATEDBY\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.IPADDRESS","\"IPADDRESS\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.LASTACCESSEDTIME","\"LASTACCESSEDTIME\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.OPERATIONTYPE","\"OPERATIONTYPE\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.REASON","\"REASON\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.HELPDESKREQUESTID","\"HELPDESKREQUESTID\"");
					
					sqlString = sqlString.replaceAll("AMP_ConnectionAudit.FILTEROPERATIONTYPE","\"FILTEROPERATIONTYPE\"");					
				}
			} else {
				// The dialect that is neither MSSQL nor PostgreSQL quotes table and column names
				// in backticks, and the patterns match that form.
				if(viewName.equals("MSPConnectionAudit")){
					
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`CONNECTIONNAME`","CONNECTIONNAME");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`LOGINNAME`","LOGINNAME");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`OPERATEDBY`","OPERATEDBY");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`USERNAME`","USERNAME");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`IPADDRESS`","IPADDRESS");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`LASTACCESSEDTIME`","LASTACCESSEDTIME");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`OPERATIONTYPE`","OPERATIONTYPE");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`REASON`","REASON");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`HELPDESKREQUESTID`","HELPDESKREQUESTID");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`FILTEROPERATIONTYPE`","Ptrx_AuditConfiguration.OPERATION_TYPE");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`RESOURCENAME`","RESOURCENAME");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`LOGINNAME`","LOGINNAME");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`OPERATEDBY`","OPERATEDBY");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`USERNAME`","USERNAME");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`IPADDRESS`","IPADDRESS");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`LASTACCESSEDTIME`","LASTACCESSEDTIME");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`OPERATIONTYPE`","OPERATIONTYPE");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`REASON`","REASON");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`HELPDESKREQUESTID`","HELPDESKREQUESTID");
					
					sqlString = sqlString.replaceAll("`Ptrx_UserAudit`.`FILTEROPERATIONTYPE`","Ptrx_AuditConfiguration.OPERATION_TYPE");

				}else{
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`CONNECTIONNAME`","CONNECTIONNAME");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`LOGINNAME`","LOGINNAME");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`OPERATEDBY`","OPERATEDBY");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`IPADDRESS`","IPADDRESS");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`LASTACCESSEDTIME`","LASTACCESSEDTIME");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`OPERATIONTYPE`","OPERATIONTYPE");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`REASON`","REASON");
					
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`HELPDESKREQUESTID`","HELPDESKREQUESTID");
					
					// In this dialect FILTEROPERATIONTYPE becomes OPERATIONTYPE for the
					// non-MSPConnectionAudit views, and only this branch strips the
					// Ptrx_RecordedSessionInfo LENGTH and TYPE qualifiers.
					sqlString = sqlString.replaceAll("`AMP_ConnectionAudit`.`FILTEROPERATIONTYPE`","OPERATIONTYPE");
					
					sqlString = sqlString.replaceAll("`Ptrx_RecordedSessionInfo`.`LENGTH`","LENGTH");
					
					sqlString = sqlString.replaceAll("`Ptrx_RecordedSessionInfo`.`TYPE`","TYPE");
				}
			}

		}
		if (viewName.equals("MSPConnectionAudit")){
			// The sort is positional: it orders by the fifth column of the select list,
			// descending. It is added for every dialect.
			sqlString = sqlString + "ORDER BY 5 DESC";
		}
		return sqlString;

	}
	/**
	 * Builds a LIKE filter from comma-separated SEARCH_COLUMN and SEARCH_VALUE, paired by index.
	 * A column without a value is left out. Because split drops
	 * trailing empty strings, "a," yields one value.
	 */
	public String getSearchCriteria(final ViewContext viewCtx){
		HttpServletRequest request = viewCtx.getRequest();
		String viewName = viewCtx.getModel().getViewName();
		String searchColumns = request.getParameter("SEARCH_COLUMN");
		if(searchColumns == null) {
			searchColumns = request.getParameter("SEARCH_COLUMN");
		}
		String searchValues = request.getParameter("SEARCH_VALUE");
		if(searchValues == null) {
			searchValues = request.getParameter("SEARCH_VALUE");
		}
		
		// Both parameters are required. If either is missing, the result is the always-true filter
		// and no state is saved.
		if (searchColumns != null && searchValues != null) {
			String[] columnNames = searchColumns.split(",");
			String[] columnValues = searchValues.split(",");
			// Columns and values are paired up to the shorter list. For example, columns "A,B,C"
			// with values "x,y" give conditions on A and B only.
			int colSize = Math.min(columnNames.length, columnValues.length);
			StringBuilder criteriaString = new StringBuilder();
			for(int count = 0; count < colSize; count++) {
				// column names come from the request and go into the SQL unquoted, so only plain identifiers are accepted
				if(!columnNames[count].matches("[A-Za-z0-9_.]+")) {
					// One invalid column discards the whole filter, including conditions already
					// built, and leaves the view state untouched.
					return "(1 = 1)";
				}
				// The % wrapping makes this a substring match. For example, value adm becomes
				// %adm%.
				String valueMatch = "%"+columnValues[count]+"%";
				if(count > 0) {
					// A joiner goes before every condition except the first: AND for MSSQL and
					// PostgreSQL, && for any other database.
					if((PersistenceHandler.isMSSQL) || (PersistenceHandler.isPGSQL)) {
						criteriaString.append(" AND ");
					}else {
						criteriaString.append(" && ");
					}	
				}
				
				// Both escaping steps run after the % wrapping and in this order.
				valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
				valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
				
				// The match is case-sensitive: only the exact name OPERATIONTYPE is redirected to
				// the audit configuration column.
				if(columnNames[count].equals("OPERATIONTYPE")){
					columnNames[count] ="Ptrx_AuditConfiguration.OPERATION_TYPE";
				}	
				if (PersistenceHandler.isMSSQL){
					criteriaString.append(columnNames[count]).append(" LIKE '").append(valueMatch).append('\'');
				}else if(PersistenceHandler.isPGSQL){
						if(("MSPConnectionAudit".equals(viewName)) || ("MSPUserAudit".equals(viewName))){
							criteriaString.append(columnNames[count]).append(" LIKE '").append(valueMatch).append('\'');	
						}else if("MSPConnectionAudit".equals(viewName)){
							criteriaString.append("\"").append(columnNames[count]).append("\"").append(" LIKE '").append(valueMatch).append('\'');		
						}else{
							// PostgreSQL views other than the two MSP ones get the
							// AMP_ConnectionAudit qualifier. For example, LOGINNAME gives
							// AMP_ConnectionAudit.LOGINNAME LIKE '%adm%'.
							criteriaString.append("AMP_ConnectionAudit.").append(columnNames[count]).append(" LIKE '").append(valueMatch).append('\'');				
						}

				} else {
					// The column is cast to CHAR so LIKE can be applied to any column type, and
					// the pattern is written in double quotes, e.g. CAST(LOGINNAME AS CHAR) LIKE
					// "%adm%".
					criteriaString.append(" CAST(" + columnNames[count] + " AS CHAR) ").append(" LIKE \"").append(valueMatch).append('"');
				}
			}
			// This is reached only when every paired column passed validation. It stores the
			// original comma-separated parameter strings, not the escaped values, in both the
			// state and the URL state.
			viewCtx.updateStateOrURLStateParam("SEARCH_COLUMN", searchColumns);
			viewCtx.updateStateOrURLStateParam("SEARCH_VALUE", searchValues);
			viewCtx.setURLStateParameter("SEARCH_COLUMN",searchColumns);
			viewCtx.setURLStateParameter("SEARCH_VALUE", searchValues);
			return criteriaString.toString();
		} else {
			return "(1 = 1)";
		}
	}
}
