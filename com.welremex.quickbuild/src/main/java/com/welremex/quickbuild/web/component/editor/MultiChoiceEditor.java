/*
 * Edits a collection-of-strings property with a Wicket Palette and stores the selection as the
 * property's string value. Choices come from the getter's Choices annotation or, failing that,
 * from a static method named by ChoiceProvider. The value model converts the stored string into a
 * collection, drops entries that are no longer among the choices, and writes the pruned values
 * back to the property joined by newlines. Users can reorder selections only when the getter
 * returns a List. Choices are loaded during initialization so trackPropertyUsage records every
 * property the choice source reads.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.JavascriptText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.Validate;
import org.apache.wicket.extensions.markup.html.form.palette.Palette;
import org.apache.wicket.extensions.markup.html.form.palette.component.Recorder;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Multi choice editor contains a palette for the user to select multiple 
 * options from a list of choices.
 */
@SuppressWarnings("serial")
public class MultiChoiceEditor extends TypeEditor {
	
	/**
	 * Kept as a field because the value model checks stored values against its choices.
	 */
	private Palette palette;
	
	public MultiChoiceEditor(String id, final Class beanClass, final EditContext.EditableProperty property) {
		super(id, beanClass, property);
		
		IModel valueModel = new IModel() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Object getObject() {
				Collection collectionValue = (Collection) getTypeConverter().toObject(
						getGetter().getReturnType(), getStringValueModel().getObject());
				
				for (Iterator it = collectionValue.iterator(); it.hasNext();) {
					Object choiceValue = it.next();
					// Drops stale values. Stored "a\nx" with choices a and b reads back as [a],
					// and the property becomes "a".
					if (!palette.getChoices().contains(choiceValue))
						it.remove();
				}
				
				property.setValue(StringUtils.join(collectionValue, "\n"));		
				// Non-list collections such as sets are copied and sorted, so the palette shows
				// them in a stable order.
				if (!(collectionValue instanceof List)) {
					List list = new ArrayList(collectionValue);
					Collections.sort(list);
					collectionValue = list;
				}
				
				return collectionValue;
			}

			@Override
			public void setObject(Object object) {
				getStringValueModel().setObject(getTypeConverter().toString(object));
			}

			@Override
			public void detach() {
			}
			
		};
		
		IChoiceRenderer choiceRenderer = new IChoiceRenderer() {

			@Override
			public Object getDisplayValue(Object object) {
				return object;
			}

			@Override
			public String getIdValue(Object object, int index) {
				// The id is the hex form of the string's bytes, so it holds only the digits 0-9
				// and a-f whatever the choice text contains.
				return new String(Hex.encodeHex(((String)object).getBytes()));
			}
			
		};
		
		final boolean allowOrder;
		if (List.class.isAssignableFrom(getGetter().getReturnType()))
			allowOrder = true;
		else
			allowOrder = false;
		
		final IModel<Collection<String>> choicesModel = new LoadableDetachableModel<Collection<String>>() {

			@Override
			protected Collection<String> load() {
				return trackPropertyUsage(new PropertyUsageCallback<Collection<String>>() {

					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public Collection<String> execute() {
						List choices = new ArrayList();
						if (getGetter().getAnnotation(Choices.class) != null) {
							choices.addAll(Arrays.asList(getGetter().getAnnotation(Choices.class).value()));
						} else {
							ChoiceProvider choiceProvider = getGetter().getAnnotation(ChoiceProvider.class);
							// One of the two annotations must be present, otherwise Validate
							// throws.
							Validate.notNull(choiceProvider);
							choices.addAll((Collection) ClassUtils.invokeStaticMethod(getBeanClass(), choiceProvider.value()));
						}
						return choices;
					}
					
				});
			}
			
		};
		
		palette = new Palette("palette", valueModel, choicesModel, 
				choiceRenderer, 10, allowOrder) {
			
			@Override
			protected void onInitialize() {
				super.onInitialize();
				
				/*
				 * If choices are not loaded in the palette, wicket will load the choices when 
				 * the palette is being rendered, which is too late for us to track the property
				 * dependencies. So we load it manually here to make sure property dependencies
				 * are tracked correctly. 
				 */
				choicesModel.getObject();
			}
			
			@Override
			protected Recorder newRecorderComponent() {
				Recorder recorder = super.newRecorderComponent();
				// The recorder holds the selected ids, so listening to its onchange reports each
				// palette change as a property change.
				recorder.add(new PropertyChangeBehavior("onchange"));
				return recorder;
			}
			
		};
		palette.setOutputMarkupId(true);
		
		add(palette);
		
		add(new JavascriptText("shrink", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Builds a shrinkColumn call on the palette's markup id, which stays fixed because
				// output markup id is enabled above.
				return "shrinkColumn(\"" + palette.getMarkupId() + "\")";
			}
			
		}));
	}

}
