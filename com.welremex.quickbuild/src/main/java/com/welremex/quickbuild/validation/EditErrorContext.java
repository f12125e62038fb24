package com.welremex.quickbuild.validation;

import java.util.ArrayList;
import java.util.List;

import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.EditContext.EditableProperty;

/**
 * Error context reporting validation errors into an {@link EditContext}, so that they are 
 * displayed beside the edited bean and its properties.
 */
public class EditErrorContext implements ErrorContext {

	private final EditContext editContext;
	
	public EditErrorContext(EditContext editContext) {
		this.editContext = editContext;
	}
	
	private EditableProperty findProperty(String propertyName) {
		for (EditableProperty property: editContext.getProperties()) {
			if (property.getName().equals(propertyName))
				return property;
		}
		return null;
	}
	
	@Override
	public void setError(String error) {
		editContext.setError(error);
	}

	/**
	 * Error of a property not being edited is reported as error of the bean.
	 */
	@Override
	public void setError(String propertyName, String error) {
		EditableProperty property = findProperty(propertyName);
		if (property != null)
			property.setError(error);
		else if (error != null)
			editContext.setError(error);
	}

	@Override
	public String getError(String propertyName) {
		EditableProperty property = findProperty(propertyName);
		if (property != null)
			return property.getError();
		else
			return null;
	}

	@Override
	public List<ErrorContext> getErrorContexts(String propertyName) {
		EditableProperty property = findProperty(propertyName);
		if (property == null || !(property.getValue() instanceof List))
			return null;
		List<ErrorContext> errorContexts = new ArrayList<ErrorContext>();
		for (Object element: (List<?>) property.getValue()) 
			errorContexts.add(new EditErrorContext((EditContext) element));
		return errorContexts;
	}

	@Override
	public boolean hasError() {
		return editContext.hasError();
	}

}
