/*
 * Edits a property that stores a user name with a drop-down of the names of all users from
 * UserManager, sorted in natural string order, and posts changes over Ajax.
 */
package com.welremex.quickbuild.web.component.editor;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;

@SuppressWarnings({"rawtypes", "serial", "unchecked"})
public class UserChoiceEditor extends TypeEditor {

	public UserChoiceEditor(String id, Class beanClass, EditableProperty property) {
		super(id, beanClass, property);
		
		List users = UserManager.instance.getAll();
		// transform replaces each User in the list with its name in place, so the choices and the
		// model value are plain name strings.
		CollectionUtils.transform(users, new Transformer() {

			@Override
			public Object transform(Object input) {
				return ((User)input).getName();
			}
			
		});
		Collections.sort(users);
		
		IChoiceRenderer renderer = new IChoiceRenderer() {

			@Override
			public Object getDisplayValue(Object object) {
				String name = object.toString();
				User user = CacheManager.instance.getUser(name);
				// Shows the name followed by the full name in parentheses when a full name is set
				// and differs, else just the name; the id value is the name itself.
				if (user.getFullName() != null && !user.getFullName().equals(user.getName()))
					return user.getName() + " (" + user.getFullName() + ")";
				else
					return user.getName();
			}

			@Override
			public String getIdValue(Object object, int index) {
				return object.toString();
			}
			
		};
		
		DropDownChoice dropDownChoice = new DropDownChoice("select", getStringValueModel(), users, renderer);
		// Optional properties allow the null choice so the selection can be cleared.
		if (!EditorHelper.isPropertyRequired(beanClass, property.getName())) {
			dropDownChoice.setNullValid(true);
		}	
		dropDownChoice.setOutputMarkupId(true);
		add(dropDownChoice);
		
		dropDownChoice.add(new PropertyChangeBehavior("onchange"));
	}

}
