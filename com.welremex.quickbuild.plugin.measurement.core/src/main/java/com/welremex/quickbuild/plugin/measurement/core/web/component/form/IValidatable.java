/*
 * Exposes the typed Wicket FormComponent behind a validatable element.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.markup.html.form.FormComponent;

public interface IValidatable<T> {

	FormComponent<T> getFormComponent();

}
