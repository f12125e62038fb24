/*
 * Signs a user in from a form bound through PropertyModel to the page's own fields. On submit it
 * authenticates the name and password together with the client address. On success it binds the
 * session and records the user's id there and in Context for this request. It then creates or
 * clears the remember-me cookies and redirects. The redirect goes to the intercepted page if there
 * is one, otherwise to a path taken from the "url" parameter, otherwise to the home page.
 */
package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.AuthenticationException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.WebSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.flow.RedirectToUrlException;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Signs a user in with name and password. The optional "url" parameter is where the browser 
 * goes after signing in.
 */
@SuppressWarnings("serial")
public class SignInPage extends BasePage {

	private static final String PARAM_URL = "url";
	
	private String userName;
	
	private String password;
	
	/**
	 * Set by the checkbox. Decides whether the credential cookies are written or removed after a
	 * successful sign-in.
	 */
	private boolean rememberMe;
	
	/**
	 * Null when the page was opened without the parameter. It is read only after authentication
	 * succeeds.
	 */
	private String url;
	
	public SignInPage() {
	}
	
	/**
	 * toOptionalString yields null when the parameter is absent, so url stays null instead of
	 * becoming an empty string.
	 */
	public SignInPage(PageParameters params) {
		url = params.get(PARAM_URL).toOptionalString();
	}
	
	/**
	 * With a null url the parameters stay empty, and the receiving constructor leaves url null.
	 */
	public static PageParameters paramsOf(String url) {
		PageParameters params = new PageParameters();
		if (url != null)
			params.set(PARAM_URL, url);
		return params;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				HttpServletRequest request = (HttpServletRequest) getRequest().getContainerRequest();
				// The forwarding header wins over the socket address when present, and its value
				// is passed to authenticate as the header holds it.
				String ip = request.getHeader("X-Forwarded-For");
				if (ip == null)
					ip = request.getRemoteAddr();
				User user;
				try {
					// AuthenticationException gets a fixed message that does not say whether the
					// name or the password was wrong. Any other QuickbuildException shows its own
					// message. Either way the form stays on this page.
					user = SecurityHelper.authenticate(userName, password, ip);
				} catch (AuthenticationException e) {
					error("User not found or password incorrect.");
					return;
				} catch (QuickbuildException e) {
					error(e.getMessage());
					return;
				}
				
				WebSession session = WebSession.get();
				// In Wicket a session is temporary until bound. Binding first makes the user id
				// set next persist for later requests.
				session.bind();
				session.setUserId(user.getId());
				Context.setUser(user);
				
				HttpServletResponse response = (HttpServletResponse) getResponse().getContainerResponse();
				// Without "remember me" the cookies are cleared, so credentials remembered by an
				// earlier sign-in do not stay behind.
				if (rememberMe)
					SecurityHelper.createAuthenticationCookies(response, userName, password);
				else
					SecurityHelper.clearAuthenticationCookies(response);

				// The page first asked for is preferred. Otherwise the "url" parameter is followed, 
				// but only to a page of this server and relative to the host the browser uses, so 
				// the page can not be used to send users elsewhere.
				if (!continueToOriginalDestination()) {
					// Example: if the server URL is S and url is S followed by "builds/7", path
					// becomes "/builds/7". If url equals S, path becomes "/". An absolute url on
					// another host, or one starting with "//", leaves path null.
					String path = null;
					String serverUrl = Quickbuild.getInstance().getUrl();
					if (StringUtils.isNotBlank(url)) {
						if (serverUrl != null && url.startsWith(serverUrl)) {
							path = url.substring(serverUrl.length());
							if (!path.startsWith("/"))
								path = "/" + path;
						} else if (url.startsWith("/") && !url.startsWith("//"))
							path = url;
					}
					// Paths starting with "//" or "/\" are rejected here too. This covers a
					// server-prefixed url whose remainder begins that way, and such cases fall
					// back to the home page.
					if (path != null && !path.startsWith("//") && !path.startsWith("/\\"))
						throw new RedirectToUrlException(path);
					else
						setResponsePage(getApplication().getHomePage());
				}
			}
			
		};
		add(form);
		
		form.add(new FeedbackPanel("feedback"));
		// Wicket's PasswordTextField is required by default, so both fields must be filled before
		// onSubmit runs.
		form.add(new TextField<String>("userName", new PropertyModel<String>(this, "userName")).setRequired(true));
		form.add(new PasswordTextField("password", new PropertyModel<String>(this, "password")));
		form.add(new CheckBox("rememberMe", new PropertyModel<Boolean>(this, "rememberMe")));
		
		add(new BookmarkablePageLink<Void>("register", RegisterPage.class) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Checked in onConfigure, so the register link follows the self-registration
				// setting on every render.
				setVisible(SecurityHelper.isSelfRegisterEnabled());
			}
			
		});
	}

	@Override
	protected boolean isAuthorized() {
		// Returns true so that users who are not signed in can reach the page.
		return true;
	}

	@Override
	protected String getPageTitle() {
		return "Sign In - QuickBuild";
	}

	@Override
	protected String getBodyCssClass() {
		return "gray-body";
	}

}
