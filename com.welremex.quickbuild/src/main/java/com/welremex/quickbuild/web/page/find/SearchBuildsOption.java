/*
 * Holds search fields that are edited through their @Editable getters and turns them into
 * Hibernate criteria in getCriterions. Each field that is set adds one restriction, and the
 * multi-valued ones (versions, users, master nodes) each add a single OR group. The configuration
 * path is resolved only when criteria are built, so that call throws when the path names no
 * configuration. A null or empty field adds nothing.
 */
package com.welremex.quickbuild.web.page.find;

import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.web.page.util.NodeSelectionBean;
import com.welremex.quickbuild.web.page.util.UserSelectionBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Criteria of the build search, used by the search builds page and the REST build query.
 */
public class SearchBuildsOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String configurationPath;
	
	/**
	 * Defaults to true, so descendants are searched unless this is turned off; it has no effect
	 * without a configuration path.
	 */
	private boolean recursive = true;
	
	private String versions;
	
	private Build.Status status;
	
	private Date fromDate;
	
	private Date toDate;
	
	/**
	 * Only the id is kept and matched against the promotedFrom.id property.
	 */
	private Long promotedFromId;
	
	private List<UserSelectionBean> userSelections = new ArrayList<>();
	
	private List<NodeSelectionBean> masterNodeSelections = new ArrayList<>();

	@Editable(order=100, name="Configuration", description="Optionally specify configuration to search builds in. "
			+ "Leave empty to search builds of all configurations.")
	@ConfigurationPath
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	/**
	 * A null configuration clears the path, meaning builds of all configurations.
	 */
	public void setConfiguration(Configuration configuration) {
		configurationPath = configuration != null?configuration.getPathName():null;
	}
	
	@Editable(order=150, name="Search Child Configurations", description="Whether or not to also search builds of "
			+ "descendant configurations of the specified configuration.")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	@Editable(order=200, description="Specify a string to match the build version. The version can be prefixed or suffixed "
			+ "with character '*' to support partial match. Multiple versions can be specified with one version per line")
	@Multiline
	public String getVersions() {
		return versions;
	}

	public void setVersions(String versions) {
		this.versions = versions;
	}

	@Editable(order=250, description="Optionally specify status of the builds.")
	public Build.Status getStatus() {
		return status;
	}

	public void setStatus(Build.Status status) {
		this.status = status;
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
		this.userSelections = userSelections;
	}

	@Editable(order=600, name="Master Nodes", description="Optionally specify the nodes running master step of the build")
	public List<NodeSelectionBean> getMasterNodeSelections() {
		return masterNodeSelections;
	}

	public void setMasterNodeSelections(List<NodeSelectionBean> masterNodeSelections) {
		this.masterNodeSelections = masterNodeSelections;
	}

	/**
	 * Only builds promoted from this build are found. Set by the REST query, not edited in the page.
	 */
	public void setPromotedFrom(Build promotedFrom) {
		promotedFromId = promotedFrom != null?promotedFrom.getId():null;
	}

	/**
	 * Fields are read, and the path is resolved, at call time, so the same option can give
	 * different criteria after the configuration tree changes.
	 */
	public Criterion[] getCriterions() {
		List<Criterion> criterions = new ArrayList<>();
		if (StringUtils.isNotBlank(configurationPath)) {
			// The path is trimmed for the lookup, while the error message shows it untrimmed.
			Configuration configuration = ConfigurationManager.instance.get(configurationPath.trim());
			if (configuration == null)
				throw new RuntimeException("Unable to find configuration '" + configurationPath + "'.");
			if (recursive) {
				// The configuration itself is added first, so the IN list covers it together with
				// all its descendants.
				List<Configuration> configurations = new ArrayList<>();
				configurations.add(configuration);
				configurations.addAll(configuration.getDescendents());
				criterions.add(Restrictions.in("configuration", configurations));
			} else {
				criterions.add(Restrictions.eq("configuration", configuration));
			}
		}
		// Any status other than SUCCESSFUL is matched exactly, so searching for RECOMMENDED does
		// not return plain successful builds.
		if (status != null) {
			// Recommended builds are successful builds as well.
			if (status != Build.Status.SUCCESSFUL) {
				criterions.add(Restrictions.eq("status", status));
			} else {
				criterions.add(Restrictions.or(Restrictions.eq("status", Build.Status.SUCCESSFUL), 
						Restrictions.eq("status", Build.Status.RECOMMENDED)));
			}
		}
		if (versions != null) {
			List<Criterion> versionCriterions = new ArrayList<>();
			// Each CR or LF counts as a separator and empty pieces are dropped, so Windows line
			// ends and blank lines add nothing. Pieces are not trimmed, and a '*' anywhere turns
			// into a LIKE wildcard, so "1.0.*" becomes version LIKE "1.0.%".
			for (String version: StringUtils.split(versions, "\r\n")) { 
				if (version.indexOf('*') != -1)
					versionCriterions.add(Restrictions.like("version", version.replace('*', '%')));
				else
					versionCriterions.add(Restrictions.eq("version", version));
			}
			// A value made only of line breaks gives no pieces, so no empty OR is added.
			if (!versionCriterions.isEmpty())
				criterions.add(Restrictions.or(versionCriterions.toArray(new Criterion[0])));				
		}
		// Each selected user adds an equality on requester; a build triggered by any of them
		// matches.
		if (userSelections != null && !userSelections.isEmpty()) {
			List<Criterion> userCriterions = new ArrayList<>();
			for (UserSelectionBean userSelection: userSelections) 
				userCriterions.add(Restrictions.eq("requester", userSelection.getUser()));
			criterions.add(Restrictions.or(userCriterions.toArray(new Criterion[0])));			
		}
		// The from date is inclusive. For the to date, a midnight value such as 2009-01-31 00:00
		// becomes beginDate < 2009-02-01 00:00, while 2009-01-31 10:30 gives beginDate <=
		// 2009-01-31 10:30.
		if (fromDate != null) 
			criterions.add(Restrictions.ge("beginDate", fromDate));
		// A to-date without time of day covers that whole day.
		if (toDate != null && toDate.equals(DateUtils.truncate(toDate, Calendar.DATE))) 
			criterions.add(Restrictions.lt("beginDate", DateUtils.addDays(toDate, 1)));
		else if (toDate != null)
			criterions.add(Restrictions.le("beginDate", toDate));
		// Each selected node's value is matched against masterNodeAddress, combined with OR like
		// the users.
		if (masterNodeSelections != null && !masterNodeSelections.isEmpty()) {
			List<Criterion> masterNodeCriterions = new ArrayList<>();
			for (NodeSelectionBean masterNodeSelection: masterNodeSelections) 
				masterNodeCriterions.add(Restrictions.eq("masterNodeAddress", masterNodeSelection.getNode()));
			criterions.add(Restrictions.or(masterNodeCriterions.toArray(new Criterion[0])));			
		}
		if (promotedFromId != null)
			criterions.add(Restrictions.eq("promotedFrom.id", promotedFromId));
		return criterions.toArray(new Criterion[criterions.size()]);
	}
	
}
