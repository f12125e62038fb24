/*
 * Stacks each child renderer of a CompositeRenderer in a ListView, rendering each as "childPanel"
 * with the same renderer context model the composite received. When a child has a CSS class, it is
 * appended to the class attribute of that child's list item.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.composite;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class CompositeReportPanel extends AbstractReportPanel {

	private static final long serialVersionUID = 1L;

	public CompositeReportPanel(String id, CompositeRenderer renderer, 
			IModel<RendererContext> model) {
		super(id, renderer, model);
		
		// The ListView is built directly over the composite's live list of sub-renderers.
		add(new ListView<AbstractRenderer>("children", renderer.getSubRenderers()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<AbstractRenderer> item) {
				AbstractRenderer renderer = item.getModelObject();
				// Every child shares the parent's context model, unlike the tabbed layout, which
				// copies the context for each tab.
				Panel c = renderer.render("childPanel", model);
				item.add(c);
				if (!StringUtils.isEmpty(renderer.getCss()))
					item.add(new AttributeAppender("class", Model.of(renderer.getCss()), " "));
			}
			
		});
	}

}
