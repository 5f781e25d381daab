// Stands in for the host web client framework: the base view controller the host calls for every view.
package com.adventnet.client.view.web;

import org.json.JSONObject;

public class DefaultViewController {

	/** Called by the host before the view is rendered. */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
	}

	/** The template model of a model view; null when the controller has none. */
	public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
		return null;
	}
}
