/*
 * Holds a list of child renderer items, each built from an item child element by the typed object
 * factory, with a TextItem as the default. When the XML gives no children, fromXML adds one
 * default child that copies this item's own value expression, color, default value, format, data
 * type and tooltip, so after fromXML there is at least one child. setRenderer passes the renderer
 * down to the children, and display goes through CompositeItemPanel.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * A composite item can contain one or more child items. 
 * Normally, a data row can map to multiple table cells
 * in a table report. Each item corresponds to a table cell.
 *
 */
public class CompositeRendererItem extends RendererItem {

	private static final long serialVersionUID = 1L;
	
	private List<RendererItem>	items = new ArrayList<RendererItem>();

	public CompositeRendererItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public Component createComponent(String id, IModel model) {
		return new CompositeItemPanel(id, this, model);
	}

	public String getType() {
		return "COMPOSITE_ITEM";
	}

	@Override
	public void fromXML(Element node) throws ReportException {
		super.fromXML(node);
		
		List<Element> elements = (List<Element>) (List<?>) node.selectNodes("./item");
		for (Element element : elements) {
			// Each child is created against this item's renderer and then reads its own settings
			// from its element.
			RendererItem item = (RendererItem)TypedObjectFactory.createTypedObject(
					element, RendererItem.class, createDefaultItem(),
					getRenderer());
			item.fromXML(element);
			items.add(item);
		}
		
		// Ensures the composite still renders this item's own value when no child element is
		// given.
		if (items.size() == 0) {
			addDefaultItem();
		}
	}
	
	public RendererItem addDefaultItem() {
		RendererItem item = createDefaultItem();
		item.setValueExpression(getValueExpression());
		item.setColorExpression(getColorExpression());
		item.setDefaultValue(getDefaultValue());
		item.setFormatPattern(getFormatPattern());
		item.setDataType(getDataType());
		item.setTooltip(getTooltip());
		addItem(item);
		return item;
	}

	public void addItem(RendererItem item) {
		items.add(item);
	}
 
	public RendererItem createDefaultItem() {
		RendererItem item = new TextItem(getRenderer());
		return item;
	}

	public List<RendererItem> getItems() {
		return items;
	}

	public void setItems(List<RendererItem> items) {
		this.items = items;
	}
	
	/**
	 * Children added later through addItem or setItems are not updated until this method is called
	 * again.
	 */
	@Override
	public void setRenderer(AbstractRenderer renderer) {
		super.setRenderer(renderer);
		for (RendererItem item : items) {
			item.setRenderer(renderer);
		}
	}

}
