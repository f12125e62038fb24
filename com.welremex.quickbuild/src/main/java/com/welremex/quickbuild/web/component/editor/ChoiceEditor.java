/*
 * Builds a drop-down for a string property. Its choices come from the getter's @Choices values or
 * from a static method on the bean class named by @ChoiceProvider. The choices sit in a
 * LoadableDetachableModel, so they are loaded again after each detach. They are loaded inside
 * trackPropertyUsage, and selection changes are reported through PropertyChangeBehavior. A
 * required marker is shown when the property is required.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Editor of a single string property with @Choices or @ChoiceProvider: a drop-down of the choices.
 */
@SuppressWarnings("serial")
public class ChoiceEditor extends TypeEditor {

	public ChoiceEditor(String id, Class<?> beanClass, EditableProperty property) {
		super(id, beanClass, property);
		
		final IModel<List<String>> choicesModel = new LoadableDetachableModel<List<String>>() {

			@Override
			protected List<String> load() {
				return trackPropertyUsage(new PropertyUsageCallback<List<String>>() {

					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public List<String> execute() {
						List choices = new ArrayList();
						// @Choices wins when both annotations are present. Otherwise
						// @ChoiceProvider must exist, or Validate.notNull throws
						// IllegalArgumentException.
						if (getGetter().getAnnotation(Choices.class) != null) {
							choices.addAll(Arrays.asList(getGetter().getAnnotation(Choices.class).value()));
						} else {
							ChoiceProvider choiceProvider = getGetter().getAnnotation(ChoiceProvider.class);
							Validate.notNull(choiceProvider);
							// The provider method is called statically on the bean class, and its
							// result is added to the list as a raw collection.
							choices.addAll((Collection) ClassUtils.invokeStaticMethod(getBeanClass(), choiceProvider.value()));
						}
						return choices;
					}
					
				});
			}
			
		};
		
		// The id and the display value are both the string itself, so the submitted value is the
		// choice text and not its index.
		IChoiceRenderer<String> renderer = new IChoiceRenderer<String>() {

			@Override
			public Object getDisplayValue(String object) {
				return object;
			}

			@Override
			public String getIdValue(String object, int index) {
				return object;
			}
			
		};
		
		DropDownChoice<String> input = new DropDownChoice<String>("input", getStringValueModel(), choicesModel, renderer) {

			@Override
			protected void onInitialize() {
				super.onInitialize();
				// Loaded here so that the properties the choices depend on are tracked before rendering.
				choicesModel.getObject();
			}
			
		};
		// A blank option is offered only when the property is optional.
		input.setNullValid(!isRequired());
		input.setOutputMarkupId(true);
		input.add(new PropertyChangeBehavior("onchange"));
		add(input);
		
		add(new WebMarkupContainer("required") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(isRequired());
			}
			
		});
	}
	
}
