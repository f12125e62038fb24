/*
 * Defines the column layout of a line chart report. First comes the metric column given by the
 * caller, then nine helper columns for tooltip, label, build total, build info, date range, stats
 * flag, and max, min and total values, each keyed by the constants below. It also carries chart
 * display settings: title, colour, average label, configuration id and name.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.linechart;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypeFactory;

public class LineChartMetaData extends ReportMetaData {
    private static final long serialVersionUID = 1L;
    
    private String title;
    
    private String color;
    
    private String averageLabel;

    private Long configId;
    
    private String configName;

    /**
     * The helper column names start with an underscore; they are looked up by these constants.
     */
    public static final String TOOLTIP_COLUMN = "_TOOLTIP";

	public static final String LABEL_COLUMN = "_LABEL";

	public static final String BUILDS_TOTAL_COLUMN = "_BUILDSTOTAL";
	
	public static final String BUILD_INFO_COLUMN = "_BUILD_INFO";
	
	public static final String DATE_RANGE_INFO_COLUMN = "_DATE_RANGE";
	
	public static final String HAS_STATS = "_HAS_STATS";
	
	public static final String MAX_VALUE = "_MAX_VALUE";
	
	public static final String MIN_VALUE = "_MIN_VALUE";
	
	public static final String TOTAL_VALUE = "_TOTAL_VALUE";
	
	/**
	 * Uses the upper-cased column name as the average label; a column named "duration" gets
	 * "DURATION".
	 */
	public LineChartMetaData(DataColumn column) {
			this(column, column.getColumnName().toUpperCase());
	}
	
	public LineChartMetaData(DataColumn column, String averageLabel) {
        // The metric column is added first, before the nine helper columns.
        addColumn(column);
        addColumn(new DataColumn(TOOLTIP_COLUMN, DataTypeFactory.STRING));
		addColumn(new DataColumn(LABEL_COLUMN, DataTypeFactory.STRING));
		addColumn(new DataColumn(BUILDS_TOTAL_COLUMN, DataTypeFactory.INTEGER));
		addColumn(new DataColumn(BUILD_INFO_COLUMN, DataTypeFactory.STRING));
		addColumn(new DataColumn(DATE_RANGE_INFO_COLUMN, DataTypeFactory.STRING));
		addColumn(new DataColumn(HAS_STATS, DataTypeFactory.BOOLEAN));
		addColumn(new DataColumn(MAX_VALUE, DataTypeFactory.DOUBLE));
		addColumn(new DataColumn(MIN_VALUE, DataTypeFactory.DOUBLE));
		addColumn(new DataColumn(TOTAL_VALUE, DataTypeFactory.DOUBLE));
		// The title is always the upper-cased column name, even when a different average label is
		// passed; colour, configId and configName stay null until set.
		title = column.getColumnName().toUpperCase();
        this.averageLabel = averageLabel;
	}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
	 * @return the average label
	 */
	public String getAverageLabel() {
		return averageLabel;
	}

    /**
	 * @param averageLabel the average label to set
	 */
	public void setAverageLabel(String averageLabel) {
		this.averageLabel = averageLabel;
	}

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }
    
}
