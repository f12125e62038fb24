/*
 * Base class for data table toolbars that also give access to the container holding them.
 * Subclasses supply that container through getToolbarContainer and pass the table to the Wicket
 * toolbar constructor.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.WebMarkupContainer;

abstract public class AbstractDataGridToolbar extends AbstractToolbar {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Get the WebMarkupContainer that contains this toolbar. 
	 * @return The toolbar container
	 */
	protected abstract WebMarkupContainer getToolbarContainer();
	
	public AbstractDataGridToolbar(DataTable table) {
		super(table);
	}
}
