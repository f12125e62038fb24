package com.welremex.quickbuild.plugin.report.engine.generator;

/**
 * Generator stage is used to identify what data is to be processed. If <tt>BUILD</tt> stage, then only build data should be processed; 
 * if <tt>STATISTICS</tt> stage, only statistical data should be processed.
 */
public enum GeneratorStage {
	
	/**
	 * Process build result data.
	 */
	BUILD,
	
	/**
	 * Process build statistical data.
	 */
	STATISTICS

}
