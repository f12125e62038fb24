/*
 * A standalone page with the script API browser, with no current class and no new-page icon.
 */
package com.welremex.quickbuild.web.component.help;

import com.welremex.quickbuild.web.page.BasePage;

@SuppressWarnings("serial")
public class ScriptApiHelpPage extends BasePage {

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new ScriptApiPanel("apiPanel", null, false));
	}
	
}
