package com.welremex.quickbuild.web.component;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

/**
 * Writes the script of the model, unescaped, as body of its tag (normally &lt;script&gt;).
 */
@SuppressWarnings("serial")
public class JavascriptText extends Label {

	public JavascriptText(String id, IModel<String> scriptModel) {
		super(id, scriptModel);
		setEscapeModelStrings(false);
	}

}
