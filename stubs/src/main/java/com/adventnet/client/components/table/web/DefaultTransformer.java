// Stands in for the host web client framework: the default cell renderer of a table view.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

	/** Renders the cell's own value. */
	public void renderCell(TransformerContext context) throws Exception {
		((TableTransformerContext) context).getRenderedAttributes().put("VALUE", context.getPropertyValue());
	}
}
