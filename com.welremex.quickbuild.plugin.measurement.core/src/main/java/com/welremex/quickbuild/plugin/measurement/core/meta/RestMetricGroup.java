/*
 * REST servlet metric group that passes ServletType.REST to its servlet-based superclass and
 * supplies its display name and ordinal 410.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

public class RestMetricGroup extends AbstractServletMetaSet {

	private static final long serialVersionUID = 1L;
	
	public static final RestMetricGroup instance = new RestMetricGroup();
	
	public RestMetricGroup() {
		super(ServletType.REST);
	}
	
	@Override
	public String getName() {
		return "REST Visits";
	}
	
	@Override
	public int ordinal() {
		return 410;
	}

}
