/*
 * Stores miscellaneous settings objects as serialized blobs, one row per kind, where each row is
 * identified by one of the fixed id constants.
 */
package com.welremex.quickbuild.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Setting extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * These fixed ids, 1 through 7, name the row whose object holds that kind of setting. Changing
	 * a value would point code at a different stored row.
	 */
	public static final Long DATA_VERSION_ID = 1L;

	public static final Long LICENSE_KEY_ID = 2L;

	public static final Long SYSTEM_SETTING_ID = 3L;

	public static final Long EMAIL_SETTING_ID = 4L;
	
	public static final Long SECURITY_SETTING_ID = 5L;

	public static final Long AUTOBACKUP_SETTING_ID = 6L;
	
	public static final Long ALERT_SETTING_ID = 7L;

	/**
	 * Any Serializable value fits, so callers must cast it to the type that matches the row's id.
	 */
	@Lob
	@Column(length=65535)
	private Serializable object;

	public Serializable getObject() {
		return object;
	}

	public void setObject(Serializable object) {
		this.object = object;
	}

}
