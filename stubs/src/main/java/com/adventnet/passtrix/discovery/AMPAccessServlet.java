// Stands in for the host application's calls into the module, made over HTTP behind the sign-in:
// /host/<call> calls the AMPAccessInterface method of that name on AMPConnector.ampAccess and
// writes its answer as JSON. Each argument is the request parameter named as the method's
// parameter, converted to its type: several values for an array or a list, a JSON object for a
// map, the uploaded file of that name for an InputStream, the request itself for the
// HttpServletRequest. Of overloads, the one with the most parameters the request supplies is called.
package com.adventnet.passtrix.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AMPAccessServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(AMPAccessServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		Method call = null;
		Object[] arguments = null;
		boolean known = false;
		for (Method method : AMPAccessInterface.class.getMethods()) {
			if (method.getName().equals(name)) {
				known = true;
				Object[] values = arguments(method, request);
				if (values != null && (call == null || values.length > arguments.length)) {
					call = method;
					arguments = values;
				}
			}
		}
		response.setContentType("application/json;charset=UTF-8");
		if (call == null || AMPConnector.ampAccess == null) {
			response.setStatus(!known ? HttpServletResponse.SC_NOT_FOUND : call == null ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			response.getWriter().write(new JSONObject().put("error", !known ? "no call " + name : call == null ? "parameters missing or invalid" : "module not started").toString());
			return;
		}
		try {
			response.getWriter().write(JSONObject.valueToString(call.invoke(AMPConnector.ampAccess, arguments)));
		} catch (IllegalAccessException | InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			logger.log(Level.SEVERE, "Host call " + name + " failed", cause);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(new JSONObject().put("error", String.valueOf(cause)).toString());
		}
	}

	/**
	 * The method's arguments made from the request, or null when one is missing or does not convert.
	 */
	private static Object[] arguments(Method method, HttpServletRequest request) {
		Parameter[] parameters = method.getParameters();
		Object[] values = new Object[parameters.length];
		try {
			for (int i = 0; i < parameters.length; i++) {
				values[i] = argument(parameters[i], request);
			}
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	private static Object argument(Parameter parameter, HttpServletRequest request) throws Exception {
		Class<?> type = parameter.getType();
		if (type == HttpServletRequest.class) {
			return request;
		}
		if (type == InputStream.class) {
			return request.getPart(parameter.getName()).getInputStream();
		}
		String[] texts = request.getParameterValues(parameter.getName());
		if (texts == null) {
			throw new IllegalArgumentException(parameter.getName() + " is missing");
		}
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), texts.length);
			for (int i = 0; i < texts.length; i++) {
				Array.set(array, i, convert(type.getComponentType(), texts[i]));
			}
			return array;
		}
		if (List.class.isAssignableFrom(type)) {
			Class<?> element = (Class<?>) ((ParameterizedType) parameter.getParameterizedType()).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<Object>();
			for (String text : texts) {
				list.add(convert(element, text));
			}
			return list;
		}
		if (type == Map.class) {
			JSONObject object = new JSONObject(texts[0]);
			Map<String, String> map = new HashMap<String, String>();
			for (String key : object.keySet()) {
				map.put(key, object.optString(key));
			}
			return map;
		}
		return convert(type, texts[0]);
	}

	/**
	 * The text as the type (a primitive as its wrapper), through the type's String constructor.
	 */
	private static Object convert(Class<?> type, String text) throws Exception {
		return MethodType.methodType(type).wrap().returnType().getConstructor(String.class).newInstance(text);
	}
}
