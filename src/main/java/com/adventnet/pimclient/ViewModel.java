package com.adventnet.pimclient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON model that a view template renders: viewName, pmpcp, templateName, and a
 * viewTemplate with top menu, table and, for custom views, context models. Subclasses set their
 * fields and call generateTemplateModel last.
 */
class ViewModel implements GenericModel
{
	private static final String DEFAULT_TEMPLATE = "amp-generic";
	private String viewName;
	private String pmpcp;
	
	private Boolean hasTopMenuBar;
	private JSONArray topMenuBarModel = new JSONArray();
	
	private Boolean hasTable;
	private Boolean isDefaultTableView;
	private String tableViewName;
	private String tableViewParams;
	
	/**
	 * Defaults to false so that only views calling enableCustomView switch to a custom template.
	 */
	private Boolean isCustomView = false;
	private String customTemplateName;
	private JSONObject contextModel = new JSONObject();
	
	private JSONObject templateModel = new JSONObject();
	
	/**
	 * The top menubar is read here, so menus must be mapped before any view is constructed. A bar
	 * mapped later is not picked up by this view.
	 */
	protected ViewModel(String viewName, String pmpcp) throws Exception
	{
		setView(viewName);
		setPmpcp(pmpcp);
		setTopMenuBarStatus();
	}
	
	/**
	 * This method has the specification of the default menu template name
	 * @return String default menu template name for page navigation controller
	 */
	@Override
	public String getDefaultTemplate()
	{
		return DEFAULT_TEMPLATE;
	}
	
	private JSONObject generateDefaultTemplateModel()
	{
		JSONObject model = new JSONObject();
		model.put("viewName", getView());
		model.put("pmpcp", getPmpcp());

		model.put("templateName", getDefaultTemplate());
		
		return model;
	}
	
	/**
	 * Takes a snapshot. Setters called afterwards change nothing until this runs again. Throws
	 * NullPointerException if hasTable was never set.
	 */
	protected void generateTemplateModel()
	{
		JSONObject model = generateDefaultTemplateModel();
		JSONObject viewTemplate = new JSONObject();
		
		viewTemplate.put("topMenuModel", generateTopMenuBarEntity());
		viewTemplate.put("tableModel", generateTableEntity());
		
		if(isCustomView())
		{
			viewTemplate.put("contextModel", getContextModel());
			// Replaces the default "amp-generic" name that generateDefaultTemplateModel put in.
			model.put("templateName", getCustomTemplateName());
		}
		
		model.put("viewTemplate", viewTemplate);
		
		this.templateModel = model;
	}
	
	/**
	 * Returns the stored object itself, so changes made by callers alter this view's model.
	 */
	protected JSONObject getTemplateModel()
	{
		return this.templateModel;
	}
	
	
	private void setView(String viewName)
	{
		this.viewName = viewName;
	}
	
	@Override
	public String getView()
	{
		return this.viewName;
	}
	
	private void setPmpcp(String pmpcp)
	{
		this.pmpcp  = pmpcp;
	}
	
	/**
	 * This method returns the PMP CP name of this view
	 */
	private String getPmpcp()
	{
		return this.pmpcp;
	}
	
/*======================================================================================================================
	 * 		Top menubar model methods
 * =======================================================================================================================*/

	
	/**
	 * Decides whether this view has a top navigator and loads its model if so
	 */
	protected void setTopMenuBarStatus() throws Exception
	{
		// hasTopMenubar only checks that the view name is mapped. The loaded model can still be
		// null if no bar is stored under its ID.
		this.hasTopMenuBar = PimClientMapping.hasTopMenubar(this.getView());
		if(getTopMenuBarStatus())
		{
			this.setMenuBarModel();
		}
	}
	protected Boolean getTopMenuBarStatus()
	{
		return this.hasTopMenuBar;
	}
	
	/**
	 * Returns the top navigator model, empty by default.
	 */
	protected JSONArray getTopMenuBarModel()
	{
		return this.topMenuBarModel;
	}
	private void setMenuBarModel() throws Exception
	{
		this.topMenuBarModel = PimClientMapping.getTopMenubar(this.getView());
	}
	
	

/*=========================================================================================================================
 * 			Top Navigator Methods
=========================================================================================================================*/
	
	/**
	 * This method is responsible for top navigator json entity generation for this view
	 * @return topMenuBarEntity as {@link JSONObject}
	 */
	protected JSONObject generateTopMenuBarEntity()
	{
		JSONObject topMenuBar = new JSONObject();
		
		topMenuBar.put("hasTopMenubar", getTopMenuBarStatus());
		if(getTopMenuBarStatus())
		{
			topMenuBar.put("menuBarModel", getTopMenuBarModel());
		}
		
		return topMenuBar;
	}	
	
	

/*=========================================================================================================================
 * 			Table model methods
=========================================================================================================================*/
	
	/**
	 * Sets the status of a default table view being enabled for content block model 
	 */
	protected void disableTableView()
	{
		this.hasTable = false;
	}
	
	protected void enableTableView()
	{
		this.hasTable = true;
	}
	
	/**
	 * Null until enableTableView or disableTableView runs, and callers unbox it.
	 */
	protected Boolean hasTableView()
	{
		return this.hasTable;
	}
	
	/**
	 * States whether the table view is enabled as default for a view/content block
	 */
	protected Boolean isDefaultTableview()
	{
		return this.isDefaultTableView;
	}
	protected void setIsDefaultTableViewStatus(Boolean isDefault)
	{
		this.isDefaultTableView = isDefault;
	}
	
	/**
	 * Stores the default table view template name
	 */
	protected void setTableViewName(String tableViewName)
	{
		this.tableViewName = tableViewName;
	}
	protected String getTableViewName()
	{
		return this.tableViewName;
	}
	
	/**
	 * Stores the params used to load the tableview
	 */
	protected void setTableViewParam(String params)
	{
		this.tableViewParams = params;
	}
	protected String getTableViewParams()
	{
		return this.tableViewParams;
	}
	
	/**
	 * This method generates json model of table view for handlebar
	 * @return table view Entity as {@link JSONObject}
	 */
	protected JSONObject generateTableEntity()
	{
		JSONObject tableEntity = new JSONObject();
		
		tableEntity.put("hasTableView", hasTableView());
		if(hasTableView())
		{
			tableEntity.put("isDefTableView", isDefaultTableview());
			tableEntity.put("tableViewName", getTableViewName());
			tableEntity.put("tableParams", getTableViewParams());
		}
		
		return tableEntity;
	}
	
	
	
	

	/*=========================================================================================================================
	 * 			Custom view methods
	=========================================================================================================================*/
	
	protected void enableCustomView()
	{
		this.isCustomView = true;
	}
	protected Boolean isCustomView()
	{
		return this.isCustomView;
	}
	
	protected void setCustomTemplateName(String name)
	{
		this.customTemplateName = name;
	}
	protected String getCustomTemplateName()
	{
		return this.customTemplateName;
	}
	
	
	protected void setContextModel(JSONObject model)
	{
		this.contextModel = model;
	}
	protected JSONObject getContextModel()
	{
		return this.contextModel;
	}
}
