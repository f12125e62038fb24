/*
 * Decides whether a grid node's IP address falls inside one configured CIDR subnet, whose string
 * is the only state. Both matches and isValid parse that string with SubnetUtils on their own;
 * isValid reports whether the parse succeeds, which matches relies on since it does not catch the
 * parse error.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Strings;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import org.apache.commons.net.util.SubnetUtils;

@Editable(name="All nodes in the specified subnet", order=500)
public class NodeInSubnetMatcher implements NodeMatcher {
	private static final long serialVersionUID = 1L;

	private String subnet;
	
	@Override
	public String getName() {
		return "Node in Subnet";
	}

	@Override
	public String toHtml() {
		// Prints the raw field, so an unset subnet renders as "in subnet null".
		return "in subnet " + subnet;
	}
	
	@Editable(name="Subnet in CIDR format", order=100, 
			description="Specify the subnet in CIDR format, for example: 192.168.10.0/16")
	public String getSubnet() {
		return subnet;
	}
	
	public void setSubnet(String subnet) {
		this.subnet = subnet;
	}

	@Override
	public boolean matches(GridNode node) {
		// The CIDR string is parsed on every call. A malformed value makes SubnetUtils throw
		// IllegalArgumentException.
		SubnetUtils utils = new SubnetUtils(subnet);
		utils.setInclusiveHostCount(true);
		return utils.getInfo().isInRange(node.getIp());
	}
	
	public static void main(String[] args) {
		SubnetUtils utils = new SubnetUtils("192.168.0.0/16");
		System.out.println("lower address: " + utils.getInfo().getLowAddress());
		System.out.println("higher address: " + utils.getInfo().getHighAddress());
		
		System.out.println("192.168.255.254 is in range? :" + utils.getInfo().isInRange("192.168.255.254"));
	}

	@Override
	public boolean isValid() {
		// Null or empty is rejected before SubnetUtils parses it.
		if (Strings.isNullOrEmpty(subnet))
			return false;
		try {
			new SubnetUtils(subnet);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
