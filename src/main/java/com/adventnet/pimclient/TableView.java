/*
 * Table view model: the base constructor loads the top bar, then the table settings are stored
 * before generateTemplateModel reads them.
 */
package com.adventnet.pimclient;

import org.json.JSONObject;

public class TableView extends ViewModel
{
	public TableView(String viewName, String pmpcp, String tableViewName, String tableParams, Boolean isDefaultTableView) throws Exception 
	{
		super(viewName, pmpcp);
		enableTableView();
		setTableViewName(tableViewName);
		setTableViewParam(tableParams);
		setIsDefaultTableViewStatus(isDefaultTableView);
		generateTemplateModel();
	}
	
	@Override
	public JSONObject getTemplateModel()
	{
		return super.getTemplateModel();
	}
}
