package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;

import java.util.Map;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * The base class that all item panels should extend from.
 *
 * @param <T> The corresponding <tt>RendererItem</tt> type.
 */
public class AbstractItemPanel<T extends RendererItem> extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction. The panel's model carries the per-row context instead.
	 */
	private final T item;
	
	/**
	 * Constructor. 
	 * @param id The wicket id.
	 * @param item The corresponding item.
	 * @param contextModel The model that corresponds to an <tt>ItemContext</tt> object.
	 */
	public AbstractItemPanel(String id, T item, IModel contextModel) {
		super(id, contextModel);
		this.item = item;
	}
	
	/**
	 * Get the context. 
	 * @return The context.
	 */
	public ItemContext getContext() {
		// The panel's model object must be an ItemContext, or this cast throws.
		return (ItemContext) getDefaultModelObject();
	}
	
	/**
	 * Get the corresponding data row. 
	 * @return The data row.
	 */
	public DataRow getRow() {
		// Reads the "ROW" entry, which is a different key from ItemContext.DATAROW.
		return (DataRow) getContext().get("ROW");
	}
	
	/**
	 * Get the row map. 
	 * @return The row map.
	 */
	public Map<String, Object> getRowMap() {
		// Reads the "ROW_MAP" entry. The cast is unchecked, so a value of another type fails only
		// where it is used.
		return (Map<String, Object>) getContext().get("ROW_MAP");
	}
	
	/**
	 * Get the corresponding <tt>RendererItem</tt> object.
	 * @return The corresponding <tt>RendererItem</tt> object.
	 */
	public T getItem() {
		return item;
	}
}
