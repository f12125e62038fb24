/*
 * Sets up the Wicket web application: markup and encoding settings, a class resolver for prompt
 * bean classes generated at run time, listeners that keep Context's component stack in step with
 * the page lifecycle, exception handling that renders an error page, URL rendering that guards
 * colons, and the mounted page paths. The stack is cleared when each request cycle begins and when
 * it detaches, and pushes and pops are paired around onBeforeRender and render through a behavior
 * added to every component. Relative URLs and redirects pass through colonSafe so that a first
 * segment such as host:port is not read as a scheme.
 */
package com.welremex.quickbuild.web;

import com.google.inject.Singleton;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.setting.configuration.promotion.Promotion;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.LogPage;
import com.welremex.quickbuild.web.page.RegisterPage;
import com.welremex.quickbuild.web.page.ServerStartingPage;
import com.welremex.quickbuild.web.page.SignInPage;
import com.welremex.quickbuild.web.page.SignOutPage;
import com.welremex.quickbuild.web.page.administration.SystemSettingEdit;
import com.welremex.quickbuild.web.page.administration.audit.AuditLogPage;
import com.welremex.quickbuild.web.page.administration.group.GroupManagement;
import com.welremex.quickbuild.web.page.administration.permissionset.PermissionSetManagement;
import com.welremex.quickbuild.web.page.administration.plugin.PluginManagement;
import com.welremex.quickbuild.web.page.administration.security.SecuritySettingPage;
import com.welremex.quickbuild.web.page.administration.user.UserManagement;
import com.welremex.quickbuild.web.page.build.BuildPage;
import com.welremex.quickbuild.web.page.build.HistoryBuildsPage;
import com.welremex.quickbuild.web.page.build.StepLogPage;
import com.welremex.quickbuild.web.page.configuration.AuthorizedGroupsPage;
import com.welremex.quickbuild.web.page.configuration.ChildrenPage;
import com.welremex.quickbuild.web.page.configuration.ConfigurationOverview;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;
import com.welremex.quickbuild.web.page.configuration.StoragePage;
import com.welremex.quickbuild.web.page.configuration.WorkspacePage;
import com.welremex.quickbuild.web.page.configuration.pipeline.PipelinePage;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;
import com.welremex.quickbuild.web.page.error.ErrorMessagePage;
import com.welremex.quickbuild.web.page.grid.GridPage;
import com.welremex.quickbuild.web.page.lite.LiteDashboardPage;
import com.welremex.quickbuild.web.page.my.MyPage;
import com.welremex.quickbuild.web.page.queue.QueuePage;
import com.welremex.quickbuild.web.page.setting.ConfigurationSettingPage;
import com.welremex.quickbuild.web.page.source.SourceDiffPage;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.net.URL;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.Component;
import org.apache.wicket.IRequestCycleProvider;
import org.apache.wicket.Page;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.Session;
import org.apache.wicket.request.handler.ListenerInterfaceRequestHandler;
import org.apache.wicket.request.handler.ListenerInvocationNotAllowedException;
import org.apache.wicket.request.handler.PageProvider;
import org.apache.wicket.request.handler.RenderPageRequestHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.application.IClassResolver;
import org.apache.wicket.application.IComponentInstantiationListener;
import org.apache.wicket.application.IComponentOnBeforeRenderListener;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.protocol.http.PageExpiredException;
import org.apache.wicket.protocol.http.servlet.ResponseIOException;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.protocol.http.servlet.ServletWebResponse;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.Url;
import org.apache.wicket.request.UrlRenderer;
import org.apache.wicket.request.cycle.AbstractRequestCycleListener;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.cycle.RequestCycleContext;
import org.apache.wicket.request.http.WebRequest;
import org.apache.wicket.request.http.WebResponse;
import org.apache.wicket.request.mapper.StalePageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Wicket application of the web UI. Guice binds {@link WebApplication} to this class, and 
 * {@link MainFilter} hands the single instance to Wicket.
 */
@Singleton
public class WicketConfig extends WebApplication {

	private static final Logger logger = LoggerFactory.getLogger(WicketConfig.class);
	
