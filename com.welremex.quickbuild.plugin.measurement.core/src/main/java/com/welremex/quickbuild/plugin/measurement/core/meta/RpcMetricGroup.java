/*
 * RPC counterpart of the REST group, passing ServletType.RPC to its superclass and reporting
 * ordinal 420.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

public class RpcMetricGroup extends AbstractServletMetaSet {

	private static final long serialVersionUID = 1L;
	
	public static final RpcMetricGroup instance = new RpcMetricGroup();
	
	public RpcMetricGroup() {
		super(ServletType.RPC);
	}
	
	@Override
	public String getName() {
		return "RPC Visits";
	}
	
	@Override
	public int ordinal() {
		return 420;
	}

}
