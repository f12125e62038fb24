/*
 * Shows a list of report sets, one rendered section each, split into pages with an Ajax footer for
 * moving between them. The panel keeps the page number as its own state. The list's model
 * recomputes the visible slice from getFrom and getTo on each render, so changing pageNum and
 * re-rendering the panel is all a page switch needs. Footer links change pageNum and broadcast a
 * page-changed event from the panel, and the panel's onEvent adds itself to the Ajax target. Each
 * section gets a copy of the panel's renderer context with its report set filled in.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class GadgetPanel extends Panel {
	
	private static final long serialVersionUID = 1L;
	
	private final AbstractRenderer renderer;
	private final String[] reportsets;
	
	/**
	 * The constructor turns zero into Integer.MAX_VALUE, so every report set fits on page 0.
	 */
	private int reportsetsPerPage = 0;
	
	/**
	 * Zero-based; the previous and next links clamp it to 0 through totalPages()-1.
	 */
	private int pageNum = 0;
	
	public GadgetPanel(String id, AbstractRenderer renderer, String[] reportsets, int reportsetsPerPage, 
			IModel<RendererContext> model) {
		super(id, model);
		this.renderer = renderer;
		this.reportsets = reportsets;
		this.reportsetsPerPage = reportsetsPerPage == 0 ? Integer.MAX_VALUE : reportsetsPerPage;
	}
	
	private RendererContext getRendererContext() {
		return (RendererContext) getDefaultModelObject();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Needed so the whole panel can be replaced in an Ajax response when the page changes.
		setOutputMarkupId(true);
				
		if (reportsets.length == 0) {
			// With no report sets only a hidden placeholder for the list is added, and no footer.
			add(new WebMarkupContainer("sections").setVisible(false));
		} else {
			SessionData.get().clear();
			// Do not display report set name when there is only one report set 
			final boolean visible = reportsets.length > 1;

			// Recomputed on each render, so a changed pageNum yields the new slice without
			// rebuilding the list view.
			IModel<List<String>> model = new AbstractReadOnlyModel<List<String>>() {

				@Override
				public List<String> getObject() {
					return getDisplayableReportsets();
				}
				
			};
			add(new ListView<String>("sections",  model) {

				private static final long serialVersionUID = 1L;

				@SuppressWarnings("static-access")
				@Override
				protected void populateItem(ListItem<String> item) {
					String reportset = item.getModelObject();
					RendererContext old = getRendererContext();
					// A copy per item, so setting the report set does not touch the panel's shared
					// context or the other sections.
					final RendererContext rc = new RendererContext(old);
					
					rc.setReportSet(reportset);
					
					if (item.getIndex() == 0)
						item.add(new AttributeAppender("class", Model.of("first"), " "));
					
					// getList() holds only the current page, so "last" marks the last section
					// shown, not the last report set overall.
					if (item.getIndex() == getList().size()-1) 
						item.add(new AttributeAppender("class", Model.of("last"), " "));
					
					// visible depends on the total count, so with two or more report sets the name
					// shows even on a page holding only one.
					item.add(new Label("reportset", reportset).setVisible(visible));
					item.add(renderer.render("content", Model.of(rc)));	
				}
				
			});
	    	add(createGadgetFooter("footer"));
		}		
	}
	
	private void broadcastPageChangedEvent(AjaxRequestTarget target) {
		// BREADTH delivers the event to this panel first and then to its children; onEvent below
		// reacts to it.
		send(this, Broadcast.BREADTH, new GadgetPageChanged(target, pageNum));
	}

	@Override
	public void onEvent(IEvent<?> event) {
		if (event.getPayload() instanceof GadgetPageChanged) {
			((GadgetPageChanged) event.getPayload()).getTarget()
					.add(this);;
		}
	}

	/**
	 * Example: 7 report sets, 3 per page, page 2 gives 6; the result is capped at the last index.
	 */
	protected int getFrom() {
		int from =  reportsetsPerPage*pageNum;
		return  (from > reportsets.length-1)? reportsets.length-1 : from;
	}

	/**
	 * Inclusive end index. With 7 report sets, 3 per page and page 2, (2+1)*3-1 = 8 is capped to
	 * 6, so the last page shows one set. With the all-on-one-page value and page 0, MAX_VALUE-1 is
	 * capped the same way.
	 */
	protected int getTo() {
		int to = (pageNum+1)*reportsetsPerPage-1;
		if (to>reportsets.length-1)
			to = reportsets.length-1;
		return to;
	}

	/**
	 * Rounds up: 7 sets at 3 per page gives 2 full pages plus 1, so 3.
	 */
	private int totalPages() {
		if (reportsets.length == 0)
			return 0;
		else if (reportsets.length%reportsetsPerPage == 0)
			return reportsets.length/reportsetsPerPage;
		else
			return reportsets.length/reportsetsPerPage + 1;
	}

	protected List<String> getDisplayableReportsets() {
		List<String> available = ImmutableList.copyOf(reportsets);
		// subList's end is exclusive, hence getTo()+1; the copy detaches the result from the
		// temporary list.
		return ImmutableList.copyOf(available.subList(getFrom(), getTo() + 1));
	}	

	protected Component createGadgetFooter(String id) {
		WebMarkupContainer span = new WebMarkupContainer(id);
		span.add(new Label("pageInfo", new AbstractReadOnlyModel<String>() {
		
			@Override
			public String getObject() {
				// One-based for display, e.g. "7 to 7 of 7" on the last of the three pages above.
				return (getFrom()+1) + " to " + (getTo()+1) + " of " + reportsets.length;
			}
			
		}));
		
		span.add(new AjaxLink<Void>("previous") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				// Clamped on both sides, so clicking while on the first page leaves pageNum at 0
				// and still re-renders.
				pageNum --;
				pageNum = Math.max(pageNum, 0);
				pageNum = Math.min(pageNum, totalPages()-1);
				broadcastPageChangedEvent(target);
			}
		}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
			
			@Override
			public String getObject() {
				// Evaluated on each render, so the class follows pageNum after an Ajax update.
				return pageNum == 0 ? "disabled" : "";
			}
			
		})));
		
		span.add(new AjaxLink<Void>("next") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				pageNum ++;
				pageNum = Math.max(pageNum, 0);
				pageNum = Math.min(pageNum, totalPages()-1);
				broadcastPageChangedEvent(target);
			}
		}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
			
			@Override
			public String getObject() {
				return pageNum == totalPages()-1 ? "disabled" : "";
			}
			
		})));
	
		span.add(new AjaxLink<Void>("firstPage") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				pageNum = 0;
				broadcastPageChangedEvent(target);
			}
		}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
			
			@Override
			public String getObject() {
				return pageNum == 0 ? "disabled" : "";
			}
			
		})));
		
		span.add(new AjaxLink<Void>("lastPage") {
			@Override
			public void onClick(AjaxRequestTarget target) {
				// No clamp is needed here, since the footer is only visible when there is more
				// than one page.
				pageNum = totalPages()-1;
				broadcastPageChangedEvent(target);
			}
		}.add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
			
			@Override
			public String getObject() {
				return pageNum == totalPages()-1 ? "disabled" : "";
			}
			
		})));
		
		// Hidden when all report sets fit on one page, which includes the zero setting.
		span.setVisibilityAllowed(reportsetsPerPage < reportsets.length);
		
		return span;
	}

}
