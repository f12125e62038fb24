/*
 * Serializable predicate deciding whether a given notification should be sent.
 */
package com.welremex.quickbuild.setting.configuration.notification;

import java.io.Serializable;

public interface NotifyCondition extends Serializable {
	
	boolean satisfied(Notification notification);

}
