/*
 * Builds VelocityToolbar instances from either an inline template or a named resource, deciding
 * when each toolbar is created. A non-empty inline template wins; otherwise the resource is read
 * through the renderer's class.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;

import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;

public class VelocityToolbarCreator extends ToolbarCreator {

	private static final long serialVersionUID = 1L;
	
	@Alias
	private String template;
	
	@Alias
	private String resource;
	
	public VelocityToolbarCreator(TableRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "VELOCITY";
	}

	@Override
	protected AbstractToolbar doCreate(DataGrid dataGrid, String css) {
		String template = getTemplate();
		if (Strings.isNullOrEmpty(template)) {
			// Looked up through the renderer's runtime class rather than this creator's class.
			template = ReportHelper.readClassResource(renderer.getClass(), getResource());
		}
		// The template text is fixed when the toolbar is built, so changing template or resource
		// later does not affect toolbars that already exist.
		return new VelocityToolbar(dataGrid, css, template);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

}
