/*
 * Holds one user-defined statistics category: its id, display name, ordinal, description and the
 * list of indicator columns to collect. The editor annotations on the getters drive the settings
 * form. toCategory turns the definition into a CustomReportCategory that carries a statistics
 * renderer and a build summary renderer. createMeta builds the matching report metadata, with a
 * build id column followed by one column per indicator. The two has-report checks look for a
 * reports/<id> entry under a build's or a configuration's publish directory.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.customstats.renderer.CustomStatsStatisticsRenderer;
import com.welremex.quickbuild.plugin.report.customstats.renderer.CustomStatsSummaryRenderer;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.Size;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.validator.constraints.NotEmpty;

public class CustomStatsCategory implements Serializable{

    private static final long serialVersionUID = 1L;
    
    private String categoryId;

    /**
     * Categories that never set an ordinal sort with the value 900.
     */
    private int ordinal = 900;
    
    private String categoryName;
    
    private String description;
    
    private List<DataColumnDef> columns = Lists.newArrayList();

    public String getCategoryId() {
        // While no explicit id is set, the id is derived from the current name through
        // Tab.title2id and lowercased. A rename therefore changes the id too, along with the
        // report paths and map keys built from it.
        if(categoryId == null){
            return Tab.title2id(getCategoryName()).toLowerCase();
        }
        return categoryId;
    }
    
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
    
    public boolean hasBuildReport(Build build){
    	if(build == null){
    		return false;
    	}
    	// With id "perf", this checks <publishDir>/reports/perf. Only existence is tested, so
    	// either a file or a directory counts.
    	File file = new File(build.getPublishDir(), "reports/" + getCategoryId());
    	return file.exists();
    }
    
    public boolean hasStatsReport(Configuration configuration){
    	if(configuration == null){
    		return false;
    	}
    	File file = new File(configuration.getPublishDir(), "reports/" + getCategoryId());
    	return file.exists();
    }
    
    @Editable(order=200, name="Category Name", description = "The name of this category which will be displayed as a tab name in Statistics page.")
    @NotEmpty
    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Editable(order=300, name="Ordinal", description="The order when displayed in statistics tab")
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
    
    @Editable(order=320, name="Description")
    @Multiline
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Editable(order=400, name="Indicators", description = "The indicators which you want to collect.")
    @Size(min=1, max=200)
    public List<DataColumnDef> getColumns() {
        return columns;
    }

    public void setColumns(List<DataColumnDef> columns) {
        this.columns = columns;
    }

    public CustomReportCategory toCategory(){
        // Each call builds a fresh category object with its own renderers. Callers get a new
        // instance every time, not a shared one.
        CustomReportCategory category = new CustomReportCategory();
        category.setId(getCategoryId());
        category.setName(getCategoryName());
        category.setOrder(getOrdinal());
        
        // The statistics renderer is given both this definition and the new category. The summary
        // renderer only gets the category. The ids "renderStats" and "renderBuildSummary" are the
        // keys the renderers are registered under.
        CustomStatsStatisticsRenderer renderer = new CustomStatsStatisticsRenderer(this, category);
        renderer.setId("renderStats");
        category.getRendererRepository().addRenderer(renderer);
        
        CustomStatsSummaryRenderer summaryRenderer = new CustomStatsSummaryRenderer(category);
        summaryRenderer.setId("renderBuildSummary");
        category.getRendererRepository().addRenderer(summaryRenderer);
        return category;
    }
    
    public ReportMetaData createMeta() {
        ReportMetaData meta = new ReportMetaData();
        meta.setGroup(ReportGroup.STATISTICS);
        // The build id column always comes first, then one column per indicator in list order. Two
        // indicators give three columns.
        meta.addColumn(DataColumn.BUILD_ID_COLUMN);
        for(DataColumnDef def:columns){
            DataColumn col = def.toDataColumn();
            meta.addColumn(col);
        }
        return meta;
    }
    
    /**
     * Uses the raw categoryId field, not the derived getter. Two definitions with no explicit id
     * match when their names and ordinals match. Description and columns never affect equality or
     * hashing.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(categoryId)
            .append(categoryName)
            .append(ordinal)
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
        CustomStatsCategory other = (CustomStatsCategory) obj;
        return new EqualsBuilder()
            .append(categoryId, other.categoryId)
            .append(categoryName, other.categoryName)
            .append(ordinal, other.ordinal)
            .isEquals();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the raw id field, so an unset id shows as "null". Each column is followed by a
        // comma, e.g. "perf (Performance)[a (A, INTEGER, /x),]".
        sb.append(categoryId).append(" (").append(categoryName).append(")");
        sb.append("[");
        for(DataColumnDef def:columns){
            sb.append(def).append(",");
        }
        sb.append("]");
        return sb.toString();
    }

}
