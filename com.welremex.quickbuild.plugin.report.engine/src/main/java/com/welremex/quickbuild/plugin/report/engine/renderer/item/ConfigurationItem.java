/*
 * Resolves a numeric item value to a configuration through the configuration manager and renders
 * raw HTML. The result is either a link to the configuration's overview, labelled with its path,
 * or a red N/A marker.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * Shows the configuration whose id is the item value (e.g. a "configurationId" column) as a link
 * to its overview, labelled with its path.
 */
public class ConfigurationItem extends RendererItem {

	private static final long serialVersionUID = 1L;

	public ConfigurationItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "CONFIGURATION";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		Object value = getValue(model.getObject());
		Configuration configuration = null;
		// A null or non-numeric value skips the lookup and leaves the configuration null, which
		// gives the N/A marker.
		if (value instanceof Number)
			configuration = Quickbuild.getInstance(ConfigurationManager.class).get(((Number) value).longValue());
		String html;
		if (configuration == null)
			html = "<span class='red'>N/A</span>";
		else
			html = "<a href='/overview/" + configuration.getId() + "'>" 
					+ StringEscapeUtils.escapeHtml(configuration.getPathName()) + "</a>";
		// Escaping is switched off so the anchor tags render as markup; the path name is
		// HTML-escaped when the string is built, and the id is a number.
		return new Label(id, html).setEscapeModelStrings(false);
	}

}
