/*
 * Matches the grid node whose address equals the configured build agent address. The editor offers
 * the address of every token known to TokenManager, sorted alphabetically.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.entitymanager.TokenManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Specified build agent", order=100)
public class BuildAgentAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	private String address;
	
	@Editable(name="Build Agent")
	@ChoiceProvider("getAvailableBuildAgents")
	@NotEmpty
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableBuildAgents() {
		// One entry per token, so tokens sharing an address produce duplicate entries; the list is
		// only sorted, never deduplicated.
		List<String> nodeAddresses = new ArrayList<String>();
		for (Token token: TokenManager.instance.getAll())
			nodeAddresses.add(token.getAddress());
		Collections.sort(nodeAddresses);
		return nodeAddresses;
	}

	@Override
	public boolean matches(GridNode node) {
		// String equals makes the match exact and case-sensitive, and a null configured address
		// makes equals return false.
		return node.getAddress().equals(getAddress());
	}

}
