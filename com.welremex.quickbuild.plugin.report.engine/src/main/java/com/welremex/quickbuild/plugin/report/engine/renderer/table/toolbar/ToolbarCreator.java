/*
 * Base for objects that build a table toolbar and attach it above or below a DataGrid. create
 * derives a CSS class string from the position and optional extra css, lets the subclass build the
 * toolbar through doCreate, then registers it with the grid on the matching side. Position
 * defaults to TOP.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;

public abstract class ToolbarCreator extends AbstractCategoryItem {

	private static final long serialVersionUID = 1L;

	public static enum ToolbarPosition {
		TOP, BOTTOM;
	}
	
	@Alias
	private ToolbarPosition position = ToolbarPosition.TOP;
	
	@Alias
	private String css;
	
	protected final TableRenderer renderer;
	
	/**
	 * Subclasses only build the toolbar from the grid and the combined css; create attaches it.
	 */
	protected abstract AbstractToolbar doCreate(DataGrid dataGrid, String css); 
	
	public ToolbarCreator(TableRenderer renderer) {
		// The creator takes the category of the renderer it belongs to.
		super(renderer.getCategory());
		
		this.renderer = renderer;
	}
	
	public AbstractToolbar create(DataGrid dataGrid) {
		// Example: position BOTTOM with css "compact" gives "bottom-toolbar compact"; with no
		// extra css it stays "bottom-toolbar".
		String css;
		if (position == ToolbarPosition.TOP) {
			css = "top-toolbar";
		} else {
			css = "bottom-toolbar";
		}
		if (!Strings.isNullOrEmpty(this.css))
			css = css + " " + this.css;
			
		AbstractToolbar toolbar = doCreate(dataGrid, css);
		
		// Attaching here puts every subclass's toolbar on the side named by position.
		switch (position) {
		case TOP:
			dataGrid.addTopToolbar(toolbar);
			break;
		case BOTTOM:
			dataGrid.addBottomToolbar(toolbar);
			break;
		}
		return toolbar;
	}

	@Override
	public String getElementName() {
		return "toolbar";
	}

	public ToolbarPosition getPosition() {
		return position;
	}

	public void setPosition(ToolbarPosition position) {
		this.position = position;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}

	public TableRenderer getRenderer() {
		return renderer;
	}

}
