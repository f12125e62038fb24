package com.welremex.quickbuild.plugin.report.engine.generator;

/**
 * Defines policy of this to write data report upon its completion.
 */
public enum ReportWritingPolicy {
	
	/**
	 * Always override existing data report if existing. If report file not exist, then create a new
	 * one; otherwise there is only one data report file in the report file directory after the report
	 * generation.
	 */
	OVERRIDE,
	
	/**
	 * Always append data rows from this time of generation to existing report if existing. If report
	 * file not exist, then create a new one; otherwise there is only one report file in the report 
	 * file directory after the report generation. 
	 */
	APPEND,
	
	/**
	 * Always roll-over report file if existing. If report file not exist, then create a new one; 
	 * otherwise existing report file is renamed into a new file name, and a new report file with 
	 * original name will be created. 
	 */
	ROLLOVER,
	
	/**
	 * Always append an empty row (to initialize unique column value false and increase row count) and
	 * only load data of unique columns from this time of generation to corresponding data of latest
	 * data report if existing. If report file not exist, then create a new one; otherwise there is 
	 * only one report file in the report file directory after the report generation.
	 */
	MERGE
}
