/*
 * Base table column: a composite item that adds a title, a sort spec (orderBy), a key and a
 * mergeRow flag. fromXML loads the common settings and then fills gaps. An empty CSS class is
 * derived from the data type of the first orderBy field, and an empty key falls back to the title.
 * Subclasses override getType and createComponent; this class reports the type "DEFAULT" and the
 * element name "column".
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.table.column;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.datatype.StringType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.CompositeItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;

import org.dom4j.Element;

public class TableColumn extends CompositeItem {

	private static final long serialVersionUID = 1L;

	@Alias
	private String title;
	
	@Alias
	private String orderBy;
	
	@Alias
	private String key;
	
	@Alias
	private boolean mergeRow = false;
	
	public TableColumn(AbstractRenderer renderer) {
		super(renderer);
	}

	/**
	 * Builds a filter link that filters on filterBy using the given value expression and is bound
	 * to this column's renderer.
	 */
	public FilterLinkItem createFilterItem(String filterBy, String values) {
		FilterLinkItem item = new FilterLinkItem(getRenderer());
		item.setFilterBy(filterBy);
		item.setValueExpression(values);
		return item;
	}

    @Override
    public void fromXML(Element node) {
    	super.fromXML(node);
    	
        // These defaults run after super.fromXML so that values read from the XML take precedence.
        if (Strings.isNullOrEmpty(getCss())) {
        	setCss(getDefaultCss());
        }
    	
        // The key falls back to the title, which may itself be null.
        if (Strings.isNullOrEmpty(key)) {
        	key = getTitle();
        }
	}

	/**
	 * For example, orderBy "duration, name" is looked up only by "duration", and a numeric type
	 * returns "number". The method returns null when there is no orderBy, no metadata, or a type
	 * other than numeric, enum or string.
	 */
	protected String getDefaultCss() {
    	if (!Strings.isNullOrEmpty(orderBy)) {
    		// trimResults and omitEmptyStrings turn " ,a" into ["a"] and "," into an empty array,
    		// which the length check then rejects.
    		String[] orders = Iterables.toArray(Splitter.on(',').trimResults().omitEmptyStrings().split(orderBy), String.class);
    		ReportMetaData meta = renderer.getMeta();
   			if (orders.length > 0 && meta != null) {
    			DataType dataType = meta.getColumn(orders[0]).getDataType();
    			if (dataType.isNumericType()) {
    				return "number";
    			} else if (dataType instanceof EnumType){
    				return "enum";
    			} else if (dataType instanceof StringType){
    				return "text";
    			}
    		}
    	}
    	return null;
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}
	
	@Override
	public String getElementName() {
		return "column";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isMergeRow() {
		return mergeRow;
	}

	public void setMergeRow(boolean mergeRow) {
		this.mergeRow = mergeRow;
	}
}
