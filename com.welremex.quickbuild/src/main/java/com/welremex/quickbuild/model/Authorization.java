/*
 * Grants a list of permission strings to one group on one configuration, and a unique constraint
 * allows at most one row per configuration-group pair. Both links are required in the schema and
 * loaded eagerly by separate selects. equals and hashCode are based on the ids of the linked
 * configuration and group, not on the entity's own id. Two instances for the same pair are
 * therefore equal even when their own ids differ.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.util.ArrayList;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;

@Entity 
@Table(uniqueConstraints={@UniqueConstraint(columnNames={"configuration", "group"})})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
@ScriptApi
public class Authorization extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@Index(name="IFK_AUTH_CONFIG")
	@ForeignKey(name="FK_AUTH_CONFIG")
	private Configuration configuration;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_AUTH_GROUP")
	@Index(name="IFK_AUTH_GROUP")
	private Group group;
	
	// The whole list is stored in one large-object column of length 65535. The getter returns this
	// same list, so changing it changes the entity.
	@Lob @Column(length=65535)
	private ArrayList<String> permissions;
	
	@ScriptApi("Get configuration object of the authorization.")
	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	@ScriptApi("Get group object of this authorization.")
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@ScriptApi("Get list of permission strings.")
	public ArrayList<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(ArrayList<String> permissions) {
		this.permissions = permissions;
	}

	@Override
	public boolean equals(Object other) {
		// The type check comes first, so a null argument yields false.
		if (!(other instanceof Authorization))
			return false;
		if (this == other)
			return true;
		
		// The null flags keep a missing configuration apart from a present one whose id is still
		// null, which comparing ids alone would treat as equal.
		Authorization otherAuthorization = (Authorization) other;
		// Like hashCode, a missing configuration or group is tolerated and only matches a missing one.
		return new EqualsBuilder()
			.append(getConfiguration() == null, otherAuthorization.getConfiguration() == null)
			.append(getConfiguration() != null ? getConfiguration().getId() : null,
					otherAuthorization.getConfiguration() != null ? otherAuthorization.getConfiguration().getId() : null)
			.append(getGroup() == null, otherAuthorization.getGroup() == null)
			.append(getGroup() != null ? getGroup().getId() : null,
					otherAuthorization.getGroup() != null ? otherAuthorization.getGroup().getId() : null)
			.isEquals();
	}

	@Override
	public int hashCode() {
		// Starts at 17 and folds each present id in as total * 37 + the id's hash. Null links are
		// skipped, which is still consistent with equals because equal objects have the same links
		// present.
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		if (getConfiguration() != null)
			builder.append(getConfiguration().getId());
		
		if (getGroup() != null)
			builder.append(getGroup().getId());
		
		return builder.toHashCode();
	}

}
