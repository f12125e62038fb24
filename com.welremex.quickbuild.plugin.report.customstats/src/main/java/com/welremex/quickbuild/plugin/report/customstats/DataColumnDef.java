/*
 * Defines one indicator: its column id, display name, data type name, an XPath to evaluate and a
 * display color. All are edited through the annotated getters. toDataColumn and dataType resolve
 * the stored type name through DataTypes, so the name must be one DataTypes knows. The choices
 * offered in the form come from getDataTypes.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Color;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(description = "The column definition")
public class DataColumnDef implements Serializable{

    private static final long serialVersionUID = 1L;

    private String columnName;

    private String displayName;
    
    /**
     * Defaults to "INTEGER", the first of the offered choices.
     */
    private String dataType = "INTEGER";
    
    private String xpath;
    
    private String color;

    @Editable(order=100, name="Indicator Id", description = "The id of this indicator. Input a string for this field. Don't contain any space here. For example, id 'ClassName' is valid, while 'Class Name' isn't.")
    @Pattern(regexp="[A-Za-z0-9_]+", message="Only characters and digital characters are allowed here")
    @NotEmpty
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Editable(order=200, name="Display Name", description="The display name for an indicator which will be displayed at statistics page.")
    @NotEmpty
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    @Editable(order=300, name="Data Type")
	@NotEmpty
    @ChoiceProvider("getDataTypes")
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Editable(order=400, name="XPath", description="The xpath which QuickBuild will use to evaluate the statistics data")
    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    @Editable(order=400, name="Color", description="Define the display color on build overview. Color value should use css format '#RRGGBB'.")
    @Scriptable
    public @Color String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public DataColumn toDataColumn(){
        // Only the id, the resolved type and the display name reach the column. XPath and color
        // stay on this definition.
        DataColumn column = new DataColumn(columnName, DataTypes.getDataType(dataType));
        column.setDisplayName(getDisplayName());
        return column;
    }
    
    public DataType dataType(){
        // Uses the same type lookup as toDataColumn but goes through the getter.
        return DataTypes.getDataType(getDataType());
    }

    @SuppressWarnings("unused")
	private static List<String> getDataTypes(){
    	// The five type names the form offers. A name added here must also resolve in
    	// DataTypes.getDataType.
    	return Arrays.asList("INTEGER", "LONG", "DOUBLE", "DURATION", "PERCENT");
    }
    
    /**
     * Color is left out of hashing and equality, so two definitions that differ only in color
     * compare equal.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(columnName)
            .append(displayName)
            .append(dataType)
            .append(xpath)
            .toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) 
            return true;
        if (obj == null) 
            return false;
        if (getClass() != obj.getClass()) 
            return false;
        DataColumnDef other = (DataColumnDef) obj;
        return new EqualsBuilder()
            .append(columnName, other.columnName)
            .append(displayName, other.displayName)
            .append(dataType, other.dataType)
            .append(xpath, other.xpath)
            .isEquals();
    }
    
    @Override
    public String toString() {
        // Produces, for example, "ClassName (Classes, INTEGER, /a/b)".
        return columnName + " (" + displayName + ", " + dataType + ", " + xpath + ")";
    }
}
