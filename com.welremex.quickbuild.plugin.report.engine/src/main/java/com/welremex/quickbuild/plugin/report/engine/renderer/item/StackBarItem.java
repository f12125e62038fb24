package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

/**
 * Shows the values of the child items as one bar split in proportion to them, each part in the
 * child's color.
 */
public class StackBarItem extends CompositeItem {

	private static final long serialVersionUID = 1L;

	public StackBarItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "STACKBAR";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new StackBarItemPanel(id, getItems(), model);
	}

}
