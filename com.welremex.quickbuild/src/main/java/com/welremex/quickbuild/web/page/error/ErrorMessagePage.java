package com.welremex.quickbuild.web.page.error;

import com.welremex.quickbuild.web.page.BasePage;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;

/**
 * Shows an error title and message, with a link back to the home page. It needs no database, 
 * so it also serves errors raised while the server is starting.
 */
@SuppressWarnings("serial")
public class ErrorMessagePage extends BasePage {

	private final String title;
	
	private final String message;
	
	public ErrorMessagePage(String title, String message) {
		this.title = title;
		this.message = message;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Label("title", title));
		add(new Label("message", message));
		add(new Link<Void>("home") {

			@Override
			public void onClick() {
				setResponsePage(getApplication().getHomePage());
			}
			
		});
	}

	@Override
	protected String getPageTitle() {
		return title + " - QuickBuild";
	}

	@Override
	protected boolean isAuthorized() {
		return true;
	}

	@Override
	protected boolean isBootstrap() {
		return true;
	}
	
}
