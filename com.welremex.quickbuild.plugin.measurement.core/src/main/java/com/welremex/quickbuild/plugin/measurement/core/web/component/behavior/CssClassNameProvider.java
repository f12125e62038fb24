/*
 * Contract for objects that give their CSS class name as text and can create a
 * CssClassNameAppender.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.behavior;

import com.welremex.quickbuild.web.component.icon.CssClassNameAppender;

public interface CssClassNameProvider {

    String cssClassName();

    CssClassNameAppender newCssClassNameAppender();

}
