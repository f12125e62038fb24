/*
 * Holds build filter criteria: version patterns, a date range, the users who triggered builds and
 * master nodes. Each getter's @Editable annotation gives the property's order, optional display
 * name and help text, and @ChoiceProvider names getNodeChoices as the source of master node
 * choices.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.web.page.util.NodeSelectionBean;
import com.welremex.quickbuild.web.page.util.UserSelectionBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilterOption implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored as the raw multiline text entered; no splitting or pattern handling happens in this
	 * class.
	 */
	private String versions;
	
	private Date fromDate;
	
	private Date toDate;
	
	/**
	 * Both selection lists start out empty rather than null, so a fresh instance can be read
	 * without null checks.
	 */
	private List<UserSelectionBean> userSelections = new ArrayList<>();
	
	private List<NodeSelectionBean> masterNodeSelections = new ArrayList<>();

	@Editable(order=100, description="Specify a string to match the build version. The version can be prefixed or suffixed "
			+ "with character '*' to support partial match. Multiple versions can be specified with one version per line")
	@Multiline
	public String getVersions() {
		return versions;
	}

	public void setVersions(String versions) {
		this.versions = versions;
	}
	
	@Editable(order=300, description="Format of date is of <em>yyyy-MM-dd</em>. For example, <em>2009-01-31</em>.")
	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	@Editable(order=350, description="Format of date is of <em>yyyy-MM-dd</em>. For example, <em>2009-01-31</em>.")
	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	@Editable(order=500, name="Triggered By", description="Optionally specify users who triggered the build.")
	public List<UserSelectionBean> getUserSelections() {
		return userSelections;
	}

	public void setUserSelections(List<UserSelectionBean> userSelections) {
		// Stores the given list reference as it is, so passing null replaces the empty default
		// with null.
		this.userSelections = userSelections;
	}

	@Editable(order=600, name="Master Nodes", description="Optionally specify the nodes running master step of the build")
	@ChoiceProvider("getNodeChoices")
	public List<NodeSelectionBean> getMasterNodeSelections() {
		return masterNodeSelections;
	}

	public void setMasterNodeSelections(List<NodeSelectionBean> masterNodeSelections) {
		this.masterNodeSelections = masterNodeSelections;
	}

	@SuppressWarnings("unused")
	private static List<String> getNodeChoices() {
		return NodeSelectionBean.getNodeChoices();
	}
}
