/*
 * Records one audited action: who performed it (as a user name string, not a User link), when, an
 * optional related configuration, the action text, and the content after and before the change.
 * The string constants are fixed labels for audited areas. Apart from CONFIGURATION, each uses an
 * "Area::Item" form. Only plain accessors are defined, so filling the fields consistently is up to
 * the code that creates the entries.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

@Entity
@ScriptApi
public class Audit extends AbstractEntity {
	
	private static final long serialVersionUID = 1L;
	
	public static final String CONFIGURATION = "Configuration";
		
	public static final String ADMIN_PERMISSION_SETS = "Administration::Permission Set";
	
	public static final String ADMIN_GROUPS = "Administration::Group";
	
	public static final String ADMIN_AUTHORIZATIONS = "Administration::Authorization";
	
	public static final String ADMIN_USERS = "Administration::User";
	
	public static final String ADMIN_SETTINGS = "Administration::System Setting";
	
	public static final String ADMIN_EMAIL = "Administration::Email Setting";
	
	public static final String ALARM_SETTING = "Administration::Alarm Setting";
	
	public static final String ADMIN_DATABASE = "Administration::Database Backup";
	
	public static final String ADMIN_EXPORT = "Administration::Export Configuration";
	
	public static final String ADMIN_IMPORT = "Administration::Import Configuration";
	
	public static final String ADMIN_PLUGINS = "Administration::Plugin";
	
	public static final String ADMIN_LICENSE = "Administration::License";
	
	public static final String GRID_NODES = "Grid::Nodes";
	
	public static final String CLOUD_PROFILES = "Grid::Cloud Profiles";
	
	public static final String GRID_RESOURCE = "Grid::Resources";

	public static final String RUNAS = "Security::Run as";
	
	public static final String GRID_ALERT = "Grid::Alert";
	
	/**
	 * Kept as text, with no foreign key tying it to a user row. It is indexed for lookups by user
	 * name.
	 */
	@Column(nullable=false)
	@Index(name="IDX_AUDIT_USER")
	private String user;
	
	/**
	 * Required and indexed, and mapped through the project's DateType rather than a standard
	 * temporal mapping.
	 */
	@Column(nullable=false)
	@Type(type="com.welremex.quickbuild.persistence.DateType")
	@Index(name="IDX_AUDIT_TIME")
	private Date timestamp;
	
	/**
	 * Optional link with no nullable=false, so entries unrelated to a configuration leave it
	 * empty. When present, it is loaded eagerly by a separate select.
	 */
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn
	@ForeignKey(name="FK_AUDIT_CONF")	
	@Index(name="IFK_AUDIT_CONF")
	private Configuration configuration;
	
	/**
	 * Capped at 4000 characters by the column definition, unlike the content fields, which are
	 * large objects.
	 */
	@Column(nullable=false, length=4000)
	private String action;
	
	/**
	 * content and previousContent are optional large objects of length up to 1048576, which lets
	 * one entry hold the text after and before a change.
	 */
	@Lob
	@Column(nullable=true, length=1048576)	
	private String content;
	
	@Lob
	@Column(nullable=true, length=1048576)	
	private String previousContent;
	
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPreviousContent() {
		return previousContent;
	}

	public void setPreviousContent(String previousContent) {
		this.previousContent = previousContent;
	}
	
}
