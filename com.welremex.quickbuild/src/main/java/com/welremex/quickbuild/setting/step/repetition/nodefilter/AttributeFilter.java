/*
 * Shared base for filters that test one named node attribute. It holds the attribute name, and
 * subclasses read it through getAttribute when matching. The editor offers the attribute names
 * known to the grid as choices.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.Grid;

import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

public abstract class AttributeFilter implements NodeFilter {

	private static final long serialVersionUID = 1L;

	private String attribute;

	@Editable(order=10, description="Specify name of a node attribute. Node attributes can be defined "
			+ "by selecting a particular node at grid tab. Both system and user attribute can be used "
			+ "as node attribute here.")
	@ChoiceProvider("getAvailableAttributes")
	@NotEmpty
	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableAttributes() {
		return Quickbuild.getInstance(Grid.class).getAttributeNames();
	}

}
