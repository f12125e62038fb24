/*
 * Shows one scorecard entry: its title, the component built by its primary item from the shared
 * stats model, and a help icon. The icon appears only when the item has a tooltip.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.scorecard;

import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.web.component.StaticImage;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ScorecardItemPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public ScorecardItemPanel(String id, ScorecardItem item, IModel statsModel) {
		super(id, statsModel);
		add(new Label("title", item.getTitle()));
		RendererItem primaryItem = item.getPrimaryItem();
		add(primaryItem.createComponent("primaryValue", statsModel));
		StaticImage helpImage = new StaticImage("help", "/images/report/gray-help.gif");
		// StringUtils.isEmpty is true for both null and "", so either hides the icon. Otherwise
		// the tooltip becomes the icon's title attribute.
		if (StringUtils.isEmpty(item.getTooltip()))
			helpImage.setVisible(false);
		else
			helpImage.add(new AttributeModifier("title", true, new Model(item.getTooltip())));
		add(helpImage);
	}

}
