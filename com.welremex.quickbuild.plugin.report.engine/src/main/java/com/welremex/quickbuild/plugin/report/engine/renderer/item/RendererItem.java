package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import org.apache.commons.lang.Validate;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * Base for one item of a renderer. The value, color and tooltip settings are expressions resolved
 * against the item's context, and the item relies on its renderer for meta data and category.
 */
public abstract class RendererItem extends AbstractCategoryItem {
	
	private static final long serialVersionUID = 1L;
	
	@Alias(name="value")
	private String valueExpression;
	
	@Alias(name="color")
	private String colorExpression;
	
	@Alias(name="tooltip")
	private String tooltip;
	
	private Object defaultValue;
	
	private DataType dataType;
	
	@Alias(name="pattern")
	private String formatPattern;
	
	private AbstractRenderer renderer;
	
	@Alias(name="css")
	private String css;
	
	/**
	 * Whether a value expression is a template to interpolate rather than an expression to evaluate.
	 */
	@Alias
	protected boolean interpolate = false;
	
	public RendererItem(AbstractRenderer renderer) {
		super(renderer.getCategory());
		this.renderer = renderer;
	}
	
	public boolean canRender() {
		return true;
	}
	
	/**
	 * Create component for this renderer item
	 * 
	 * @param componentId
	 *            component id
	 * @param model
	 *            model for the component
	 * 
	 * @return created component of renderer item.
	 */
	public abstract Component createComponent(String componentId, IModel<ItemContext> model);

	/**
	 * Get value of this item, if this is a column item, then the returned value
	 * will be displayed in table cell.
	 * 
	 * @param itemContext
	 *            item context holding the data row of this item
	 * 
	 * @return value corresponding to the data row; the value expression is read
	 * 			directly from the data row when it names a known column, otherwise
	 * 			it is evaluated. The default value is returned when the value is null.
	 */
	public Object getValue(ItemContext itemContext) {
		DataRow dataRow = itemContext.getDataRow();
		Object object = null;
		
		// A value expression that names a known column is read straight from the row. Anything
		// else is evaluated with the expression context.
		if (!needEvaluate(dataRow)) {
			object = dataRow.getValue(valueExpression);
		} else {
			object = ReportHelper.evaluate(valueExpression, buildExpressionContext(itemContext));
		}
		
		// A null from either path is replaced by defaultValue, which may itself be null.
		if (object == null) {
			return defaultValue;
		} else { 
			return object;
		}
	}
	
	/**
	 * This method will casting the data object to string using data type. This
	 * method is usually used to get cell text.
	 * 
	 * @param itemContext
	 * 
	 * @return string representation of the cell
	 */
	public String getText(ItemContext itemContext) {
		// Without a value expression this marker text is returned and the data row is never read.
		if (valueExpression == null) {
			return "EMPTY";
		}
		
		DataRow dataRow = itemContext.getDataRow();
		Object value = getValue(itemContext);
		
		/*
		 * if raw value is directly a string, then we will think there is no need
		 * to apply dataType formatting, we will just return the text directly.
		 */
		if (value instanceof String) {
			// An empty string falls back to the default only when one is configured. Otherwise the
			// empty string itself is returned.
			if (StringUtils.isEmpty((String) value) && defaultValue != null) {
				if (defaultValue instanceof String) {
					return (String) defaultValue;
				}
				// A non-string default is formatted below with the data type.
				value = defaultValue;
			} else {
				return (String) value;
			}
		} else if (value == null) {
			// Reached only when both the value and the default are null.
			return "N/A";
		}
		
		DataType dataType;
		// A data type set explicitly or read from XML wins over both the runtime value type and
		// the column meta data.
		if (this.dataType == null) {
			if (needEvaluate(dataRow)) {
				/*
				 * While needEvaluate returns <code>true</code>, it means that we can
				 * not resolve data type in build renderer scope or report scope, we 
				 * will then make the data type according to the runtime value type.
				 */
				dataType = DataTypes.getDataType(value);
			} else {
				/*
				 * While needEvaluate returns <code>false</code>, it means that we 
				 * can retrieve meta data from build renderer scope or report scope, we
				 * will then get the associated data type. Please refer to 
				 * <code>needEvaluate()</code> method for details.
				 */
				ReportMetaData meta  = dataRow.getReport().getMeta();
				dataType = meta.getColumn(valueExpression).getDataType();
			}
		} else {
			dataType = this.dataType;
		}

		// An empty pattern uses the data type's own default formatting.
		if (StringUtils.isEmpty(formatPattern)) {
			return dataType.asString(value);
		} else {
			return dataType.asString(value, formatPattern);
		}
 	}
	
	protected Map<String, Object> buildExpressionContext(ItemContext itemContext) {
		// A fresh map is built on every call, so adding "utils" never changes the item context's
		// map. Because "utils" is put after putAll, it replaces any context entry of that name.
		Map<String, Object> map = new HashMap<String, Object>();
		map.putAll(itemContext.getExpressionContext());
		map.put("utils", ReportUtils.getInstance());
		
		return map;
	}
	
