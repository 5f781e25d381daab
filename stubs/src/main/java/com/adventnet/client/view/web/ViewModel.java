// Stands in for the host web client framework: the model of a view (its name and its definition in the descriptor).
package com.adventnet.client.view.web;

import org.json.JSONObject;

public class ViewModel {
	private final String viewName;
	private final JSONObject viewConfiguration;

	public ViewModel(String viewName, JSONObject viewConfiguration) {
		this.viewName = viewName;
		this.viewConfiguration = viewConfiguration;
	}

	public String getViewName() {
		return viewName;
	}

	/** The view's entry in the module descriptor's "views" array. */
	public JSONObject getViewConfiguration() {
		return viewConfiguration;
	}
}
