// Stands in for the host web client framework: the transformer context of a table cell, with its rendered attributes.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

public class TableTransformerContext extends TransformerContext {
	private final HashMap<String, Object> renderedAttributes = new HashMap<String, Object>();

	public TableTransformerContext(ViewContext viewContext, Map<String, Object> rowValues, Row columnConfigRow) {
		super(viewContext, rowValues, columnConfigRow);
	}

	/** The cell as rendered; key "VALUE" is the text shown. */
	public HashMap<String, Object> getRenderedAttributes() {
		return renderedAttributes;
	}
}
