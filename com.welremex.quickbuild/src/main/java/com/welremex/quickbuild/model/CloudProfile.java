/*
 * Persistent, cached entity describing how grid nodes are launched from a cloud: its name,
 * description, launch settings, limits and timing, profile attributes and test info. The launch
 * settings are stored as a versioned document in nodeLauncherDOM. The first call to
 * getNodeLauncher turns that document into a NodeLauncher and caches it in a transient field.
 * setNodeLauncher replaces only that cached object and leaves the document untouched, so a changed
 * launcher is persisted only if nodeLauncherDOM is updated as well. Equality and hash code depend
 * on the name alone, which is also the unique column.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.grid.cloud.FailsafeNodeLauncher;
import com.welremex.quickbuild.grid.cloud.NodeLauncher;
import com.welremex.quickbuild.grid.cloud.TestInfo;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.wicket.request.cycle.RequestCycle;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi
public class CloudProfile extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(CloudProfile.class);

	/**
	 * Unique and non-null in the table. equals and hashCode use only this value, so renaming a
	 * profile that sits in a hash-based collection moves it to a different bucket.
	 */
	@Column(unique = true, nullable = false)
	private String name;

	@Column(length = 1024)
	private String description;
	
	/**
	 * Stored form of the launcher. Validation requires it to be non-null, but getNodeLauncher
	 * still tolerates null here and then returns null.
	 */
	@Lob
	@Column(length=65535)
	@NotNull
	private VersionedDocument nodeLauncherDOM;

	/**
	 * Measured in minutes, with a default of 30.
	 */
	private int idleTimeToTerminate = 30;
	
	/**
	 * Cache built from nodeLauncherDOM. It is not persisted, so it is empty again on every newly
	 * loaded instance.
	 */
	@Transient
	private NodeLauncher nodeLauncher;
	
	@Column(length=65535, nullable=false)
	@Lob
	private ArrayList<Property> profileAttributes = new ArrayList<>();
	
	@Column(length=65535)
	@Lob
	private TestInfo testInfo;
	
	private int maxNodesToLaunch;
	
	/**
	 * Measured in seconds, with a default of 60.
	 */
	private int retryPeriod = 60;
	
	/**
	 * Inverse side of the relation, owned by Token's cloudProfile field. This getter has no lazy
	 * empty-list guard, so it can return null on a new instance.
	 */
	@OneToMany(mappedBy = "cloudProfile")
	private Collection<Token> tokens;

	@Editable(order=100) 
	@NotEmpty
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=200)
	@Multiline
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public VersionedDocument getNodeLauncherDOM() {
		return nodeLauncherDOM;
	}

	public void setNodeLauncherDOM(VersionedDocument nodeLauncherDOM) {
		this.nodeLauncherDOM = nodeLauncherDOM;
	}

	@Editable(name="Node Launch Setting", order=300, description="Specify how to launch new node for this cloud profile.")
	@NotNull
	public NodeLauncher getNodeLauncher() {
		// Deserializes the document once and reuses the result. While the document is null the
		// field stays null, so each later call checks again.
		if (nodeLauncher == null && nodeLauncherDOM != null) { 
			try {
				// The migration callback does nothing, so a document migrated during loading is
				// used only in memory and is not written back to nodeLauncherDOM.
				nodeLauncher = (NodeLauncher) nodeLauncherDOM.toBean(new MigrationListener() {
						
					@Override
					public void afterMigration(Object bean) {
					}
					
				});
			} catch (Exception e) {
				// During a Wicket request the error is logged and a FailsafeNodeLauncher is cached
				// in its place, carrying text such as "IOException:message". That lets the page
				// still render, and the real document is not parsed again on this instance.
				// Outside a request the exception is rethrown unchecked.
				if (RequestCycle.get() != null) {
					logger.error("Error constructing node launcher from DOM.", e);
					nodeLauncher = new FailsafeNodeLauncher(e.getClass().getSimpleName() + ":" + e.getMessage());
				} else {
					throw ExceptionUtils.wrapAsUnchecked(e); 
				}
			}
		}
		return nodeLauncher;
	}

	/**
	 * Sets only the transient cache; nodeLauncherDOM keeps its old content.
	 */
	public void setNodeLauncher(NodeLauncher nodeLauncher) {
		this.nodeLauncher = nodeLauncher;
	}

	public Collection<Token> getTokens() {
		return tokens;
	}

	public void setTokens(Collection<Token> tokens) {
		this.tokens = tokens;
	}
	
	@Editable(order=350, description="Specify the retry period in seconds when failed to launch node")
	public int getRetryPeriod() {
		return retryPeriod;
	}

	public void setRetryPeriod(int retryPeriod) {
		this.retryPeriod = retryPeriod;
	}

	@Editable(name="Idle Time to Terminate (min)", order=400, 
			description="Specify the idle time in minutes to terminate nodes launched by this profile to save cost.")
	public int getIdleTimeToTerminate() {
		return idleTimeToTerminate;
	}

	public void setIdleTimeToTerminate(int idleTimeToTerminate) {
		this.idleTimeToTerminate = idleTimeToTerminate;
	}

	@Editable(order=400, 
			description="Optionally specify attributes for this profile. Profile attributes will be used " 
			+ "to override user attributes of launched node.")
	public ArrayList<Property> getProfileAttributes() {
		return profileAttributes;
	}

	@Editable(order=500, description="Max number of nodes to be launched in this profile. " 
			+ "No launch limit will be set if this value is set to 0.")
	public int getMaxNodesToLaunch() {
		return maxNodesToLaunch;
	}

	public void setMaxNodesToLaunch(int maxNodesToLaunch) {
		this.maxNodesToLaunch = maxNodesToLaunch;
	}

	public void setProfileAttributes(ArrayList<Property> profileAttributes) {
		this.profileAttributes = profileAttributes;
	}
	
	public TestInfo getTestInfo() {
		return testInfo;
	}

	public void setTestInfo(TestInfo testInfo) {
		this.testInfo = testInfo;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CloudProfile)) {
			return false;
		}
		CloudProfile otherCloudProfile = (CloudProfile) other;
		// Compares names only. Two unsaved profiles whose names are both null compare equal,
		// because EqualsBuilder treats two nulls as equal.
		return new EqualsBuilder().append(getName(), otherCloudProfile.getName()).isEquals();
	}

	@Override
	public int hashCode() {
		// Built from the same single field as equals, so profiles that are equal always hash
		// alike.
		return new HashCodeBuilder(17, 37).append(getName()).toHashCode();
	}

}