	/**
	 * Get color value for this item, this usually means that the returned value will be
	 * displayed as background color of a table cell.
	 * 
	 * @return color of this item
	 */
	public String getItemColor(ItemContext itemContext) {
		if (!hasColor()) {
			return null;
		}
		
		String color = getColorExpression();
		
		// hasColor() guarantees a non-empty string, so charAt(0) cannot fail here. Any non-hex
		// color is evaluated as an expression and must yield a String.
		if (color.charAt(0) == '#') {
			/*
			 * the color starts with '#', then we think it is a hex string
			 * representing the RGB, we just return this color directly.
			 */
			return color;
		} else {
			return (String) ReportHelper.evaluate(color, buildExpressionContext(itemContext));
		}
	}
	
	/**
	 * Same as {@link #getItemColor(ItemContext)}.
	 */
	public String getColor(ItemContext itemContext) {
		return getItemColor(itemContext);
	}
	
	public String getTooltip(ItemContext itemContext) {
		// An empty tooltip yields null. Otherwise the tooltip is interpolated as a template rather
		// than evaluated as one expression.
		if (StringUtils.isEmpty(tooltip)) {
			return null;
		} else {
			return ReportHelper.interpolate(tooltip, buildExpressionContext(itemContext));
		}
	}
	
	/**
	 * Check if it need to evaluate the expression to get the item value.
	 * 
	 * The expression needs evaluation when it does not match a column of the
	 * renderer meta data, or, if the renderer has no meta data, of the data
	 * row's report meta data. Without any data row it always needs evaluation.
	 * 
	 * @return if the value expression need to be evaluated against the context
	 */
	public boolean needEvaluate(DataRow dataRow) {
		// Renderer meta data takes precedence. When it exists, the row's report meta is never
		// consulted, even if a row is given.
		ReportMetaData reportMeta = getRenderer().getMeta();
		if (reportMeta != null) {
			return !reportMeta.hasColumn(valueExpression);
		} else if (dataRow == null) { 
			/*
			 * If the meta data of the renderer and data row are null, we will
			 * suppose that the value should be retrieved from runtime bean, thus
			 * it needs evaluation.
			 */
			return true;
		} else {
			reportMeta = dataRow.getReport().getMeta();
		}
		
		return !reportMeta.hasColumn(valueExpression);
	}
	
	public boolean hasColor() {
		return !StringUtils.isEmpty(colorExpression);
	}

	public String getElementName() {
		return "item";
	}

	public void fromXML(Element element) throws ReportException {
		// Fails before anything is read when the renderer is unset.
		Validate.notNull(this.renderer, "The renderer should be set before reading from XML.");
		
		super.fromXML(element);
		
		// The data type is read before the default value because the default is converted with it.
		// Reversing these steps would leave the default as a raw string.
		String dataTypeName = XMLHelper.getString(element, "dataType");
		if (!StringUtils.isEmpty(dataTypeName)) {
			dataType = DataTypes.getDataType(dataTypeName);
		}
		
		String defaultValueStr = XMLHelper.getString(element, "default");
		if (!StringUtils.isEmpty(defaultValueStr)) {
			if (dataType == null) {
				/*
				 * The data type is optional when configing default value, when
				 * it is not specified, we default the value to string. 
				 */
				defaultValue = defaultValueStr;
			} else {
				defaultValue = dataType.fromString(defaultValueStr, null, null);
			}
		}
	}
	
	/**
	 * Fallback used by getDataType() when no type is set and the renderer meta has no matching
	 * column. Subclasses may override it.
	 */
	protected DataType getDefaultDataType() {
		return DataTypes.STRING;
	}
	
	/******************* accessor and mutator *********************************/
	
	public String getValueExpression() {
		return valueExpression;
	}

	public void setValueExpression(String valueExpression) {
		this.valueExpression = valueExpression;
	}

	public String getColorExpression() {
		return colorExpression;
	}

	public void setColorExpression(String colorExpression) {
		this.colorExpression = colorExpression;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public AbstractRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(AbstractRenderer renderer) {
		this.renderer = renderer;
	}
	
	public ReportCategory getCategory() {
		return renderer.getCategory();
	}

	public DataType getDataType() {
		// Resolution order is explicit type, then renderer meta column, then default type. Unlike
		// getText(), the data row's report meta is never used here.
		if (dataType == null) {
			ReportMetaData formatMeta = getRenderer().getMeta(); 
			if (formatMeta != null && formatMeta.hasColumn(valueExpression)) {
				return formatMeta.getColumn(valueExpression).getDataType();
			} else {
				return getDefaultDataType();
			}
		} else {
			return dataType;
		}
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getFormatPattern() {
		return formatPattern;
	}

	public void setFormatPattern(String formatPattern) {
		this.formatPattern = formatPattern;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}
}
