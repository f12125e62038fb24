/*
 * Lists the kinds of criterion that the editor's type dropdown offers, each constant acting as a
 * factory for a new criterion of its kind and carrying a label for display.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

public enum CriterionType {

	NODE_NAME("Node Name") {
		@Override
		public NodeCriterion newCriterion() {
			return new NodeNameCriterion();
		}
	}, OSTYPE("OS Type") {

		@Override
		public NodeCriterion newCriterion() {
			return new OsTypeCriterion();
		}
	}, RESOURCE("Resource") {
		@Override
		public NodeCriterion newCriterion() {
			return new ResourceCriterion();
		}
	}, ATTRIBUTE_NAME("Attribute Name") {
		@Override
		public NodeCriterion newCriterion() {
			return new AttributeNameCriterion();
		}
	}, ATTRIBUTE_VALUE("Attribute Value") {

		@Override
		public NodeCriterion newCriterion() {
			return new AttributeValueCriterion();
		}
	}, IP("IP Address") {

		@Override
		public NodeCriterion newCriterion() {
			return new IpAddressCriterion();
		}
	}, CLOUD_PROFILE("Cloud Profile") {

		@Override
		public NodeCriterion newCriterion() {
			return new CloudProfileCriterion();
		}
	};
	
	/**
	 * Shown to users through toString; the editor uses name() as the dropdown id instead, so
	 * labels can change without breaking selection.
	 */
	final String displayName;
	
	/**
	 * Each call returns a fresh instance, which the editor swaps into its model whenever the type
	 * changes.
	 */
	public abstract NodeCriterion newCriterion();
	
	private CriterionType(String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
}
