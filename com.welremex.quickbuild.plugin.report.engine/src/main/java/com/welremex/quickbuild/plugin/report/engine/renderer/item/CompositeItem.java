package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * An item made of child items shown one after another, e.g. the cell of a table column. The 
 * "item" elements give the children (text items by default); without any, one text item with 
 * this item's own settings is used. The sort property is what the column sorts by.
 */
public class CompositeItem extends RendererItem {

	private static final long serialVersionUID = 1L;

	protected AbstractRenderer renderer;
	
	protected List<RendererItem> items = Lists.newArrayList();
	
	@Alias
	private String sortProperty;

	public CompositeItem(AbstractRenderer renderer) {
		super(renderer);
		this.renderer = renderer;
	}

	@Override
	public String getType() {
		return "COMPOSITE";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return new CompositeItemPanel(id, this, model);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		List<Element> elements = node.elements("item");
		for (Element each: elements) {
			RendererItem item = TypedObjects.createTypedObject(each, RendererItem.class, 
					createDefaultItem(), getRenderer());
			item.fromXML(each);
			items.add(item);
		}
		
		if (items.isEmpty()) 
			addDefaultItem();
	}

	/**
	 * Adds a text item rendering like this item would alone.
	 */
	public RendererItem addDefaultItem() {
		RendererItem item = createDefaultItem();
		item.setValueExpression(getValueExpression());
		item.setColorExpression(getColorExpression());
		item.setDefaultValue(getDefaultValue());
		item.setFormatPattern(getFormatPattern());
		item.setDataType(getDataType());
		item.setTooltip(getTooltip());
		item.interpolate = interpolate;
		items.add(item);
		return item;
	}

	/**
	 * The kind of child used when an "item" element names no type.
	 */
	protected RendererItem createDefaultItem() {
		return new TextItem(getRenderer());
	}

	@Override
	public void setRenderer(AbstractRenderer renderer) {
		super.setRenderer(renderer);
		this.renderer = renderer;
		for (RendererItem each: items)
			each.setRenderer(renderer);
	}

	public List<RendererItem> getItems() {
		return items;
	}

	public void setItems(List<RendererItem> items) {
		this.items = items;
	}

	public void addItem(RendererItem item) {
		items.add(item);
	}

	public String getSortProperty() {
		return sortProperty;
	}

	public void setSortProperty(String sortProperty) {
		this.sortProperty = sortProperty;
	}

}
