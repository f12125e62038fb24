/*
 * Supplies a CSS class name string, as read by CssClassNameAppender.
 */
package com.welremex.quickbuild.web.component.icon;

import org.apache.wicket.IClusterable;

public interface ICssClassNameProvider extends IClusterable {

	public String cssClassName();
	
}
