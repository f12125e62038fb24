/*
 * Pairs a trigger link with a popup renderer whose output fills the drop-down.
 * createDropDownContent builds a RendererContext from the row through createRendererContext and
 * renders the popup renderer into it. With no popup renderer the content is an invisible container
 * and isEnabled reports false. fromXML reads the popup renderer from a nested "renderer" element
 * and hands it to setPopupRenderer.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractReportPanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.dom4j.Element;

/**
 * An item whose text or image opens a drop-down showing the popup renderer for the row: the
 * renderer reads its data filtered by the item's filters, or, without a data source, gets the row
 * itself.
 */
public class DropDownItem extends FilterLinkItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned only through setPopupRenderer, which makes this item's renderer its parent and
	 * flags it as shown inside a drop-down.
	 */
	private AbstractRenderer popupRenderer;
	
	@Alias
	private String title;

	@Alias
	private String dropdownCss;
	
	/**
	 * Open the drop-down when the pointer rests on the trigger, not only on click.
	 */
	@Alias
	private boolean hoverMode = false;

	public DropDownItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "DROPDOWN";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new DropDownItemPanel(id, this, model);
	}

	/**
	 * The trigger is made by the drop-down panel; this plain link is for callers wanting one.
	 */
	@Override
	protected AbstractLink doCreateLink(String id, ItemContext context) {
		return new AbstractLink(id) {
			private static final long serialVersionUID = 1L;
		};
	}

	@Override
	public boolean isEnabled(ItemContext context) {
		// Without a popup renderer there is nothing to open, so the trigger is disabled even when
		// the enabled expression holds.
		return super.isEnabled(context) && popupRenderer != null;
	}

	/**
	 * The content shown in the drop-down: the popup renderer over the row.
	 */
	public Component createDropDownContent(String id, IModel<ItemContext> model) {
		if (popupRenderer == null)
			return new WebMarkupContainer(id).setVisible(false);
		RendererContext rc = createRendererContext(model.getObject());
		return popupRenderer.render(id, Model.of(rc));
	}

	protected RendererContext createRendererContext(ItemContext context) {
		RendererContext rc = new RendererContext();
		if (!getFilters().isEmpty()) 
			rc.setReportFilter(createFilter(context));
		
		Map<String, Object> map = buildExpressionContext(context);
		// The "utils" entry is taken out of the map before the map becomes the popup renderer's
		// expression context.
		map.remove("utils");
		rc.setExpressionContext(map);
		
		// A popup renderer with no data source of its own gets a one-row report as passthrough
		// data: a new report made from the source row's report, holding a row added from the
		// current row.
		if (popupRenderer.getDataSource() == null && context.getDataRow() != null) {
			DataRow source = context.getDataRow();
			DataReport report = source.getReport().newInstance(false);
			DataRow row = report.addRow(source);
			// The row id is set explicitly so the added row carries the same id as the source row.
			row.setId(source.getId());
			rc.setPassthroughReport(report);
		}
		
		rc.setBuild(context.getBuild());
		rc.setConfiguration(context.getConfiguration());
		// The report set of the enclosing report panel is used when there is a panel; otherwise
		// the report set comes from the item context.
		AbstractReportPanel panel = context.getReportPanel();
		if (panel != null)
			rc.setReportSet(panel.getReportSet());
		else
			rc.setReportSet(context.getReportSet());
		return rc;
	}

	/**
	 * The title interpolated against the row, or the popup renderer's title.
	 */
	protected String getTitle(ItemContext context) {
		// An empty title on this item falls back to the popup renderer's title. If both are empty
		// the result is null; otherwise the title is interpolated with the row's expression
		// context.
		String t = getTitle();
		if (StringUtils.isEmpty(t) && popupRenderer != null)
			t = popupRenderer.getTitle();
		if (StringUtils.isEmpty(t))
			return null;
		return ReportHelper.interpolate(t, buildExpressionContext(context));
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		Element e = node.element("renderer");
		if (e != null) {
			// The renderer type comes from the element, with no default type, and the renderer is
			// created for this item's category.
			AbstractRenderer r = TypedObjects.createTypedObject(e, AbstractRenderer.class, null, getCategory());
			r.fromXML(e);
			setPopupRenderer(r);
		}
	}

	public AbstractRenderer getPopupRenderer() {
		return popupRenderer;
	}

	public void setPopupRenderer(AbstractRenderer popupRenderer) {
		this.popupRenderer = popupRenderer;
		if (popupRenderer != null) {
			popupRenderer.setParentRenderer(getRenderer());
			popupRenderer.setInDropDown(true);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDropdownCss() {
		return dropdownCss;
	}

	public void setDropdownCss(String dropdownCss) {
		this.dropdownCss = dropdownCss;
	}

	public boolean isHoverMode() {
		return hoverMode;
	}

	public void setHoverMode(boolean hoverMode) {
		this.hoverMode = hoverMode;
	}

}
