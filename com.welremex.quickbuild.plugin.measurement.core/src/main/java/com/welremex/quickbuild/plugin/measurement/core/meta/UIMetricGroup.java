/*
 * UI servlet metric group that passes ServletType.UI to its superclass, with a shared instance and
 * ordinal 400.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

public class UIMetricGroup extends AbstractServletMetaSet {

	private static final long serialVersionUID = 1L;
	
	public static final UIMetricGroup instance = new UIMetricGroup();
	
	public UIMetricGroup() {
		super(ServletType.UI);
	}
	
	@Override
	public String getName() {
		return "UI Visits";
	}
	
	@Override
	public int ordinal() {
		return 400;
	}
}
