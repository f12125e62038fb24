package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Objects;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.Grid;

import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Base for matchers keyed on one node attribute name. Subclasses decide how that attribute is
 * tested.
 */
public abstract class AttributeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	private String attribute;

	@Editable(order=10, description="Specify name of a node attribute. Node attributes can be "
			+ "defined by selecting a particular node at grid tab. Both system and user attribute "
			+ "can be used as node attribute here.")
	@ChoiceProvider("getAvailableAttributes")
	@NotEmpty
	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	
	// Looked up by name through @ChoiceProvider
	@SuppressWarnings("unused")
	private static List<String> getAvailableAttributes() {
		// The editor's choices come from the grid's attribute names at the time the list is built.
		return Quickbuild.getInstance(Grid.class).getAttributeNames();
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// Only instances of the same class pass this check, and only the attribute name is compared here.
		// Subclasses with more state compare it in their own equals.
		if (other == null || getClass() != other.getClass())
			return false;
		AttributeMatcher rhs = (AttributeMatcher) other;
		return Objects.equal(attribute, rhs.attribute);	
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(attribute);
	}
	
}
