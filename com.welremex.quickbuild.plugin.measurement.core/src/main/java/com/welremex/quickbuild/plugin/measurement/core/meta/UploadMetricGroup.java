/*
 * Upload servlet metric group that passes ServletType.UPLOAD to its superclass, names itself
 * "Upload Visits" and reports ordinal 440.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

public class UploadMetricGroup extends AbstractServletMetaSet {

	private static final long serialVersionUID = 1L;
	
	public static final UploadMetricGroup instance = new UploadMetricGroup();
	
	public UploadMetricGroup() {
		super(ServletType.UPLOAD);
	}
	
	@Override
	public String getName() {
		return "Upload Visits";
	}
	
	@Override
	public int ordinal() {
		return 440;
	}

}
