package com.calvodex.amp;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AMPController extends PMPEmberFilterSqlViewController {
	private static Logger logger = Logger.getLogger(AMPController.class.getName());

	@Override
	public String getVariableValue(ViewContext vc, String variablename) {
		String conditionStr = null;
		String viewName = vc.getModel().getViewName();
		// The default is an always-true condition, so any unhandled view or variable leaves the
		// query unfiltered.
		conditionStr = "(1 = 1)";
		if ("GroupAssociationTableView".equals(viewName)) {
			HttpServletRequest request = vc.getRequest();
			if ("GROUPCRITERIA".equals(variablename)) {
				String groupId = request.getParameter("CONNECTION_GROUP_ID");
				// only a numeric group id may go into the SQL criteria
				try {
					// A missing or non-numeric id makes parseLong throw, which gives "GROUP_ID =
					// NULL"; that comparison matches no row. A value like "007" is stored as "7".
					groupId = String.valueOf(Long.parseLong(groupId));
				} catch (NumberFormatException e) {
					groupId = "NULL";
				}
				conditionStr = new StringBuilder("GROUP_ID").append(" = ").append(groupId).toString();
			}

			else if ("FILTERNAME".equals(variablename)) {
				String filterName = (String) vc.getStateOrURLStateParameter("SELFILTER");

				// Any other filter name keeps the default (1 = 1).
				switch (filterName) {
				case "ALLCONNECTIONS":
					conditionStr = "(1 = 1)";
					break;
				case "MEMBER":
					conditionStr = "(ACCOUNT_ID IS NOT NULL)";
					break;
				case "NONMEMBER":
					conditionStr = "(ACCOUNT_ID IS NULL)";
					break;

				}
			} else if ("USERCONNECTIONTYPECRITERIA".equals(variablename)) {
				Long userId = PersistenceHandler.getUserId(request);
				try{
					String userRole = PMPUserUtil.getUserRole(userId);
					// All connection types are allowed unless this is a RAM-only edition and the
					// user is not an admin. If the lookup throws, the default (1 = 1) stays.
					if(!FeatureEditionMapper.isRAMOnly() || RoleUtil.isAdminRole(userRole)){
						conditionStr = "(1 = 1)";						
					}else{
						String usercri = String.join(",", AMPUtils.getUserBasedConnectionTypesNames(userId, false));
						conditionStr = "AMP_CONNECTION_DETAILS.CONNECTION_TYPE_ID IN (" + usercri + ")";
						
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		logger.fine("com.calvodex.amp.AMPController VARIABLE - (" + variablename + ") VALUE " + conditionStr);
		return conditionStr;
	}

	public String getSQLString(ViewContext vc) throws Exception {
		String viewName = vc.getModel().getViewName();
		String sql = super.getSQLString(vc);
		// A URL state value takes precedence over the stored state parameter.
		String searchColumnValue = (String) vc.getURLStateParameter("SEARCH_COLUMN");
		if (searchColumnValue == null) {
			searchColumnValue = (String) vc.getStateParameter("SEARCH_COLUMN");
		}
		String searchValue = (String) vc.getURLStateParameter("SEARCH_VALUE");
		if (searchValue == null) {
			searchValue = (String) vc.getStateParameter("SEARCH_VALUE");
		}
		if ("GroupAssociationTableView".equals(viewName) && searchColumnValue != null && searchValue != null) {
			String[] searchColumnValues = searchColumnValue.split(",");
			String[] searchValues = searchValue.split(",");
			StringBuilder strb = new StringBuilder();
			// Columns and values are paired by position, and extra entries in the longer list are
			// ignored. For example, "CONNECTION_NAME,X" with "web" gives one pair.
			int searchCount = Math.min(searchColumnValues.length, searchValues.length);
			for (int i = 0; i < searchCount; i++) {
				String searchValue2 = '%' + searchValues[i] + '%';
				searchValue2 = ClientUtil.escapeSpecialCharacters(searchValue2);
				searchValue2 = TemplateAPI.getEscapedSearchString(searchValue2);
				// Only CONNECTION_NAME adds a clause, which is matched against RESOURCENAME. Other
				// columns are skipped.
				if ("CONNECTION_NAME".equalsIgnoreCase(searchColumnValues[i])) {
					if (PersistenceHandler.isMSSQL) {
						strb.append(" AND ").append("RESOURCENAME").append(" LIKE '").append(searchValue2).append("'");
					} else if (PersistenceHandler.isPGSQL) {
						strb.append(" AND ").append("RESOURCENAME").append(" LIKE '").append(searchValue2).append("'");
					} else {
						// Other databases get MySQL-style && and double-quoted literals.
						strb.append(" && \"").append("RESOURCENAME").append("\" LIKE \"").append(searchValue2).append("\"");
					}
				}
			}
			sql += strb.toString();
		}
		// This is appended after the search clauses so that ORDER BY stays the last clause; it is
		// added only for MSSQL.
		if (PersistenceHandler.isMSSQL) {
			sql += new StringBuilder().append(" ").append(" ORDER BY CONNECTION_NAME");
		}
		return sql;
	}
}
