/*
 * Supplies SQL fragments for two connection table views. getVariableValue fills named placeholders
 * with criteria built from request parameters, the user's id, the edition and the database type.
 * getSQLString rebuilds the GroupPasswordsAMP query around the WHERE part the parent produced.
 * getSearchCriteria turns the SEARCH_COLUMN and SEARCH_VALUE lists into LIKE conditions for that
 * same view. When nothing narrows a criterion, most branches leave the always-true "(1 = 1)" so
 * the surrounding query stays valid. MSSQL and PostgreSQL get their own quoting; any other
 * database gets double-quoted string literals or the && joiner.
 */
package com.calvodex.amp;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PasswordHandler;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * getSQLString and getSearchCriteria hand any view other than GroupPasswordsAMP to the parent,
 * while getVariableValue answers "(1 = 1)" for views and variable names it does not know.
 */
public class AMPController extends PMPEmberFilterSqlViewController {

	private static Logger logger = Logger.getLogger(AMPController.class.getName());

	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		String viewName = viewCtx.getModel().getViewName();
		String value = "(1 = 1)";
		HttpServletRequest request = viewCtx.getRequest();
		Long userId = PersistenceHandler.getUserId(request);
		if ("GroupAssociationTableView".equals(viewName)) {
			if("GROUPCRITERIA".equals(variableName)) {
				String groupId = request.getParameter("CONNECTION_GROUP_ID");
				// only numeric group ids are placed in the criteria
				if (groupId != null && !groupId.matches("-?\\d+")) {
					groupId = "null";
				}
				// A numeric id such as "42" gives "GROUP_ID = 42". A non-numeric id gives
				// "GROUP_ID = null", and so does a missing parameter, because appending a null
				// String writes the text null.
				value = new StringBuilder("GROUP_ID").append(" = ").append(groupId).toString();
			}else if("FILTERNAME".equals(variableName)) {
				// A missing SELFILTER counts as ALLCONNECTIONS. A name outside the three cases
				// leaves the default "(1 = 1)".
				String filterName = (request.getParameter("SELFILTER") == null)?"ALLCONNECTIONS" : request.getParameter("SELFILTER");
				switch (filterName)
                {
                case "ALLCONNECTIONS":
                    value = "(1 = 1)";
                    break;
                case "MEMBER":
                    value = "(ACCOUNT_ID IS NOT NULL)";
                    break;
                case "NONMEMBER":
                    value = "(ACCOUNT_ID IS NULL)";
                    break;
                }
			} else if("USERCONNECTIONTYPECRITERIA".equals(variableName)) {
				try {
					String roleName = PMPUserUtil.getUserRole(userId);
					// The connection type list applies only to non-admin roles in the RAM-only
					// edition. If the role lookup throws, the unfiltered default stays.
					// A user with no allowed type matches no row.
					if(FeatureEditionMapper.isRAMOnly() && !RoleUtil.isAdminRole(roleName)){
						// Whatever strings AMPUtils returns are joined by commas straight into the
						// IN list, so two entries a and b give IN (a,b).
						String allowedTypeIds = String.join(",", AMPUtils.getUserBasedConnectionTypesNames(userId, false));
						value = allowedTypeIds.isEmpty() ? "(1 = 0)" : "AMP_CONNECTION_DETAILS.CONNECTION_TYPE_ID IN (" + allowedTypeIds + ")";
					}else{
						value = "(1 = 1)";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if("PRIVATECONNECTIONCRITERIA".equals(variableName)) {
				try {
					// For user id 7 this gives "( PTRX_OWNER.USERID = 7 OR
					// PTRX_RESOURCEUSER.SHAREDUSERID = 7 )". A null id is written as null in both
					// places.
					value = new StringBuilder("( PTRX_OWNER.USERID").append(" = ").append(String.valueOf(userId)).append(" OR ").
							append("PTRX_RESOURCEUSER.SHAREDUSERID").append(" = ").append(String.valueOf(userId)).
							append(" )").toString();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}else if("SCRITERIA".equals(variableName)) {
				String searchColumns = request.getParameter("SEARCH_COLUMN");
				if (searchColumns == null) {
					searchColumns = request.getParameter("SEARCH_COLUMN");
				}
				String searchValues = request.getParameter("SEARCH_VALUE");
				if (searchValues == null) {
					searchValues = request.getParameter("SEARCH_VALUE");
				}
				// Both lists are comma separated and paired by position; extra entries in the
				// longer list are ignored.
				if ((searchColumns != null) && (searchValues != null) ){

					String[] columnNames = searchColumns.split(",");
					String[] columnValues = searchValues.split(",");
					StringBuilder searchCriteria = new StringBuilder();
					// Only a CONNECTION_NAME column adds a condition, matched against
					// RESOURCENAME. Other columns are skipped.
					// Conditions are joined by AND; a column without a value is skipped too.
					for (int index = 0; index < Math.min(columnNames.length, columnValues.length); ++index) {
						// The % wildcards are added before both escape calls run, so the escaping
						// sees them as part of the value.
						String valueMatch = "%" + columnValues[index] + "%";
						valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
						valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);

						if ("CONNECTION_NAME".equalsIgnoreCase(columnNames[index])) {
							if (searchCriteria.length() > 0) {
								searchCriteria.append(" AND ");
							}
							// MSSQL and PostgreSQL get single-quoted literals; any other database
							// gets double quotes.
							if (PersistenceHandler.isMSSQL) {
								searchCriteria.append("RESOURCENAME").append(" LIKE '").append(valueMatch).append("'");
							}
							else if (PersistenceHandler.isPGSQL) {
								searchCriteria.append("RESOURCENAME").append(" LIKE '").append(valueMatch).append("'");
							}else {
								searchCriteria.append("RESOURCENAME").append(" LIKE \"").append(valueMatch).append("\"");
							}
						}
					}
					// If no CONNECTION_NAME column was given, the criterion stays "(1 = 1)".
					value = searchCriteria.length() > 0 ? searchCriteria.toString() : "(1 = 1)";
				}
				else {
					value = "(1 = 1)";
				}
			}
		}
		else if("GroupPasswordsAMP".equals(viewName)) {
			if("MSPCRITERIA".equals(variableName)) {
				Long orgId = null;
				String mspCriteria = "(1 = 1)";
				// Without MSP the criterion is "(1 = 1)". With MSP, the current thread's
				// organisation id picks its start and end pair from the range map. That id must
				// have an entry there, otherwise idRange is null and reading it throws.
				if (MSPUtil.isMSPEnabled) {
					orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
					HashMap<Long, Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
					Long[] idRange = orgIdRangeMap.get(orgId);
					Long startId = idRange[0];
					Long endId = idRange[1];
					mspCriteria = "(PTRX_RID BETWEEN '" + startId + "' AND '" + endId + "')";
					// Inside this branch viewName is always GroupPasswordsAMP, so none of the
					// prefixes match. On PostgreSQL the quoted column name is therefore always
					// used, e.g. ("PTRX_RID" BETWEEN '1' AND '500') for a range 1 to 500.
					if (PersistenceHandler.isPGSQL && 
							(!viewName.startsWith("ResGrpAccountView") && 
							 !viewName.startsWith("WinRDPPwdGrpView") && 
							 !viewName.startsWith("PasswordGroupView") && 
							 !viewName.startsWith("PasswordGroupViewKey"))){
						mspCriteria = "(\"PTRX_RID\" BETWEEN '" + startId + "' AND '" + endId + "')";
					}
				}
				return mspCriteria;
			}else if ("FILTERNAME".equals(variableName)){
				String filterName = (request.getParameter("SELFILTER") == null)?"ALLCONNECTIONS" : request.getParameter("SELFILTER");
				// Owned connections are those whose id appears in the private connection mapping.
				// When GLOBAL_SHARE_AMP is off, they are those listed in PTRX_OWNER instead. If
				// the setting lookup throws, the mapping query is kept and the error is logged.
				String privateConnQuery = "(SELECT RESOURCE_ID FROM AMP_PRIVATE_CONNECTION_MAPPING)";
				try
				{
					if(!PMPUtils.isSettingEnabled("GLOBAL_SHARE_AMP"))
						privateConnQuery = "(SELECT RESOURCEID FROM PTRX_OWNER)";
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
				// On a database that is neither MSSQL nor PostgreSQL, OWNEDCONNECTIONS and
				// SHAREDCONNECTIONS leave "(1 = 1)", as does any unknown filter name.
				switch (filterName)
				{
				case "ALLCONNECTIONS":
					value = "(1 = 1)";
					break;
				case "OWNEDCONNECTIONS":
					if (PersistenceHandler.isMSSQL)
					{
						value = "( PTRX_RID IN " + privateConnQuery + ")";
					}
					else if (PersistenceHandler.isPGSQL)
					{
						value = "( \"PTRX_RID\" IN " + privateConnQuery + ")";
					}
					break;

				case "SHAREDCONNECTIONS":
					if (PersistenceHandler.isMSSQL)
					{	
						value = "( PTRX_RID NOT IN  " + privateConnQuery +  ")";
					}
					else if (PersistenceHandler.isPGSQL) {
						value = "( \"PTRX_RID\" NOT IN  " + privateConnQuery +  ")";
					}
					break;
				}
			}else {
				return super.getVariableValue(viewCtx, variableName);
			}
		}
		logger.fine("com.calvodex.amp.AMPController VARIABLE - (" + variableName + ")" +  " VALUE " + value);
		return value;
	}
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		String viewName = viewCtx.getModel().getViewName();
		String sqlQuery = super.getSQLString(viewCtx);
		if ("GroupAssociationTableView".equals(viewName) || !("GroupPasswordsAMP".equals(viewName))) {
			return sqlQuery;
		}
		HttpServletRequest request = viewCtx.getRequest();
		String resourceId = request.getParameter("RESOURCEID");
		// Everything from the last WHERE to the end is kept as the filter. The parent's query must
		// contain WHERE, since lastIndexOf returns -1 otherwise and substring then throws.
		String searchCriteria = sqlQuery.substring(sqlQuery.lastIndexOf("WHERE"), sqlQuery.length());
		if (PersistenceHandler.isPGSQL && resourceId != null) {
			// only the PTRX_RID not quoted yet (MSPCRITERIA and FILTERNAME quote it themselves)
			searchCriteria = searchCriteria.replaceAll("(?<!\")PTRX_RID(?!\")", "\"PTRX_RID\"");
		}
		// isManagedOwned is false when the parameter is missing or is not "true" in any case. The
		// disabled-resources view is chosen only by the exact GROUP_TYPE text.
		boolean isManagedOwned = Boolean.parseBoolean(request.getParameter("isManagedOwned"));
		String groupType = request.getParameter("GROUP_TYPE");
		boolean isDisabledView = groupType != null && groupType.equals("disabled resources");
		// The PasswordHandler query replaces the parent's, and the kept WHERE part is appended to
		// it. On MSSQL or PostgreSQL a fixed GROUP BY column list follows; other databases get no
		// GROUP BY.
		sqlQuery = PasswordHandler.getComputedQuery(request, false, isDisabledView, isManagedOwned);
		sqlQuery +=  " " + searchCriteria;
		if (PersistenceHandler.isPGSQL) {
			sqlQuery += " GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_LNAME\",\"PTRX_PWD\",\"PTRX_ATYPE\",\"PTRX_DNSN\",\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\",\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\",\"A1\",\"A2\",\"A3\",\"A4\",\"A5\",\"A6\",\"A7\",\"A8\",\"A9\",\"A10\",\"A11\",\"A12\",\"A13\",\"A14\",\"A15\",\"A16\",\"A17\",\"A18\",\"A19\",\"A20\",\"A21\",\"A22\",\"A23\",\"A24\",\"PTRX_NOTES\",\"CONNECTION_TYPE\"";
		} else if (PersistenceHandler.isMSSQL) {
			sqlQuery += " GROUP BY PTRX_RID,PTRX_AID,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_LNAME,PTRX_PWD,PTRX_ATYPE,PTRX_DNSN, PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24,A1,A2,A3,A4,A5,A6,A7,A8,A9,A10,A11,A12,A13,A14,A15,A16,A17,A18,A19,A20,A21,A22,A23,A24,PTRX_NOTES,CONNECTION_TYPE";
		}
		return sqlQuery;
	}
	@Override
	public String getSearchCriteria(ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		String viewName = viewCtx.getModel().getViewName();
		try {
			if ("GroupPasswordsAMP".equals(viewName)) {
				String searchColumns = request.getParameter("SEARCH_COLUMN");
				if (searchColumns == null) {
					searchColumns = request.getParameter("SEARCH_COLUMN");
				}
				String searchValues = request.getParameter("SEARCH_VALUE");
				if (searchValues == null) {
					searchValues = request.getParameter("SEARCH_VALUE");
				}
				if (searchColumns == null || searchValues == null) {
					return "(1 = 1)";
				}
				String[] columnNames = searchColumns.split(",");
				String[] columnValues = searchValues.split(",");
				int count = 0;
				int colSize = Math.min(columnNames.length, columnValues.length);
				StringBuilder criteriaString = new StringBuilder();
				while (count < colSize) {
					// column names go into the query unquoted, so keep identifier characters only
					columnNames[count] = columnNames[count].replaceAll("[^A-Za-z0-9_.]", "");
					boolean isConnType = false;
					if("CONNECTION_TYPE".equals(columnNames[count])){
						String connTypeSearch = columnValues[count].toLowerCase();
						isConnType = true;
						// The search text is swapped for a type id, but the match below still
						// tests the lowercased original text. Because contains is used, partial
						// input such as "sql" matches "ms sql server" and moves the search to
						// PTRX_OSTYPE, which holds the OS type's name: it is searched with the text,
						// in any case.
						columnValues[count] = AMPUtils.getConnectionTypeId(connTypeSearch).toString();
						if("ms sql server".contains(connTypeSearch) || 
								"mysql server".contains(connTypeSearch) || 
								"sybase ase".contains(connTypeSearch) ||
								"oracle db server".contains(connTypeSearch) || 
								"postgresql".contains(connTypeSearch)){
							columnNames[count] = "PTRX_OSTYPE";
							columnValues[count] = connTypeSearch;
							isConnType = false;
						}
					}
					String valueMatch = "%" + columnValues[count] + "%";
					if (count > 0) {
						if (!(PersistenceHandler.isMSSQL) && !(PersistenceHandler.isPGSQL)) {
							criteriaString.append("&&");
						}else {
							criteriaString.append("AND");
						}
					}
					// The value is escaped together with its wildcards, then every % is stripped
					// and the text is split on whitespace. Each word becomes its own '%word%' test
					// and the words are joined by AND, so "web server" needs both words in the
					// column.
					valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
					valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
					valueMatch = valueMatch.replaceAll("%", "");
					String[] searchStrings = valueMatch.split("\\s+");
					for (int i=0; i<searchStrings.length; i++) {
						valueMatch = "%" +  searchStrings[i] + "%";
						if (PersistenceHandler.isMSSQL) {
							// On MSSQL and the default branch the column is cast to CHAR before
							// matching. On PostgreSQL it is double-quoted, a connection type id
							// column is cast to text, and PTRX_OSTYPE uses ILIKE so its match
							// ignores case.
							criteriaString.append(" CAST(" + columnNames[count] + " AS CHAR) ").append(" LIKE '").append(valueMatch).append('\'');
						}
						else if (PersistenceHandler.isPGSQL) {
							criteriaString.append("\"");
							criteriaString.append(columnNames[count]);
							criteriaString.append("\"");
							if(isConnType){
								criteriaString.append(" ::text LIKE '");
							}else{
								criteriaString.append("PTRX_OSTYPE".equals(columnNames[count]) ? "ILIKE '" : "LIKE '");
							}
							criteriaString.append(valueMatch).append('\'');
						}
						else {
							criteriaString.append(" CAST(" + columnNames[count] + " AS CHAR) ").append(" LIKE \"").append(valueMatch).append('"');
						}
						if (i != searchStrings.length -1 ) {
							criteriaString.append(" AND ");
						}
					}
					++count;
				}
				// The lists as received, before sanitising, are stored in both the view state and
				// the URL state parameters.
				viewCtx.updateStateOrURLStateParam("SEARCH_COLUMN", searchColumns);
				viewCtx.updateStateOrURLStateParam("SEARCH_VALUE", searchValues);
				viewCtx.setURLStateParameter("SEARCH_COLUMN", searchColumns);
				viewCtx.setURLStateParameter("SEARCH_VALUE", searchValues);	
				return criteriaString.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.getSearchCriteria(viewCtx);
	}
}
