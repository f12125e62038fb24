/*
 * Serializable holder wrapping one notify condition, so the AND and OR conditions can keep a list
 * of editable, non-null nested conditions.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class NotifyConditionCriteria implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private NotifyCondition criteria;

	@Editable
	@NotNull
	public NotifyCondition getCriteria() {
		return criteria;
	}

	public void setCriteria(NotifyCondition criteria) {
		this.criteria = criteria;
	}
	
}
