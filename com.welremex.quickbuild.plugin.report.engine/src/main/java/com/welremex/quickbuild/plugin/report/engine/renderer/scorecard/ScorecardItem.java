/*
 * Models one scorecard: a composite item with a title, whose children together form its primary
 * value. ScorecardItemPanel shows the title, that primary value and a help icon. getPrimaryItem
 * wraps the children in a new composite for rendering, and setPrimaryItem swaps them all for a
 * single item.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.scorecard;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.CompositeItem;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class ScorecardItem extends CompositeItem {

	private static final long serialVersionUID = 1L;
	
	@Alias(name="title")
	private String title;

	public ScorecardItem(AbstractRenderer renderer) {
		super(renderer);
	}

	/**
	 * The panel reads the title, tooltip and primary item from this item and binds the primary
	 * value to the same model it is given here.
	 */
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new ScorecardItemPanel(id, this, model);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}	
	
	/**
	 * Returns a new composite over this item's children, so all of them together render as the
	 * primary value.
	 */
	public RendererItem getPrimaryItem() {
		CompositeItem theItem = new CompositeItem(getRenderer());
		theItem.setItems(getItems());
		return theItem;
	}
	
	/**
	 * Drops every existing child, leaving exactly one.
	 */
	public void setPrimaryItem(RendererItem primaryItem) {
		getItems().clear();
		getItems().add(primaryItem);
	}

	@Override
	public String getType() {
		return "SCORECARD";
	}
	
}
