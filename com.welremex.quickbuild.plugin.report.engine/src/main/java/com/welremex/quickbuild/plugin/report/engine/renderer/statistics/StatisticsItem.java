/*
 * Holds one configured statistic of a report category: the report it reads, the value expression
 * naming a column, the tab name, the title, the color and whether values are averaged. After the
 * superclass loads the XML, fromXML fills in defaults: the title falls back to the tab name, and
 * the data type comes from an explicit dataType element or else from the report column. When no
 * data type is stored, it is resolved on demand through the category's report metadata. Equality
 * and hashing depend on the report name, tab name and value expression, and equality also checks
 * the category.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import org.apache.wicket.util.lang.Objects;
import org.dom4j.Element;

@SuppressWarnings("serial")
public class StatisticsItem extends AbstractCategoryItem {
	private static final long serialVersionUID = 1L;

	@Alias
	private String reportName;

	@Alias
	private boolean useAverage = true;

	@Alias
	private String tabName;

	@Alias
	private String title;
	
	@Alias(name="value")
	private String valueExpression;
	
	@Alias
	private String color;
	
	private DataType dataType;
	
	public StatisticsItem(ReportCategory category) {
		super(category);
	}

	/**
	 * Copies through getDataType(), so the copy holds the resolved type even when the source had
	 * none stored; this can trigger a metadata lookup.
	 */
	public StatisticsItem(StatisticsItem other) {
		super(other.category);
		reportName = other.reportName;
		useAverage = other.useAverage;
		tabName = other.tabName;
		title = other.title;
		valueExpression = other.valueExpression;
		color = other.color;
		dataType = other.getDataType();
	}
	
	@Override
	public String getType() {
		return "STATISTICS";
	}
	
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);

		if (Strings.isNullOrEmpty(title))
		    title = tabName;
		
		// Falling back to the column type calls getMeta and getColumn, which need reportName and
		// valueExpression to be set by this point.
		String dataTypeName = XMLHelper.getString(node, "dataType");
		if (!Strings.isNullOrEmpty(dataTypeName))
		    dataType = TypedObjects.createTypedObject(dataTypeName, DataType.class);
		else
		    dataType = getColumn().getDataType();
		
		// Boolean and enum values are always averaged, which overrides whatever useAverage was
		// configured.
		if (dataType instanceof BooleanType || dataType instanceof EnumType)
		    useAverage = true;
	}
	
	/**
	 * Uses the resolved type, so a type inferred from the column disables the by-version view in
	 * the same way as an explicit one.
	 */
	public boolean isByVersionDisabled() {
	    DataType dataType = getDataType();
	    return dataType instanceof BooleanType || dataType instanceof EnumType;
	}
	
	public boolean isUseAverage() {
		return useAverage;
	}

	public void setUseAverage(boolean useAverage) {
		this.useAverage = useAverage;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

    /**
     * The fallback also applies after setTitle with null or an empty string.
     */
    public String getTitle() {
        if (Strings.isNullOrEmpty(title))
            return tabName;
        else
            return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	public String getValueExpression() {
        return valueExpression;
    }

	public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public String getElementName() {
		return "item";
	}
	
	public ReportMetaData getMeta() {
		return category.getMeta(reportName);
	}
	
	private DataColumn getColumn() {
	    return getMeta().getColumn(valueExpression);
	}
	
	/**
	 * The resolved type is not cached; each call made while no type is stored repeats the lookup,
	 * and setDataType(null) returns to the column's type.
	 */
	public DataType getDataType() {
	    if (dataType == null)
	        return getColumn().getDataType();
	    else
	        return dataType;
	}

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
	public boolean equals(Object other) {
	    if (this == other) {
	    	return true;
	    }
	    
	    if (other == null || !(other instanceof StatisticsItem)) {
	    	return false;
	    }
	    
	    StatisticsItem rhs = (StatisticsItem) other;
	    return Objects.equal(category, rhs.category) && Objects.equal(reportName, rhs.reportName)
	            && Objects.equal(tabName, rhs.tabName) && Objects.equal(valueExpression, rhs.valueExpression);
	}
	
	@Override
	public int hashCode() {
		// Leaves out the category, which still fits equals: two equal items match on all three
		// fields used here.
		return Objects.hashCode(reportName, tabName, valueExpression);
	}

}
