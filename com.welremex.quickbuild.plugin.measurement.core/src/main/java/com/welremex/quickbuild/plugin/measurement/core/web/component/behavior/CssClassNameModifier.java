/*
 * Wicket behavior that sets a tag's "class" attribute from a string model; every other constructor
 * builds that model's string from varargs, a list or a provider.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.behavior;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class CssClassNameModifier extends AttributeModifier {
    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = " ";

    private static final String ATTRIBUTE_NAME = "class";

    public CssClassNameModifier(IModel<String> appendModel) {
        super(ATTRIBUTE_NAME, appendModel);
    }

    public CssClassNameModifier(String... appendValue) {
        this(Lists.newArrayList(appendValue));
    }

    public CssClassNameModifier(List<String> appendValueList) {
        // Nulls are dropped before joining, so ["btn", null, "large"] becomes "btn large".
        this(Model.of(Joiner.on(SEPARATOR).skipNulls().join(appendValueList)));
    }

    public CssClassNameModifier(CssClassNameProvider cssClassNameProvider) {
        // The provider is read once here, so later changes to its class name are not picked up.
        this(Model.of(cssClassNameProvider.cssClassName()));
    }

}
