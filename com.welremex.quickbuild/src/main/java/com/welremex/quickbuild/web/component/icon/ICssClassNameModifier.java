/*
 * Lets a serializable object create a Wicket attribute modifier for CSS class names.
 */
package com.welremex.quickbuild.web.component.icon;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.IClusterable;

public interface ICssClassNameModifier extends IClusterable {

	AttributeModifier newCssClassNameModifier();
	
}
