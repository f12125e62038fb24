/*
 * Matches grid nodes by operating system. Each node's os.name attribute is lowercased, mapped
 * through OsType.fromOsName and compared by identity with the configured type. Equality and hash
 * code depend only on that type, so matchers for the same OS are interchangeable in hashed
 * collections.
 */
package com.welremex.quickbuild.plugin.alert.engine.util;

import com.google.common.base.Objects;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.util.OsType;

import java.util.Locale;

public class OsTypeMatcher implements NodeMatcher {
	private static final long serialVersionUID = 1L;
	
	final OsType osType;
	
	public OsTypeMatcher(OsType osType) {
		this.osType = osType;
	}

	@Override
	public boolean matches(GridNode node) {
		// A missing attribute falls back to an empty string, and Locale.US keeps the lowercasing
		// independent of the default locale.
		OsType cur = OsType.fromOsName(
				node.getAttribute("os.name", "").toLowerCase(Locale.US));
		return cur == osType;
	}
	
	@Override
	public boolean equals(Object other) {
		// equals delegates to equlas, which holds the actual comparison.
		return equlas(other);
	}
	
	public boolean equlas(Object other) {
		if (this == other)
			return true;
		
		if (!(other instanceof OsTypeMatcher))
			return false;
		
		OsTypeMatcher rhs = (OsTypeMatcher)other;
		return Objects.equal(osType, rhs.osType);
	}
	
	public OsType getOsType() {
		return osType;
	}
	
	@Override
	public int hashCode() {
        return Objects.hashCode(osType);
	}
	
	@Override
	public String toString() {
		return "Os type = " + osType.getDisplayName();
	}
	
	@Override
	public String getName() {
		return "OSTYPE";
	}

	@Override
	public String toHtml() {
		return toString();
	}

	@Override
	public boolean isValid() {
		// A matcher built with a null type is reported invalid.
		return osType != null;
	}
}
