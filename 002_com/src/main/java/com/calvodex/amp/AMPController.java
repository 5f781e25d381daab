package com.calvodex.amp;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PasswordHandler;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies SQL fragments for template variables of two views. A variable left unhandled yields "(1
 * = 1)", which matches every row.
 */
public class AMPController extends PMPEmberFilterSqlViewController
{
	private static Logger logger = Logger.getLogger(AMPController.class.getName());
	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName)
	{
		String viewName = viewCtx.getModel().getViewName();
		String value = "(1 = 1)";
		HttpServletRequest request = viewCtx.getRequest();
		Long userId = PersistenceHandler.getUserId(request);
		if("GroupAssociationTableView".equals(viewName)){
			if ("GROUPCRITERIA".equals(variableName)) {
				String groupId = request.getParameter("CONNECTION_GROUP_ID");
				// only a numeric group id may go into the criteria
				try {
					// Long.parseLong also throws NumberFormatException on null, so a missing or
					// non-numeric id gives "GROUP_ID = null". A comparison with NULL is never
					// true, so that matches no row.
					groupId = String.valueOf(Long.parseLong(groupId));
				} catch (NumberFormatException e) {
					groupId = "null";
				}
				value = new StringBuilder("GROUP_ID").append(" = ").append(groupId).toString();
			}
			else if ("FILTERNAME".equals(variableName)) {
				String filterName = (String) viewCtx.getStateOrURLStateParameter("SELFILTER");
				switch (filterName) {
					case "ALLCONNECTIONS":
						value = "(1 = 1)";
						break;
					case "MEMBER":
						value = "(ACCOUNT_ID IS NOT NULL)";
						break;
					case "NONMEMBER":
						value = "(ACCOUNT_ID IS NULL)";
						break;
					// Any other filter name keeps the default "(1 = 1)".
					default:
						break;
				}
			}
			else if("USERCONNECTIONTYPECRITERIA".equals(variableName)){
				try{
					String roleName = PMPUserUtil.getUserRole(userId);
					// Only non-admin users in a RAM-only edition are limited to their connection
					// type ids. If the lookup throws, the value stays "(1 = 1)".
					if(FeatureEditionMapper.isRAMOnly() && ( ! RoleUtil.isAdminRole(roleName))){
						String usercri = String.join(",",AMPUtils.getUserBasedConnectionTypesNames(userId, false));
						value = "AMP_CONNECTION_DETAILS.CONNECTION_TYPE_ID IN ("+usercri+")";
					}
					else{
						value = "(1 = 1)";
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			else if("PRIVATECONNECTIONCRITERIA".equals(variableName)){
				try{
					// The user must own the resource or have it shared with them. For userId 7
					// this builds "( PTRX_OWNER.USERID = 7 OR PTRX_RESOURCEUSER.SHAREDUSERID = 7
					// )".
					StringBuilder criteria = new StringBuilder("( ");
					criteria.append("PTRX_OWNER").append(".").append("USERID");
					criteria.append(" = ").append(String.valueOf(userId));
					criteria.append(" OR ").append("PTRX_RESOURCEUSER").append(".").append("SHAREDUSERID");
					criteria.append(" = ").append(String.valueOf(userId)).append(" ").append(")");
					value = criteria.toString();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			else if ("SCRITERIA".equals(variableName)) {
				// The URL state wins over stored state, the same order getSearchCriteria uses.
				String searchColumns = (String) viewCtx.getURLStateParameter("SEARCH_COLUMN");
				if (searchColumns == null) {
					searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
				}
				String searchValues = (String) viewCtx.getURLStateParameter("SEARCH_VALUE");
				if (searchValues == null){
					searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
				}
				if (searchColumns != null && searchValues != null) {
					String[] columnNames = searchColumns.split(",");
					String[] columnValues = searchValues.split(",");
					StringBuilder searchCriteria = new StringBuilder();
					// Only CONNECTION_NAME produces a term. Other columns are ignored.
					for (int index = 0; index < columnNames.length; index++) {
						String valueMatch = "%" + columnValues[index] + "%";
						valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
						valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
						if ("CONNECTION_NAME".equalsIgnoreCase(columnNames[index])) {
							if (PersistenceHandler.isMSSQL) {
								searchCriteria.append("RESOURCENAME").append(" LIKE '").append(valueMatch).append("'");
							}
							else if(PersistenceHandler.isPGSQL){
								searchCriteria.append("RESOURCENAME").append(" LIKE '").append(valueMatch).append("'");
							}
							else {
								searchCriteria.append("RESOURCENAME").append("\" LIKE \"").append(valueMatch).append("\"");
							}
						}
					}
					value = searchCriteria.toString();
				}
				else
				{
						value = "(1 = 1)";
				}

			}
		}
		else if ("GroupPasswordsAMP".equals(viewName)) {
			if ("MSPCRITERIA".equals(variableName))
			{
				Long orgId = null;
				String mspCriteria = "(1 = 1)";
				if (MSPUtil.isMSPEnabled)
				{
					// Each organisation owns an id range. BETWEEN is inclusive, so ids from
					// idRange[0] to idRange[1] both pass.
					orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
					HashMap<Long, Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
					Long[] idRange = orgIdRangeMap.get(orgId);
					Long startId = idRange[0];
					Long endId = idRange[1];
					mspCriteria = "(PTRX_RID BETWEEN '" + startId + "' AND '" + endId + "')";
					
					// Here viewName is always "GroupPasswordsAMP", so none of these prefixes match
					// and PostgreSQL always gets the quoted column.
					if (PersistenceHandler.isPGSQL && (!(viewName.startsWith("ResGrpAccountView")) &&
					!(viewName.startsWith("WinRDPPwdGrpView")) &&
					!(viewName.startsWith("PasswordGroupView")) &&
					!(viewName.startsWith("PasswordGroupViewKey")))){
						mspCriteria = "(\"PTRX_RID\" BETWEEN '" + startId + "' AND '" + endId + "')";
					}	
				}
				// Returns early, so this criteria is never logged.
				return mspCriteria;
			}
			else if ("FILTERNAME".equals(variableName))
			{
				String filterName = (String)viewCtx.getStateOrURLStateParameter("SELFILTER");
				// Owned means the resource is in the private mapping, and shared means it is not.
				// Databases other than MSSQL or PostgreSQL keep "(1 = 1)".
				String privateConnQuery = "(SELECT RESOURCE_ID FROM AMP_PRIVATE_CONNECTION_MAPPING)";
				switch (filterName)
				{
				case "ALLCONNECTIONS": 
					value = "(1 = 1)";
					break;
				case "OWNEDCONNECTIONS": 
					if(PersistenceHandler.isMSSQL){
						value = "( PTRX_RID IN " + privateConnQuery + ")";
					} else if (PersistenceHandler.isPGSQL){
						value = "( \"PTRX_RID\" IN " + privateConnQuery + ")";
					}
					break;
				case "SHAREDCONNECTIONS": 
					if(PersistenceHandler.isMSSQL){
						value = "( PTRX_RID NOT IN  " + privateConnQuery + ")";
					} else if (PersistenceHandler.isPGSQL){
						value = "( \"PTRX_RID\" NOT IN  " + privateConnQuery + ")";
					}
					break;
				}
				
			}
			else
			{
				// In this view, unknown variables go to the parent. GroupAssociationTableView
				// instead returns the default.
				return super.getVariableValue(viewCtx, variableName);
			}
		}
		logger.fine("com.calvodex.amp.AMPController VARIABLE - ("+variableName+") VALUE "+value);
		return value;
	}
	
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception
	{
		String viewName = viewCtx.getModel().getViewName();
		String sqlQuery = super.getSQLString(viewCtx);
		if ("GroupPasswordsAMP".equals(viewName)) {
			HttpServletRequest request = viewCtx.getRequest();
			String resourceId = request.getParameter("RESOURCEID");
			// Keeps the parent's clause from the last "WHERE" onwards and appends it to the
			// recomputed query. The parent query must contain WHERE, or substring throws.
			String searchCriteria  = sqlQuery.substring(sqlQuery.lastIndexOf("WHERE") , sqlQuery.length());
			if (PersistenceHandler.isPGSQL && resourceId != null) {
				searchCriteria = searchCriteria.replaceAll("PTRX_RID", "\"PTRX_RID\"");
			}
			boolean isManagedOwned = Boolean.parseBoolean(request.getParameter("isManagedOwned"));
			String groupType = request.getParameter("GROUP_TYPE");
			boolean isDisabledView = false;
			if (groupType != null) {
				// A missing GROUP_TYPE, like a missing isManagedOwned, leaves the flag false.
				isDisabledView = groupType.equals("disabled resources");
			}
			sqlQuery = PasswordHandler.getComputedQuery(request, false, isDisabledView, isManagedOwned);
			sqlQuery+= " "+searchCriteria;
			if (PersistenceHandler.isPGSQL) {
				// Both GROUP BY lists name the same columns, quoted only for PostgreSQL. Keep them
				// in step.
				sqlQuery +=" GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_LNAME\",\"PTRX_PWD\",\"PTRX_ATYPE\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\",\"A1\",\"A2\",\"A3\",\"A4\",\"A5\",\"A6\",\"A7\",\"A8\",\"A9\",\"A10\",\"A11\",\"A12\",\"A13\",\"A14\",\"A15\",\"A16\",\"A17\",\"A18\",\"A19\",\"A20\",\"A21\",\"A22\",\"A23\",\"A24\",\"PTRX_NOTES\",\"CONNECTION_TYPE\"";
			}
			else if (PersistenceHandler.isMSSQL) {
				sqlQuery += " GROUP BY PTRX_RID,PTRX_AID,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_LNAME,PTRX_PWD,PTRX_ATYPE,PTRX_DNSN, PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24,A1,A2,A3,A4,A5,A6,A7,A8,A9,A10,A11,A12,A13,A14,A15,A16,A17,A18,A19,A20,A21,A22,A23,A24,PTRX_NOTES,CONNECTION_TYPE";
			}
		}
		return sqlQuery;
	}

	@Override
	public String getSearchCriteria(final ViewContext viewCtx) {
		viewCtx.getRequest();
		final String viewName = viewCtx.getModel().getViewName();
		try {
			if ("GroupPasswordsAMP".equals(viewName)) {
				String searchColumns = (String) viewCtx.getURLStateParameter("SEARCH_COLUMN");
				if (searchColumns == null) {
					searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
				}
				String searchValues = (String) viewCtx.getURLStateParameter("SEARCH_VALUE");
				if (searchValues == null) {
					searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
				}
				if(searchColumns == null || searchValues == null) {
					return "(1 = 1)";
				}
				final String[] columnNames = searchColumns.split(",");
				final String[] columnValues = searchValues.split(",");
				// Column names are put into SQL unquoted, so every name must pass this check. One
				// failing name drops the whole search to "(1 = 1)".
				for (String columnName : columnNames) {
					if (!isColumnIdentifier(columnName)) {
						return "(1 = 1)";
					}
				}
				
				final int colSize = columnNames.length;
				final StringBuilder criteriaString = new StringBuilder();
				String[] searchStrings;
				for (int count = 0; count < colSize; ++count) {
					boolean isConnType=false;
                                        if( "CONNECTION_TYPE".equals(columnNames[count]) ){
			                   String connTypeSearch = columnValues[count].toLowerCase();
		                           isConnType =  true;
		                           // The search text becomes a type id. The check is a substring
		                           // test against fixed names, so "sql" matches "ms sql server"
		                           // and moves the search to PTRX_OSTYPE.
		                           columnValues[count] = AMPUtils.getConnectionTypeId(connTypeSearch).toString(); 
					   if( "ms sql server".contains(connTypeSearch) || "mysql server".contains(connTypeSearch) || "sybase ase".contains(connTypeSearch) || "oracle db server".contains(connTypeSearch) || "postgresql".contains(connTypeSearch)) {
				                           columnNames[count] = "PTRX_OSTYPE";
			                           	isConnType =  false;
			                   }

		                }
					String valueMatch = "%" + columnValues[count] + "%";
					if (count > 0) {
						if (PersistenceHandler.isMSSQL || PersistenceHandler.isPGSQL) {
							// Columns are joined with AND, or with && for other databases. Words
							// within one column are joined with " AND ".
							criteriaString.append("AND");
						}
						else {
							criteriaString.append("&&");
						}
					}
					
					int i;
					valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
					valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
					// The wildcards are removed after escaping and the value is split on
					// whitespace, so each word gets its own LIKE. For example, "web prod" gives
					// '%web%' AND '%prod%'.
					valueMatch = valueMatch.replaceAll("%","");
					
					searchStrings = valueMatch.split("\\s+");
					for (i = 0; i < searchStrings.length; i++) {
						valueMatch = "%"+searchStrings[i]+"%";
						if (PersistenceHandler.isMSSQL) {
							criteriaString.append(" CAST(" + columnNames[count] + " AS CHAR) ").append(" LIKE '").append(valueMatch).append('\'');
						}
						else if(PersistenceHandler.isPGSQL){
							criteriaString.append("\"").append(columnNames[count]).append("\"");
							if(isConnType) {
								// In PostgreSQL the numeric type id column is compared as text.
								criteriaString.append(" ::text LIKE '");
							} else {
								criteriaString.append("LIKE '");
							}
							criteriaString.append(valueMatch).append('\'');
						}
						else {
							criteriaString.append(" CAST(" + columnNames[count] + " AS CHAR) ").append(" LIKE \"").append(valueMatch).append('\"');
						}
						if(i != searchStrings.length-1 ) {
							criteriaString.append(" AND ");
						}	
					}					
					
				}
				// Stores the search in both state and URL state so later calls and rendering find
				// it.
				viewCtx.setStateParameter("SEARCH_COLUMN", searchColumns);
				viewCtx.setStateParameter("SEARCH_VALUE", searchValues);
				viewCtx.setURLStateParameter("SEARCH_COLUMN", searchColumns);
				viewCtx.setURLStateParameter("SEARCH_VALUE", searchValues);
				return criteriaString.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Other views, and any exception above, fall back to the parent's criteria.
		return super.getSearchCriteria(viewCtx);
	}

	private static boolean isColumnIdentifier(String name) {
		// Accepts "NAME" or "TABLE.NAME", where \w is a letter, digit or underscore.
		return name != null && name.matches("\\w+(\\.\\w+)?");
	}
}
