/*
 * Lays out the items of a Scorecards object as a list. Each item builds its component from one
 * shared ItemContext and is marked with positional CSS classes and its own CSS class.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.scorecard;

import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class ScorecardTable extends Panel {

	private static final long serialVersionUID = 1L;

	private final ItemContext context;

	public ScorecardTable(String id, Scorecards scorecards, ItemContext context) {
		super(id);
		// The markup id lets an Ajax request re-render this table, and turning off versioning
		// keeps its changes out of Wicket's page version history.
		setOutputMarkupId(true);
		setVersioned(false);
		this.context = context;
		add(new ScorecardListView("items", scorecards.getItems()));
	}
	
	private class ScorecardListView extends ListView {

		private static final long serialVersionUID = 1L;

		public ScorecardListView(String id, List<RendererItem> items) {
			super(id, items);
		}

		@Override
		protected void populateItem(ListItem item) {
			ScorecardItem scorecard = (ScorecardItem) item.getModelObject();
			item.add(scorecard.createComponent("item", Model.of(context)));
			// With three items, index 0 gets "first" and index 2 gets "last". With a single item
			// only "first" is added, because the two checks are exclusive.
			if (item.getIndex() == 0)
				item.add(new AttributeAppender("class", true, new Model("first"), " "));
			else if (item.getIndex() + 1 == getViewSize())
				item.add(new AttributeAppender("class", true, new Model("last"), " "));
			// The item's own class is appended after any positional class, so both stay on the
			// element.
			if (!StringUtils.isEmpty(scorecard.getCss()))
				item.add(new AttributeAppender("class", true, new Model(scorecard.getCss()), " "));
		}
		
	}
	
}
