// Stands in for the host web client framework: the servlet that renders a view page, /<ViewName>.ec, as JSON.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.CSRTableController;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberSqlViewController;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks the view up in the "views" array of the module descriptor (amp-module.json on the class
 * path), creates its controller, transformer and menu handler by class name and answers:
 * - a table view (SQL template or SelectQuery): {"viewName", "columns":[alias...],
 *   "rows":[{"cells":{alias:rendered value}, "menu":[{"name", "state", "options"}], "menuAttributes"}]};
 * - a model view: the controller's getModelAsJSON.
 * An unknown view, or a view whose class is not in the build, answers 404.
 */
public class ViewServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());
	private static final String DESCRIPTOR = "/amp-module.json";

	/** The descriptor's views, read once, on the first request. */
	private static volatile JSONArray views;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath();
		if (path == null || !path.endsWith(".ec")) {
			path = request.getRequestURI().substring(request.getContextPath().length());
		}
		String viewName = path.substring(path.lastIndexOf('/') + 1);
		if (viewName.endsWith(".ec")) {
			viewName = viewName.substring(0, viewName.length() - 3);
		}
		JSONObject config = getViewConfiguration(viewName);
		if (config == null) {
			LOGGER.log(Level.INFO, "No view named {0}", viewName);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		DefaultViewController controller;
		DefaultTransformer transformer;
		PMPEmberMenuHandler menuHandler;
		try {
			controller = (DefaultViewController) newInstance(config.optString("controller", DefaultViewController.class.getName()));
			transformer = (DefaultTransformer) newInstance(config.optString("transformer", DefaultTransformer.class.getName()));
			menuHandler = config.has("menuHandler") ? (PMPEmberMenuHandler) newInstance(config.getString("menuHandler")) : null;
		} catch (ClassNotFoundException | LinkageError e) {
			LOGGER.log(Level.INFO, "View {0} skipped, its class is not in the build: {1}", new Object[]{viewName, e.toString()});
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}

		ViewContext viewCtx = new ViewContext(new ViewModel(viewName, config), request);
		request.setAttribute("VIEW_CTX", viewCtx);
		JSONObject result;
		try {
			controller.updateViewModel(viewCtx);
			if (controller instanceof CSRTableController || controller instanceof PMPEmberSqlViewController) {
				result = renderTable(viewCtx, controller, transformer, menuHandler, config);
			} else {
				result = controller.getModelAsJSON(viewCtx);
				if (result == null) {
					result = new JSONObject().put("viewName", viewName);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "View " + viewName + " failed", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(result.toString());
	}

	private JSONObject renderTable(ViewContext viewCtx, DefaultViewController controller, DefaultTransformer transformer,
			PMPEmberMenuHandler menuHandler, JSONObject config) throws Exception {
		List<String> columns = new ArrayList<String>();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			if (controller instanceof CSRTableController) {
				try (PreparedStatement statement = RelationalAPI.getInstance().prepareSelect(connection, ((CSRTableController) controller).getSelectQuery(viewCtx));
						ResultSet resultSet = statement.executeQuery()) {
					readRows(resultSet, columns, rows);
				}
			} else {
				String sql = ((PMPEmberSqlViewController) controller).getSQLString(viewCtx);
				LOGGER.log(Level.FINE, "View {0} SQL: {1}", new Object[]{viewCtx.getUniqueId(), sql});
				try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
					readRows(resultSet, columns, rows);
				}
			}
		}

		JSONArray menuItems = config.optJSONArray("menuItems");
		if (menuHandler != null) {
			menuHandler.initMenuHandler(viewCtx);
		}
		JSONArray rowsJson = new JSONArray();
		for (Map<String, Object> row : rows) {
			JSONObject cells = new JSONObject();
			for (String column : columns) {
				Row columnConfig = new Row("ACColumnConfiguration");
				columnConfig.set("COLUMNALIAS", column);
				TableTransformerContext cellCtx = new TableTransformerContext(viewCtx, row, columnConfig);
				transformer.renderCell(cellCtx);
				Object value = cellCtx.getRenderedAttributes().get("VALUE");
				cells.put(column, value == null ? JSONObject.NULL : JSONObject.wrap(value));
			}
			JSONObject rowJson = new JSONObject().put("cells", cells);
			if (menuHandler != null) {
				TransformerContext rowCtx = new TransformerContext(viewCtx, row, null);
				JSONArray menu = new JSONArray();
				for (int i = 0; menuItems != null && i < menuItems.length(); i++) {
					String menuItem = menuItems.getString(i);
					int state = menuHandler.handleMenuItem(menuItem, viewCtx, rowCtx);
					if (state == 0) {
						continue;
					}
					JSONObject options = menuHandler.getExtraOptions(menuItem, viewCtx, rowCtx);
					menu.put(new JSONObject().put("name", menuItem).put("state", state)
							.put("options", options == null ? new JSONObject() : options));
				}
				rowJson.put("menu", menu);
				JSONObject menuAttributes = menuHandler.getRenderingAttrForMenu(viewCtx, rowCtx);
				if (menuAttributes != null) {
					rowJson.put("menuAttributes", menuAttributes);
				}
			}
			rowsJson.put(rowJson);
		}
		return new JSONObject().put("viewName", viewCtx.getUniqueId()).put("columns", new JSONArray(columns)).put("rows", rowsJson);
	}

	/** Rows by column alias, looked up without regard to case; columns keep the query's order. */
	private static void readRows(ResultSet resultSet, List<String> columns, List<Map<String, Object>> rows) throws Exception {
		ResultSetMetaData metaData = resultSet.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			columns.add(metaData.getColumnLabel(i));
		}
		while (resultSet.next()) {
			Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i <= columns.size(); i++) {
				row.put(columns.get(i - 1), resultSet.getObject(i));
			}
			rows.add(row);
		}
	}

	private static Object newInstance(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	private static JSONArray getViews() throws IOException {
		if (views == null) {
			synchronized (ViewServlet.class) {
				if (views == null) {
					try (InputStream in = ViewServlet.class.getResourceAsStream(DESCRIPTOR)) {
						JSONObject descriptor = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
						views = descriptor.optJSONArray("views") == null ? new JSONArray() : descriptor.getJSONArray("views");
					}
				}
			}
		}
		return views;
	}

	private static JSONObject getViewConfiguration(String viewName) throws IOException {
		JSONArray views = getViews();
		for (int i = 0; i < views.length(); i++) {
			JSONObject view = views.getJSONObject(i);
			if (viewName.equals(view.optString("name"))) {
				return view;
			}
		}
		return null;
	}
}
