/*
 * Turns a report item into a link that renders a second renderer, the popup renderer, on click,
 * either as a separate browser page or inside the page's shared jQuery popup. Each click builds a
 * fresh RendererContext from the item's ItemContext, picks a title, and renders popupRenderer into
 * the chosen window. The popup renderer is read from a nested renderer element in the item's XML
 * and gets this item's category. The link is hidden when the owning report panel is already
 * showing inside a popup.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.filter.ReportFilter;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery.JQPopupWindow;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery.PopupContainer;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.PageMap;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.model.Model;
import org.dom4j.Element;

public class PopupLinkItem extends FilterLinkItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Renders the popup content; it must be set before a click, since createRendererContext and
	 * the click handlers dereference it.
	 */
	private AbstractRenderer popupRenderer;
	
	/**
	 * When non-empty, this title is used instead of the popup renderer's title.
	 */
	@Alias(name="title")
	private String title;

	/**
	 * True opens a separate browser window; false uses the jQuery popup from the item's
	 * PopupContainer.
	 */
	@Alias(name="newWindow")
	private boolean newWindow;
	
	public PopupLinkItem(AbstractRenderer renderer) {
		super(renderer);
	}

	public String getType() {
		return "POPUP";
	}

	/**
	 * With filters configured, the popup gets a ReportFilter built from the clicked context;
	 * otherwise it gets the item's expression context, with the "utils" entry removed.
	 */
	private RendererContext createRendererContext(ItemContext context) {
		RendererContext rc = new RendererContext();
		if (getFilters() != null && getFilters().length > 0) {
			ReportFilter filter = createFilter(context);
			rc.setReportFilter(filter);
		} else {
			rc.setExpressionContext(context.getExpressionContext());
			rc.getExpressionContext().remove("utils");
		}

		// A popup renderer without its own data source gets a one-row report holding the clicked
		// row, with its id kept, so it renders that row.
		if (popupRenderer.getDataSource() == null) {
			DataReport report = getRenderer().createEmptyReport();
			DataRow row = report.addRow(context.getDataRow());
			row.setId(context.getDataRow().getId());
			rc.setPassthroughReport(report);
		}

		// Only the content is rendered, and the "InPopupWindow" flag marks the context as shown in
		// a popup.
		rc.setRenderContentOnly(true);
		
		rc.put("InPopupWindow", true);
		
		AbstractReportPanel panel = context.getReportPanel();
		if (panel != null) {
			rc.setReportSet(panel.getCurrentReportSet());
		}
		return rc;
	}
	
	/**
	 * Falls back from this item's title to the popup renderer's title, then interpolates it
	 * against the expression context; an empty result becomes null, for example when both titles
	 * are empty.
	 */
	protected String getTitle(ItemContext context) {
		String title = getTitle();
		if (StringUtils.isEmpty(title)) {
			title = popupRenderer.getTitle();
		}
		if (!StringUtils.isEmpty(title)) {
			title = ReportHelper.interpolate(title, context.getExpressionContext());
		} else {
			title = null;
		}
		return title;
	}
	
	@Override
	protected AbstractLink doCreateLink(String id, ItemContext context) {
		AbstractLink link;
		if (isNewWindow()) {
			// Browser-window mode: the Link opens in the "popup" page map with resizable and
			// scrollbar settings, and its onClick renders into a new PopupWindow page.
			link = new Link(id) {
				private static final long serialVersionUID = 1L;

				public void onClick() {
					RendererContext rc = createRendererContext(context);
					PopupWindow window = new PopupWindow(getTitle(context));
					window.add(popupRenderer.render(window.getContentId(), new Model(rc)));
					setResponsePage(window);
				}
			};
			((Link)link).setPopupSettings(new PopupSettings(PageMap.forName("popup"), PopupSettings.RESIZABLE|PopupSettings.SCROLLBARS));
		} else {
			link = new AjaxLink(id) {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					PopupContainer popupContainer = context.getPopupContainer();
					// Without a popup container the click does nothing.
					if (popupContainer == null) {
						return;
					}
					
					RendererContext rc = createRendererContext(context);					
					JQPopupWindow popup = popupContainer.getPopup();
							
					popup.setTitle(getTitle(context));
					popup.setContent(popupRenderer.render(popup.getContentId(), new Model(rc)));
					// The content and title are set first; show only runs when an Ajax target
					// exists.
					if (target != null) {
						popupContainer.getPopup().show(target);
					}
				}
			};
		}
		boolean visible;
		
		// A null panel means visible; otherwise the link shows only when the panel is not itself
		// in a popup.
		AbstractReportPanel panel = context.getReportPanel();
		if (panel == null) {
			visible = true;
		} else {
			visible = !panel.isInPopup();
		}
		link.setVisible(visible);
		return link;
	}

	/**
	 * Interpolates the data source's filter expression with the ScriptEngine obtained from
	 * Quickbuild and the item's expression context.
	 */
	protected String createFilterExpression(ReportDataSource options, ItemContext context) {
		ScriptEngine expressionManager = Quickbuild.getInstance(ScriptEngine.class);
		String filterExpression = options.getFilterExpression();
		return expressionManager.interpolate(filterExpression, context.getExpressionContext());
	}

	public void fromXML(Element element) throws ReportException {
		super.fromXML(element);

		// Only a direct "renderer" child is read; without one, popupRenderer keeps its current
		// value.
		Element node = (Element) element.selectSingleNode("./renderer");
		if (node != null) {
			setPopupRenderer(createPopupRenderer(node));
		}
	}

	protected AbstractRenderer createPopupRenderer(Element node) {
		AbstractRenderer renderer = null;
		if (node == null)
			return renderer;
		return getCategory().createRenderer(node);
	}

	public AbstractRenderer getPopupRenderer() {
		return popupRenderer;
	}

	/**
	 * Passes this item's category to the new renderer; null clears the renderer without touching
	 * any category.
	 */
	public void setPopupRenderer(AbstractRenderer popupRenderer) {
		this.popupRenderer = popupRenderer;
		if (popupRenderer != null) 
			popupRenderer.setCategory(getCategory());
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isNewWindow() {
		return newWindow;
	}

	public void setNewWindow(boolean newWindow) {
		this.newWindow = newWindow;
	}

}
