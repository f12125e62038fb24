package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.WebSession;

import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.request.flow.RedirectToUrlException;

/**
 * Signs the current user out, forgets the remembered credentials and goes to the home page.
 */
@SuppressWarnings("serial")
public class SignOutPage extends BasePage {

	public SignOutPage() {
		WebSession.get().logout();
		SecurityHelper.clearAuthenticationCookies((HttpServletResponse) getResponse().getContainerResponse());
		Context.setUser(null);
		getSession().invalidate();
		
		// The browser is sent to the home page with a new request, as the pages of the 
		// invalidated session can not be used any more.
		throw new RedirectToUrlException("/");
	}
	
	@Override
	protected boolean isAuthorized() {
		return true;
	}

}
