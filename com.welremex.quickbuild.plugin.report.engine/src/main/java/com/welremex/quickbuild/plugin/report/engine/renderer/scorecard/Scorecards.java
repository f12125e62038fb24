/*
 * Groups scorecards as the children of one composite item and renders them through a
 * ScorecardTable. The table places each child in a list, marks the first and last entries with CSS
 * classes, and passes every child the same ItemContext.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.scorecard;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.CompositeItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class Scorecards extends CompositeItem {

	private static final long serialVersionUID = 1L;

	public Scorecards(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "SCORECARDS";
	}

	public Component createComponent(String id, IModel<ItemContext> model) {
		// The model's object must be an ItemContext; any other type fails the cast.
		return new ScorecardTable(id, this, model.getObject());
	}

	@Override
	public RendererItem createDefaultItem() {
		// New children are ScorecardItem instances, which ScorecardTable needs because it casts
		// each child to that type.
		return new ScorecardItem(getRenderer());
	}

	@Override
	public String getElementName() {
		return "scorecards";
	}

}
