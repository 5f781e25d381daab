// Stands in for the host web client framework: what a cell transformer or menu handler sees of the current row and column.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.Map;

public class TransformerContext {
	private final ViewContext viewContext;
	private final Map<String, Object> rowValues;
	private final Row columnConfigRow;

	/**
	 * rowValues holds the current row by column alias (looked up without regard to case);
	 * columnConfigRow is the ACColumnConfiguration row of the current column, or null for a row
	 * menu.
	 */
	public TransformerContext(ViewContext viewContext, Map<String, Object> rowValues, Row columnConfigRow) {
		this.viewContext = viewContext;
		this.rowValues = rowValues;
		this.columnConfigRow = columnConfigRow;
	}

	public ViewContext getViewContext() {
		return viewContext;
	}

	/** The value of a column of the current row. */
	public Object getAssociatedPropertyValue(String property) {
		return rowValues.get(property);
	}

	/** The value of the current cell. */
	public Object getPropertyValue() {
		return (columnConfigRow == null) ? null : rowValues.get((String) columnConfigRow.get("COLUMNALIAS"));
	}

	public Row getColumnConfigRow() {
		return columnConfigRow;
	}
}
