/*
 * Renders a grid toolbar whose content comes from a Velocity template evaluated on every render.
 * The output fills one cell spanning all columns, and the template context offers the shared
 * tools, the grid and the grid's markup id. The toolbar hides itself when the grid has no rows.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.util.VelocityUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class VelocityToolbar extends AbstractToolbar {

	private static final long serialVersionUID = 1L;

	final String template;
	
	public VelocityToolbar(final DataGrid table, String extraCss, String template) {
		super(table);

		this.template = template;
		
		setOutputMarkupId(true);
		WebMarkupContainer span = new WebMarkupContainer("span");
		add(span);

		span.add(new AttributeModifier("colspan", Model.of(table.getColumns().size())));
		if (!Strings.isNullOrEmpty(extraCss)) {
			span.add(new AttributeAppender("class", Model.of(extraCss), " "));
		}
		// The read-only model re-evaluates the template each time the label renders, so the output
		// follows the grid's current state; escaping is off, so the output goes into the page as
		// markup.
		span.add(new Label("velocityPanel", new AbstractReadOnlyModel<String>() {
		
			@Override
			public String getObject() {
				Map<String, Object> context = buildContext();
				return VelocityUtils.evalTemplate(getTemplate(), context);
			}
			
		}).setOutputMarkupId(true).setEscapeModelStrings(false));
	}

	/**
	 * Protected so subclasses can add entries; each call builds a fresh map and copies the tools
	 * first, so grid and gridId override any tool of the same name.
	 */
	protected Map<String, Object> buildContext() {
		Map<String, Object> context = new HashMap<String, Object>();
		context.putAll(VelocityUtils.TOOLS);
		context.put("grid", getTable());
		context.put("gridId", getTable().getMarkupId());
		return context;
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		// An empty grid shows no toolbar.
		setVisibilityAllowed(getTable().getRowCount() > 0);
	}

	public String getTemplate() {
		return template;
	}

}
