// Stands in for the host web client framework: the context of one view request (model, request, URL and state parameters).
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext {
	private final ViewModel model;
	private final HttpServletRequest request;
	private final Map<String, String> urlStateParameters = new HashMap<String, String>();
	private final Map<String, String> stateParameters;

	/**
	 * URL state parameters are the request's query parameters; state parameters are kept in the
	 * HTTP session per view, so they carry into later requests of the same view.
	 */
	@SuppressWarnings("unchecked")
	public ViewContext(ViewModel model, HttpServletRequest request) {
		this.model = model;
		this.request = request;
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			if (entry.getValue() != null && entry.getValue().length > 0) {
				urlStateParameters.put(entry.getKey(), entry.getValue()[0]);
			}
		}
		HttpSession session = request.getSession(true);
		String key = "VIEW_STATE_" + model.getViewName();
		Map<String, String> state = (Map<String, String>) session.getAttribute(key);
		if (state == null) {
			state = new HashMap<String, String>();
			session.setAttribute(key, state);
		}
		stateParameters = state;
	}

	public ViewModel getModel() {
		return model;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getUniqueId() {
		return model.getViewName();
	}

	public void setURLStateParameter(String name, String value) {
		urlStateParameters.put(name, value);
	}

	public void updateStateOrURLStateParam(String name, String value) {
		if (urlStateParameters.containsKey(name)) {
			urlStateParameters.put(name, value);
		} else {
			stateParameters.put(name, value);
		}
	}
}
