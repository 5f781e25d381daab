/*
 * Narrows the connection group view to the logged-in user by filling the USERIDCRITERIA variable
 * with that user's ID, leaving every other variable and view to the parent controller.
 */
package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberSqlViewController;

public class AMPConnectionGroupController extends PMPEmberSqlViewController{
	public String getVariableValue(ViewContext viewcontext, String variablename)
	{
		String value = super.getVariableValue(viewcontext, variablename);
		String viewName = viewcontext.getModel().getViewName();
		if("ConnectionGroupView".equals(viewName)){
			if("USERIDCRITERIA".equals(variablename)){
				// For example, a user ID of 5 yields "(USER_ID = 5)", replacing whatever value the
				// parent returned.
				value = "(USER_ID" + " = " + AuthUtil.getUserCredential().getUserId() + ")";
			}
		}
		return value;
	}

	/**
	 * Adds nothing here; SQL generation is handed unchanged to the parent.
	 */
	public String getSQLString(ViewContext vc) throws Exception{
		return super.getSQLString(vc);
	}
}
