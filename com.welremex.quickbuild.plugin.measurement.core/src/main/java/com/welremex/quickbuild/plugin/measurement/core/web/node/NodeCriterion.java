/*
 * Holds one node condition as an attribute, an operator and a text value, and converts between
 * that form and the alert engine's NodeMatcher objects. fromNodeMatcher picks the attribute and
 * operator from the matcher's concrete type and copies its value. toNodeMatcher goes the other
 * way: it switches on the attribute and, for names and cloud profiles, on whether the operator is
 * EQUALS. A recognised matcher with a non-empty value therefore converts back into a matcher of
 * the same type.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.HasAttributeMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.HasResourceMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NameContainsMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.alert.engine.util.OsTypeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CloudProfileNameContainsMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CloudProfileNameEqualsMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.IpMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.NodeNameEquals;
import com.welremex.quickbuild.util.OsType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * One node condition: an attribute, an operator and a value, convertible to and from a
 * NodeMatcher.
 */
public class NodeCriterion implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each attribute lists the operators the editor offers for it. IP accepts every
	 * MatcherOperator, and CLOUD_PROFILE only EQUALS.
	 */
	enum Attribute { 
		NAME("Node Name") {

			@Override
			List<MatcherOperator> getSupportedOperations() {
				return ImmutableList.of(MatcherOperator.EQUALS, MatcherOperator.CONTAINS);
			}
			
		}, 
		OSTYPE("Os Type") {

			@Override
			List<MatcherOperator> getSupportedOperations() {
				return Collections.singletonList(MatcherOperator.EQUALS);
			}
			
		}, 
		RESOURCE("Resource") {

			@Override
			List<MatcherOperator> getSupportedOperations() {
				return Collections.singletonList(MatcherOperator.EQUALS);
			}
			
		}, 
		ATTRIBUTE_NAME("Attribute Name") {

			@Override
			List<MatcherOperator> getSupportedOperations() {
				return ImmutableList.of(MatcherOperator.EQUALS);
			}
			
		}, 
		IP("IP Address") {

			@Override
			List<MatcherOperator> getSupportedOperations() {
				// copyOf over values() takes every constant in declaration order, so an operator
				// added to MatcherOperator is offered for IP with no change here.
				return ImmutableList.copyOf(MatcherOperator.values());
			}
			
		}, 
		
		CLOUD_PROFILE("Cloud Profile") {

			@Override
			List<MatcherOperator> getSupportedOperations() {
				return ImmutableList.of(MatcherOperator.EQUALS);
			}
			
		};
		
		/**
		 * Label returned by getDisplayName. The constant's name() stays separate from it.
		 */
		final String displayName;
		
		Attribute(String displayName) {
			this.displayName = displayName;
		}
		
		abstract List<MatcherOperator> getSupportedOperations();
		
		public String getDisplayName() {
			return displayName;
		}
	};

	
	/**
	 * Null until it is set. toNodeMatcher needs it to be non-null whenever the value is non-empty.
	 */
	private Attribute attribute;
	
	/**
	 * Defaults to EQUALS, so a criterion from the no-arg constructor, including fromNodeMatcher's
	 * unrecognised case, converts with equals semantics.
	 */
	private MatcherOperator op = MatcherOperator.EQUALS;
	
	private String value;
	
	public NodeCriterion() {
	}
	
	/**
	 * The operator is not checked against attribute.getSupportedOperations(). toNodeMatcher
	 * ignores it for OSTYPE, RESOURCE and ATTRIBUTE_NAME.
	 */
	public NodeCriterion(Attribute attribute, MatcherOperator op, String value) {
		this.attribute = attribute;
		this.op = op;
		this.value = value;
	}

	
	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public MatcherOperator getOp() {
		return op;
	}

	public void setOp(MatcherOperator op) {
		this.op = op;
	}


	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}


	/**
	 * Unrecognised matcher types give a criterion with a null attribute, EQUALS and a null value.
	 * The OS type is stored by its enum name so toNodeMatcher can read it back with valueOf.
	 */
	public static NodeCriterion fromNodeMatcher(NodeMatcher matcher) {
		NodeCriterion criterion = new NodeCriterion();
		// Each branch tests a concrete type, and the first branch that matches decides the
		// attribute.
		if (matcher instanceof NodeNameEquals) {
			criterion.setAttribute(Attribute.NAME);
			criterion.setOp(MatcherOperator.EQUALS);
			criterion.setValue(((NodeNameEquals) matcher).getNodeName());
		} else if (matcher instanceof NameContainsMatcher) {
			criterion.setAttribute(Attribute.NAME);
			criterion.setOp(MatcherOperator.CONTAINS);
			criterion.setValue(((NameContainsMatcher) matcher).getPattern());
		} else if (matcher instanceof OsTypeMatcher){
			criterion.setAttribute(Attribute.OSTYPE);
			criterion.setOp(MatcherOperator.EQUALS);
			criterion.setValue(((OsTypeMatcher) matcher).getOsType().name());
		} else if (matcher instanceof HasResourceMatcher){
			criterion.setAttribute(Attribute.RESOURCE);
			criterion.setOp(MatcherOperator.EQUALS);
			criterion.setValue(((HasResourceMatcher) matcher).getResource());
		} else if (matcher instanceof HasAttributeMatcher){
			criterion.setAttribute(Attribute.ATTRIBUTE_NAME);
			criterion.setOp(MatcherOperator.EQUALS);
			criterion.setValue(((HasAttributeMatcher) matcher).getAttribute());
		} else if (matcher instanceof CloudProfileNameEqualsMatcher){
			criterion.setAttribute(Attribute.CLOUD_PROFILE);
			criterion.setOp(MatcherOperator.EQUALS);
			criterion.setValue(((CloudProfileNameEqualsMatcher) matcher).getProfileName());
		} else if (matcher instanceof CloudProfileNameContainsMatcher){
			criterion.setAttribute(Attribute.CLOUD_PROFILE);
			criterion.setOp(MatcherOperator.CONTAINS);
			criterion.setValue(((CloudProfileNameContainsMatcher) matcher).getPattern());
		} else if (matcher instanceof IpMatcher){
			criterion.setAttribute(Attribute.IP);
			// IP is the only case where the operator is read from the matcher instead of being
			// fixed by its type.
			criterion.setOp(((IpMatcher) matcher).getOp());
			criterion.setValue(((IpMatcher) matcher).getPattern());
		}
		return criterion;
	}
	
	/**
	 * Returns null when the value is null or empty, and NodeCriteria skips null results. A
	 * non-empty value with a null attribute makes the switch throw NullPointerException.
	 */
	public NodeMatcher toNodeMatcher() {
		if (Strings.isNullOrEmpty(value)) {
			return null;
		}
		
		switch (attribute) {
		case NAME:
			// Any operator other than EQUALS builds a contains matcher.
			if (op == MatcherOperator.EQUALS) {
				return new NodeNameEquals(value);
			} else {
				return new NameContainsMatcher(value);
			}
		case OSTYPE:
			// Throws IllegalArgumentException unless the value is exactly an OsType constant name.
			// The editor offers only those names.
			return new OsTypeMatcher(OsType.valueOf(value));
		// The operator plays no part here or for ATTRIBUTE_NAME. The value alone builds the
		// matcher.
		case RESOURCE:
			return new HasResourceMatcher(value);
		case ATTRIBUTE_NAME:
			return new HasAttributeMatcher(value);
		case CLOUD_PROFILE:
			// This follows the same EQUALS-or-otherwise rule as NAME. For example, CONTAINS with
			// the value "build" gives CloudProfileNameContainsMatcher("build").
			if (op == MatcherOperator.EQUALS) {
				return new CloudProfileNameEqualsMatcher(value);
			} else {
				return new CloudProfileNameContainsMatcher(value);
			}
		case IP: 
			// Both the value and the operator are passed through unchanged, and IpMatcher
			// interprets the pattern.
			return new IpMatcher(value, op);
		// Each of the six current constants has its own case, so this branch runs only if a
		// constant is added to Attribute without a matching case.
		default:
			throw new IllegalArgumentException("Unknown attribute " + attribute);
		}
	}
	
}
