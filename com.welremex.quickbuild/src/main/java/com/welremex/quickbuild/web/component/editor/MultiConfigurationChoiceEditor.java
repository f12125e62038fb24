/*
 * Edits a property that holds several Configuration objects. It uses a Palette that lists all
 * configurations from ConfigurationManager, shown by name and identified by id, and the user
 * cannot reorder the selection. The panel's CSS class follows the property's state: an error comes
 * first, then required, else the plain palette class.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;

import java.util.Collection;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.markup.html.form.palette.Palette;
import org.apache.wicket.extensions.markup.html.form.palette.component.Recorder;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class MultiConfigurationChoiceEditor extends TypeEditor {

	public MultiConfigurationChoiceEditor(String id, Class beanClass, 
			final EditContext.EditableProperty property) {
		super(id, beanClass, property);
		
		IChoiceRenderer<Configuration> choiceRenderer = new IChoiceRenderer<Configuration>() {

			@Override
			public Object getDisplayValue(Configuration object) {
				return object.getName();
			}

			@Override
			public String getIdValue(Configuration object, int index) {
				// The id string is what the recorder submits and what the palette matches back to
				// a Configuration.
				return object.getId().toString();
			}
			
		};
		
		Palette palette = new Palette("palette", getObjectValueModel(), 
				new LoadableDetachableModel<Collection<Configuration>>() {

					@Override
					protected Collection<Configuration> load() {
						// Being a LoadableDetachableModel, the list is fetched again after each
						// detach rather than kept with the page.
						return ConfigurationManager.instance.getAll(null);
					}
					
				}, choiceRenderer, 10, false) {

					@Override
					protected Recorder newRecorderComponent() {
						Recorder recorder = super.newRecorderComponent();
						recorder.add(new PropertyChangeBehavior("onchange"));
						return recorder;
					}
			
		};
		
		palette.setOutputMarkupId(true);
		add(palette);
		
		add(new AttributeModifier("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// An error takes precedence, so a required property with an error gets
				// error_palette.
				if (getProperty().getError() != null) {
					return "error_palette";
				} else if (EditorHelper.isPropertyRequired(getBeanClass(), getProperty().getName())) {
					return "required_palette";
				} else {
					return "palette";
				}
			}
			
		}));
	}

}
