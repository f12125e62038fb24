/*
 * Radio border that adds nothing to the shared check and radio border behavior, so help and
 * required throw.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component.form;

import org.apache.wicket.model.IModel;

public class RadioBoxBorder extends AbstractCheckRadioBorder {

	private static final long serialVersionUID = 1L;

	public RadioBoxBorder(String id, IModel<String> label) {
		super(id, label);
	}
}
