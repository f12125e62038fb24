package com.welremex.quickbuild.plugin.report.engine.generator.reader;

/**
 * Constants defined for readers.
 */
public interface ReaderConstants {

    /**
     * Gets the input resource.
     *
     * Type : Resource
     */
	final static String INPUT_RESOURCE = "reader.constants.input.resource";
	
	/**
	 * Context key for a passthrough report, named in the same style as INPUT_RESOURCE.
	 */
	final static String PASSTHROUGH_REPORT = "reader.constants.input.passthrough.report";
}
