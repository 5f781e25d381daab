package com.adventnet.pimclient;

import org.json.JSONObject;

public class CustomView extends ViewModel
{
	/**
	 * Constructor for Custom view. Used for views rendered with a custom template.
	 * @param viewName {@link String} - View name
	 * @param pmpcp {@link String}
	 * @param customTemplate {@link String} - Custom template name
	 * @param model {@link JSONObject} - Model unique for its own context
	 * @throws Exception
	 */
	public CustomView(String viewName, String pmpcp , String customTemplate, JSONObject model) throws Exception
	{
		// The superclass constructor already reads the top menubar mapping for viewName, so menus
		// must be mapped before this view is built.
		super(viewName, pmpcp);
		enableCustomView();
		// hasTable must be set before generateTemplateModel. generateTableEntity unboxes it and
		// would throw NullPointerException if it were left null.
		disableTableView();
		setCustomTemplateName(customTemplate);
		setContextModel(model);
		// Must stay last. The model is built once from the fields set above.
		generateTemplateModel();
	}

	@Override
	public JSONObject getTemplateModel()
	{
		return super.getTemplateModel();
	}
}
