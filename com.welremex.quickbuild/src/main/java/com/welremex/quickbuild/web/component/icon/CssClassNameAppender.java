/*
 * Appends CSS class names to a component's class attribute; strings, lists and providers are
 * turned into a fixed model through CssClassNames.join or the provider's result.
 */
package com.welremex.quickbuild.web.component.icon;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.string.Strings;

public class CssClassNameAppender extends AttributeAppender {
	private static final long serialVersionUID = 1L;
	
	protected static final String ATTRIBUTE_NAME = "class";

	public CssClassNameAppender(IModel<String> appendModel) {
		super(ATTRIBUTE_NAME, appendModel, " ");
	}

	public CssClassNameAppender(String... appendValue) {
		this(Lists.newArrayList(appendValue));
	}

	public CssClassNameAppender(List<String> appendValue) {
		this(Model.of(CssClassNames.join(appendValue)));
	}

	public CssClassNameAppender(ICssClassNameProvider cssClassNameProvider) {
		// The provider is read once here, so later changes to its result are not seen.
		this(Model.of(cssClassNameProvider.cssClassName()));
	}

	@Override
	protected String newValue(String currentValue, String appendValue)
	{
		// If either side is empty the other is returned unchanged; only when both hold text are
		// they merged through CssClassNames.
		if (Strings.isEmpty(currentValue)) {
			return appendValue != null ? appendValue : null;
		} else if (Strings.isEmpty(appendValue)) {
			return currentValue;
		} else {
			return CssClassNames.parse(currentValue)
					.addRaw(appendValue)
					.asString();
		}
	}
}
