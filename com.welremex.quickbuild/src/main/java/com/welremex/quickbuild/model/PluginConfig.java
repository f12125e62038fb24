/*
 * Persists one row per plugin id, with an enabled flag and that plugin's settings as a versioned
 * document. Equality and hash code use the plugin id alone.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.migration.VersionedDocument;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PluginConfig extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Unique, so each plugin has at most one row. Emptiness is checked by the NotEmpty constraint
	 * on the getter, not by the column.
	 */
	@Column(unique = true)
	private String pluginId;
	
	private boolean enabled;
	
	/**
	 * The settings document is serialized into a large-object column of up to 65535 in length.
	 */
	@Column(length=65535)
	@Lob
	private VersionedDocument settingDOM;
	
	@NotEmpty
	@ScriptApi
	public String getPluginId() {
		return pluginId;
	}

	/**
	 * The parameter is named name, but it sets the plugin id.
	 */
	public void setPluginId(String name) {
		this.pluginId = name;
	}

	@ScriptApi
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public VersionedDocument getSettingDOM() {
		return settingDOM;
	}

	public void setSettingDOM(VersionedDocument settingDOM) {
		this.settingDOM = settingDOM;
	}
	
	@Override
	public boolean equals(Object other) {
	    // Compares plugin ids only, so two instances for the same plugin are equal even if their
	    // enabled flag or settings differ.
	    if (!(other instanceof PluginConfig))
	        return false;
	    if (this == other)
	        return true;
	    PluginConfig otherPluginConfiguration = (PluginConfig) other;
	    return new EqualsBuilder()
	        .append(getPluginId(), otherPluginConfiguration.getPluginId())
	        .isEquals();
	}
	
	@Override
	public int hashCode() {
	    return new HashCodeBuilder(17, 37)
	        .append(getPluginId())
	        .toHashCode();
	}

}
