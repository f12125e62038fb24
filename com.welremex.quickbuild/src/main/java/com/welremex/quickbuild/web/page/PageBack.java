/*
 * A serializable callback whose go() performs a "back" navigation.
 */
package com.welremex.quickbuild.web.page;

import java.io.Serializable;

public interface PageBack extends Serializable{
	void go();
}
