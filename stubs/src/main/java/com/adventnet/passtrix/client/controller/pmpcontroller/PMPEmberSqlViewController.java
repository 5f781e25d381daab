// Stands in for the host application's SQL view controller: fills the view's SQL template from the descriptor.
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PMPEmberSqlViewController extends DefaultViewController {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");

	/** The SQL fragment of a ${VAR} of the template; the neutral criterion unless a subclass knows it. */
	public String getVariableValue(ViewContext viewCtx, String variableName) {
		return "(1 = 1)";
	}

	/** The view's "sql" with each ${VAR} filled through getVariableValue; ends with a space. */
	public String getSQLString(ViewContext viewCtx) throws Exception {
		String template = viewCtx.getModel().getViewConfiguration().getString("sql");
		Matcher matcher = VARIABLE.matcher(template);
		StringBuffer sql = new StringBuffer();
		while (matcher.find()) {
			String value = getVariableValue(viewCtx, matcher.group(1));
			matcher.appendReplacement(sql, Matcher.quoteReplacement(value == null ? "(1 = 1)" : value));
		}
		matcher.appendTail(sql);
		return sql.append(' ').toString();
	}
}
