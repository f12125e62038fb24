/*
 * Describes one column of a report's data table and maps it to and from a "column" XML element.
 * The superclass handles the Alias-annotated fields, and a DataType is read from the same element.
 * The constructors and fromXML fill in derived defaults: the SQL type from the data type, a
 * display name split from the camel-case column name, indexing for key columns, and searchability
 * from the data type. Equality and hashing use only the name, type, key, nullable and indexed
 * flags.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.google.common.base.Ascii;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datatype.AbstractCollectionType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.datatype.StringType;
import com.welremex.quickbuild.plugin.report.engine.exception.MalFormedXMLException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dom4j.Element;

/**
 * Data Column definition in a report.
 * 
 */
public class DataColumn extends AbstractTypedXMLObject {

    private static final long serialVersionUID = 1L;

    public static final String ID_COLUMN_NAME= "id";
    public static final String BUILD_ID_COLUMN_NAME= "buildId";

    /**
     * Shared key columns of ID type; being keys, updateArgs marks them indexed.
     */
    public static final DataColumn ID_COLUMN = new DataColumn(ID_COLUMN_NAME, DataTypes.ID, true);
    public static final DataColumn BUILD_ID_COLUMN = new DataColumn(BUILD_ID_COLUMN_NAME, DataTypes.ID, true);

    /**
     * Required: fromXML rejects an element whose name attribute is empty.
     */
    @Alias(name = "name")
    private String columnName;

    @Alias
    private String displayName;

    @Alias
    private boolean searchable = false;

    @Alias(name = "isKey")
    private boolean primary = false;

    @Alias
    private boolean indexed = false;

    @Alias
    private boolean nullable = true;

    @Alias
    private boolean updatable = true;

    @Alias(name = "sqlType")
    private String sqlType; // Customized SQL type, if set, overrides the SQL type derived from the data type

    @Alias(name = "sqlFunc")
    private String sqlFunc;

    /**
     * Not aliased; the DataType reads and writes its own attributes on the same element.
     */
    private DataType dataType;

    /**
     * Leaves dataType null and derived defaults unset until fromXML or the setters fill them.
     */
    public DataColumn() {

    }

    public DataColumn(String columnName, DataType dataType) {
        this(columnName, dataType, false);
    }

    public DataColumn(String columnName, DataType dataType, boolean isKey) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.primary = isKey;
        updateArgs();
    }

    /**
     * displayName, searchable, updatable and sqlFunc are not copied. They return to their
     * defaults, and the display name is re-derived from the column name.
     */
    public DataColumn(DataColumn other) {
        this.columnName = other.columnName;
        this.dataType = other.dataType;
        this.primary = other.primary;
        this.sqlType = other.sqlType;
        this.nullable = other.nullable;
        this.indexed = other.indexed;
        updateArgs();
    }

    /**
     * Expects a non-null dataType when sqlType is empty, and a non-null columnName when
     * displayName is empty.
     */
    protected void updateArgs() {

        if (isPrimary()) {
            this.indexed = true;
        }

        if (Strings.isNullOrEmpty(sqlType)) {
            sqlType = dataType.getSqlType();
        }
        if (Strings.isNullOrEmpty(displayName)) {
            displayName = columnNameToDisplayName(columnName);
        }
    }

    /**
     * Starts a new word at each ASCII uppercase letter. For example, "buildId" becomes "Build" and
     * "Id", giving "Build Id", and "ID" gives "I D". An empty name gives "".
     */
    static String columnNameToDisplayName(String columnName) {
        StringBuffer sb = new StringBuffer();

        List<String> words = Lists.newArrayList();

        // Split camel case name into capitalized words
        for (int i = 0; i < columnName.length(); i++) {
            char c = columnName.charAt(i);
            // The length check keeps a leading uppercase letter from producing an empty first
            // word.
            if (Ascii.isUpperCase(c) && sb.length() > 0) {
                String word = WordUtils.capitalize(sb.toString());
                words.add(word);
                sb = new StringBuffer();

            }
            sb.append(c);
        }

        // Flushes the last word, which is always added even when empty.
        String word = WordUtils.capitalize(sb.toString());
        words.add(word);

        return Joiner.on(" ").join(words);

    }

    @Override
    public void fromXML(Element element) {
        // Fills the aliased fields first, so the name check below sees the value read from XML.
        super.fromXML(element);
        if (StringUtils.isEmpty(columnName)) {
            throw new MalFormedXMLException("DataColumn name is missing. Element: [" + element.asXML() + "]");
        }
        // The type is built from the element before it reads its own attributes; the SQL type
        // default can only be applied once the type is known.
        dataType = DataTypes.createDataType(element);
        dataType.fromXML(element);
        if (Strings.isNullOrEmpty(sqlType)) {
            sqlType = dataType.getSqlType();
        }

        // An explicit searchable attribute wins; the value is derived only when the attribute is
        // absent.
        if (element.attribute("searchable") == null) {
            updateSearchable();
        }

    }

    /**
     * The rules run in order and later ones override earlier ones. Strings, enums and non-ID
     * numerics become searchable; columns named id or buildId (any case) are forced off.
     * Collections are searchable exactly when their item type is StringType, even if named id.
     * Other types keep their current value.
     */
    protected void updateSearchable() {
        if (dataType instanceof StringType
            || dataType instanceof EnumType
            || dataType.isNumericType() && !dataType.isIdType()) {
            this.setSearchable(true);
        }
        if(this.getColumnName().equalsIgnoreCase("id")
                || this.getColumnName().equalsIgnoreCase("buildId")){
            this.setSearchable(false);
        }
        if (dataType.isCollectionType()) {
            DataType itemType = ((AbstractCollectionType) dataType).getItemType();
            setSearchable(itemType instanceof StringType);
        }
    }

    @Override
    public Element toXML() {
        // Mirrors fromXML: aliased fields first, then the data type's attributes on the same node.
        Element node = super.toXML();
        dataType.toXML(node);
        return node;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns null for non-collection types.
     */
    public DataType getItemType() {
        if (dataType.isCollectionType()) {
            return ((AbstractCollectionType) dataType).getItemType();
        }
        return null;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean isKey) {
        this.primary = isKey;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    @Override
    public String getElementName() {
        return "column";
    }

    @Override
    public String getType() {
        return "DEFAULT";
    }

    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public String getSqlFunc() {
        return sqlFunc;
    }

    public void setSqlFunc(String sqlFunc) {
        this.sqlFunc = sqlFunc;
    }

    /**
     * Derives the name on each call when none is set, as after fromXML without a displayName
     * attribute.
     */
    public String getDisplayName() {
        if (Strings.isNullOrEmpty(displayName)) {
            return columnNameToDisplayName(getColumnName());
        } else {
            return displayName;
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || !(other instanceof DataColumn)) {
            return false;
        }

        DataColumn rhs = (DataColumn) other;
        // displayName, sqlType, sqlFunc, searchable and updatable do not affect equality. hashCode
        // below uses the same fields, which keeps the two consistent.
        return new EqualsBuilder().append(columnName, rhs.columnName).append(dataType, rhs.dataType)
                .append(primary, rhs.primary).append(nullable, rhs.nullable).append(indexed, rhs.indexed).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(columnName).append(dataType).append(primary).append(nullable)
                .append(indexed).toHashCode();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).addValue(columnName).add("dataType", dataType).add("isPrimary", primary)
                .add("isIndex", indexed).add("sqlType", sqlType).toString();
    }

}