	@Override
	protected void init() {
		// Wicket's own setup must run before the settings below are changed.
		super.init();

		getMarkupSettings().setStripWicketTags(true);
		getMarkupSettings().setDefaultMarkupEncoding("UTF-8");
		getRequestCycleSettings().setResponseRequestEncoding("UTF-8");
		
		// An expired page leads to the dashboard, the same class getHomePage returns.
		getApplicationSettings().setPageExpiredErrorPage(getHomePage());
		
		// The prompt forms' bean classes are generated at run time; a page restored from the page store finds 
		// them again through the configuration or the build and promotion that their names hold.
		final IClassResolver classResolver = getApplicationSettings().getClassResolver();
		// The previous resolver is captured first so that names which do not match either prefix
		// still resolve as before.
		getApplicationSettings().setClassResolver(new IClassResolver() {

			@Override
			public Class<?> resolveClass(String className) throws ClassNotFoundException {
				if (className.startsWith(Configuration.VARIABLE_PROMPT_BEAN_PREFIX + "_")) {
					// The id is read from the text after the first underscore; for a name ending
					// in "_42" the configuration with id 42 is loaded. The remainder must parse as
					// a Long, otherwise Long.valueOf throws NumberFormatException.
					Long configurationId = Long.valueOf(StringUtils.substringAfter(className, "_"));
					return ConfigurationManager.instance.load(configurationId).getVariablePromptBeanClass();
				} else if (className.startsWith(Promotion.VARIABLE_PROMPT_BEAN_PREFIX + "_")) {
					// Promotion parses the build id and the promotion name out of the class name.
					Build build = BuildManager.instance.load(Promotion.getBuildId(className));
					// The build is pushed so that interpolating the promotion sees it as context,
					// and it is popped in finally so the stack stays balanced even when a lookup
					// throws.
					Context.push(build);
					try {
						Promotion promotion = build.getConfiguration().findPromotion(Promotion.getName(className));
						return ScriptEngine.instance.installInterpolator(promotion).getVariablePromptBeanClass(build);
					} finally {
						Context.pop();
					}
				} else {
					// Names of any other class go to the resolver that was in place before.
					return classResolver.resolveClass(className);
				}
			}

			@Override
			public Iterator<URL> getResources(String name) {
				// Resources are not generated, so their lookup is delegated unchanged.
				return classResolver.getResources(name);
			}
			
		});
		
		/*
		 * Context.get() finds the build/configuration of the current component by walking up from 
		 * the component on top of Context's component stack. Keep that stack filled: with the page 
		 * while it is constructed and initialized, with each component while it is prepared for 
		 * render and rendered, and with the component whose listener a request invokes.
		 */
		getComponentInstantiationListeners().add(new IComponentInstantiationListener() {
			
			@Override
			public void onInstantiation(Component component) {
				// A page is pushed as soon as it exists, because its constructor runs before any
				// render listener; it is removed later by clearComponents. Every component gets
				// the shared behavior that pushes and pops it around rendering.
				if (component instanceof Page)
					Context.pushComponent(component);
				component.add(CONTEXT_BEHAVIOR);
			}
			
		});
		getComponentPreOnBeforeRenderListeners().add(new IComponentOnBeforeRenderListener() {
			
			@Override
			public void onBeforeRender(Component component) {
				// Pushed before the component's onBeforeRender runs, and popped by the matching
				// post listener below.
				Context.pushComponent(component);
			}
			
		});
		getComponentPostOnBeforeRenderListeners().add(new IComponentOnBeforeRenderListener() {
			
			@Override
			public void onBeforeRender(Component component) {
				// Pops only if this component is still on top, so a stack cleared midway is not
				// popped further.
				popComponent(component);
			}
			
		});
		
		getRequestCycleListeners().add(new AbstractRequestCycleListener() {

			@Override
			public void onBeginRequest(RequestCycle cycle) {
				// Clears anything left from an earlier cycle on the same thread before this
				// request starts.
				clearComponents();
			}

			@Override
			public void onRequestHandlerResolved(RequestCycle cycle, IRequestHandler handler) {
				if (handler instanceof ListenerInterfaceRequestHandler) {
					try {
						// The component whose listener is about to run becomes the context while
						// its handler executes.
						Context.pushComponent((Component) ((ListenerInterfaceRequestHandler) handler).getComponent());
					} catch (Exception e) {
						// the page may be gone; the handler reports that itself when executed
					}
				}
			}

			@Override
			public void onDetach(RequestCycle cycle) {
				// Clearing on detach means no component outlives the request on the stack.
				clearComponents();
			}

			@Override
			public IRequestHandler onException(RequestCycle cycle, Exception e) {
				// Wicket handles these itself: expired pages, stale pages (re-rendered), links 
				// no longer allowed, and clients that went away
				if (e instanceof PageExpiredException || e instanceof StalePageException 
						|| e instanceof ListenerInvocationNotAllowedException || e instanceof ResponseIOException) {
					// Null leaves these exceptions to Wicket's default handling.
					return null;
				}
				
				ErrorMessagePage errorPage;
				// The access denied exception is looked for inside e; a denial is shown with its
				// own message and is not logged, while any other error is logged together with its
				// stack trace.
				AccessDeniedException accessDenied = ExceptionUtils.extractException(e, AccessDeniedException.class);
				if (accessDenied != null) {
					errorPage = new ErrorMessagePage("Access Denied", accessDenied.getMessage());
				} else {
					logger.error("Error processing web request.", e);
					errorPage = new ErrorMessagePage("Error", ExceptionUtils.extractImportantMessage(e));
				}
				// The error page is rendered in place of the failed response instead of
				// redirecting.
				return new RenderPageRequestHandler(new PageProvider(errorPage));
			}
			
		});

		/*
		 * A relative URL whose first segment holds a colon, such as the node name "host:port" of 
		 * the workspace and grid pages, would be read by the browser as a URL with that scheme.
		 */
		setRequestCycleProvider(new IRequestCycleProvider() {
			
			@Override
			public RequestCycle get(RequestCycleContext context) {
				// Each request cycle gets a URL renderer whose relative URLs are passed through
				// colonSafe.
				return new RequestCycle(context) {

					@Override
					protected UrlRenderer newUrlRenderer() {
						return new UrlRenderer(getRequest()) {

							@Override
							public String renderRelativeUrl(Url url) {
								return colonSafe(super.renderRelativeUrl(url));
							}
							
						};
					}
					
				};
			}
			
		});
		
		mountPage("/signin", SignInPage.class);
		mountPage("/signout", SignOutPage.class);
		mountPage("/register", RegisterPage.class);
		mountPage("/setup", ServerStartingPage.class);
		
		mountPage("/dashboard", DashboardPage.class);
		mountPage("/overview", ConfigurationOverview.class);
		mountPage("/build", BuildPage.class);
		mountPage("/history", HistoryBuildsPage.class);
		mountPage("/pipelines", PipelinePage.class);
		mountPage("/statistics", StatisticsPage.class);
		mountPage("/workspace", WorkspacePage.class);
		mountPage("/storage", StoragePage.class);
		mountPage("/children", ChildrenPage.class);
		mountPage("/authorized_groups", AuthorizedGroupsPage.class);
		// Fully qualified because the imported AuditLogPage is the administration page mounted
		// under /administration/audits.
		mountPage("/audit_log", com.welremex.quickbuild.web.page.configuration.AuditLogPage.class);
		mountPage("/setting", ConfigurationSettingPage.class);
		mountPage("/step_log", StepLogPage.class);
		mountPage("/log", LogPage.class);
		mountPage("/source/view", SourceViewPage.class);
		mountPage("/source/diff", SourceDiffPage.class);
		mountPage("/lite", LiteDashboardPage.class);
		
		mountPage("/grid", GridPage.class);
		mountPage("/queue", QueuePage.class);
		mountPage("/my", MyPage.class);
		
		mountPage("/administration", SystemSettingEdit.class);
		mountPage("/administration/security", SecuritySettingPage.class);
		mountPage("/administration/users", UserManagement.class);
		mountPage("/administration/groups", GroupManagement.class);
		mountPage("/administration/permission_sets", PermissionSetManagement.class);
		mountPage("/administration/plugins", PluginManagement.class);
		mountPage("/administration/audits", AuditLogPage.class);
	}

	/*
	 * A redirect is rendered relative by the response itself, which drops a leading "./": such a 
	 * redirect goes out as a full URL.
	 */
	@Override
	protected WebResponse newWebResponse(final WebRequest webRequest, HttpServletResponse httpServletResponse) {
		// The servlet response is wrapped so that redirect URLs can be checked before they are
		// sent.
		return new ServletWebResponse((ServletWebRequest) webRequest, httpServletResponse) {

			@Override
			public String encodeRedirectURL(CharSequence url) {
				String encoded = super.encodeRedirectURL(url);
				// The leading "./" is stripped first because that is how the redirect would
				// actually go out.
				String sent = encoded.startsWith("./") ? encoded.substring(2) : encoded;
				// If the stripped URL needs guarding, for example "node:8810/x", colonSafe returns
				// it with a prefix, the two differ, and an absolute URL is sent instead.
				if (!colonSafe(sent).equals(sent))
					encoded = new UrlRenderer(webRequest).renderFullUrl(Url.parse(encoded));
				return encoded;
			}
			
		};
	}
	
	private static String colonSafe(String relativeUrl) {
		int colon = relativeUrl.indexOf(':');
		if (colon != -1 && !relativeUrl.substring(0, colon).matches(".*[/?#].*") && !relativeUrl.startsWith("://", colon))
			return "./" + relativeUrl;
		else
			return relativeUrl;
	}
	
	/**
	 * One shared instance serves every component, since it keeps no state of its own; its
	 * serialVersionUID is there because behaviors are serialized with their pages.
	 */
	private static final Behavior CONTEXT_BEHAVIOR = new Behavior() {

		private static final long serialVersionUID = 1L;

		@Override
		public void beforeRender(Component component) {
			Context.pushComponent(component);
		}

		@Override
		public void afterRender(Component component) {
			// Pops through the guarded helper, matching the push made in beforeRender.
			popComponent(component);
		}
		
	};
	
	/**
	 * Pops the component if it is on top; the stack may have been cleared by an exception.
	 */
	private static void popComponent(Component component) {
		// Compares by identity, so only the exact component instance that was pushed is removed.
		if (Context.getComponent() == component)
			Context.popComponent();
	}
	
	private static void clearComponents() {
		// Pops until no component is left, which relies on each pop shrinking the stack.
		while (Context.getComponent() != null)
			Context.popComponent();
	}
	
	@Override
	public Class<? extends Page> getHomePage() {
		return DashboardPage.class;
	}

	@Override
	public Session newSession(Request request, Response response) {
		// Each new session is this package's WebSession built from the request.
		return new WebSession(request);
	}

	@Override
	public RuntimeConfigurationType getConfigurationType() {
		// Always deployment mode, whatever the servlet configuration specifies.
		return RuntimeConfigurationType.DEPLOYMENT;
	}
	
}
