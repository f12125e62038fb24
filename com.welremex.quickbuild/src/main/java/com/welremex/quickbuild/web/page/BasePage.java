/*
 * A base Wicket page that gates access, then builds the shared page frame: the title, the meta
 * refresh, the body container, the static assets, time-zone detection, the global feedback panel,
 * and the popup and dialog holders. Two Ajax behaviors serve the client. One is optional and polls
 * so that components whose RefreshBehavior reports a change are re-rendered. The other is one
 * callback URL that handles drag-and-drop, popup load and unload, and dialog close, chosen by its
 * "action" parameter. The refresh timestamp kept per page in WebSession is written on every full
 * render and on every poll. Subclasses tune behavior by overriding the protected hooks.
 */
package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.WordUtils;
import com.welremex.quickbuild.web.AssetPack;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.DropBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.JavascriptText;
import com.welremex.quickbuild.web.component.dialog.Dialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.MetaDataKey;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.feedback.IFeedbackMessageFilter;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.MarkupElement;
import org.apache.wicket.markup.MarkupResourceStream;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.TransparentWebMarkupContainer;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.internal.HtmlHeaderContainer;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.IRequestParameters;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class BasePage extends WebPage {

	private static final Logger logger = LoggerFactory.getLogger(BasePage.class);
	
	public static final String AUTO_REFRESH_LINK_ID = "ajaxRefreshLink";
	
	private WebMarkupContainer body;
	
	/**
	 * Loads a cloned configuration map lazily, at most once until detach; onDetach drops it, so
	 * each request sees a fresh copy shared by getConfigurations and getConfiguration.
	 */
	private IModel<Map<Long, Configuration>> configurationsModel = new LoadableDetachableModel<Map<Long, Configuration>>() {

		@Override
		protected Map<Long, Configuration> load() {
			return CacheManager.instance.cloneConfigurations();
		}
		
	};
	
	private FeedbackPanel feedbackPanel;
	
	private RepeatingView popups;
	
	private RepeatingView dialogs;
	
	/**
	 * Set only by the Ajax refresh poll: cleared at its start, then true if that poll queued any
	 * component.
	 */
	private boolean dirty;
	
	private List<Component> renderedComponents = new ArrayList<>();
	
	/**
	 * The asset container calls renderHead on each pack in array order, so this order is the order
	 * in which the packs contribute to the page head.
	 */
	public static AssetPack[] ASSET_PACKS = new AssetPack[] {

		new AssetPack("/jquery/css/smoothness/package.css", "/jquery/css/smoothness/jquery-ui-1.8.11.custom.css"),
		new AssetPack("/jquery/colorpicker/css/package.css", "/jquery/colorpicker/css/colorpicker.css"),
		new AssetPack("/styles/package.css", "/styles/global.css", "/styles/utilities.css", "/styles/font-awesome.css", "/styles/report.css",
				"/styles/measurement.css", "/styles/page.css", "/styles/component.css", "/styles/jhighlight.css", 
				"/codemirror/codemirror.css", "/codemirror/theme/eclipse.css", "/datetimepicker/flatpickr.min.css"),
		new AssetPack("/package.js", "/jquery/jquery-1.5.1.min.js", "/jquery/jquery-ui-1.8.11.custom.min.js", 
				"/jquery/plugins/jquery.align.js", "/jquery/plugins/jquery.tooltip.js", 
				"/jquery/plugins/jquery.popup.js", "/jquery/plugins/jquery.center.js", 
				"/jquery/plugins/jquery.fancytip.js", "/jquery/plugins/jquery.ui.layout.js", 
				"/jquery/colorpicker/js/colorpicker.js", "/datetimepicker/flatpickr.min.js",
				"/scripts/autosize.js", "/scripts/clipboard.min.js", "/scripts/main.js",
				"/codemirror/codemirror.js",  "/codemirror/mode/groovy/groovy.js", 
				"/codemirror/addon/edit/matchbrackets.js", "/codemirror/addon/display/placeholder.js",
				"/ckeditor/ckeditor.js", "/jquery/plugins/jquery.truncate.js")
		
	};
	
	/**
	 * Metadata put on a popup component that points back to the component that opened it;
	 * onBeforeRender follows it to unload open popups.
	 */
	public static MetaDataKey<Component> TRIGGER = new MetaDataKey<Component>() {};
	
	public BasePage() {
		// Bootstrap pages may render before a persistence session exists; every other page is
		// intercepted to the server-starting page, so Wicket can return to the original request
		// later.
		if (!isBootstrap() && !isSessionReady())
			throw new RestartResponseAtInterceptPageException(ServerStartingPage.class);
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Anonymous visitors are sent to sign-in with the full current URL as the return target,
		// while signed-in users without rights get AccessDeniedException instead.
		if (!isAuthorized()) {
			if (Context.getUser() == null) {
				String redirectUrlAfterSignIn = Quickbuild.getInstance().getUrl() + "/" + RequestCycle.get().getRequest().getUrl();
				throw new RestartResponseAtInterceptPageException(SignInPage.class, SignInPage.paramsOf(redirectUrlAfterSignIn));
			} else {
				throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());
			}
		} 
		
		add(new Label("pageTitle", new LoadableDetachableModel<String>() {

			@Override
			protected String load() {
				return getPageTitle();
			}
			
		}));
		
		add(new WebMarkupContainer("refresh") {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// The interval goes into the meta refresh content attribute, which browsers read
				// as seconds; at 0 the tag is hidden, so no refresh happens.
				tag.put("content", getPageRefreshInterval());
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(getPageRefreshInterval()!=0);
			}
			
		});
		
		add(body = new TransparentWebMarkupContainer("body"));
		
		// Anonymous subclasses have an empty simple name, so they keep Wicket's generated markup
		// id; otherwise spaces in the uncamelled name become hyphens in a lower-case id.
		String name = getClass().getSimpleName();
		if (StringUtils.isNotBlank(name)) {
			name = WordUtils.uncamel(name);
			body.setMarkupId(name.toLowerCase().replace(' ', '-'));
		} 
		// getBodyCssClass is read once at initialization into a fixed model, so later changes to
		// its result are not reflected.
		body.add(new AttributeAppender("class", new Model<String>(getBodyCssClass()), " "));
		
		add(new WebMarkupContainer("asset") {

			@Override
			public void renderHead(IHeaderResponse response) {
				super.renderHead(response);
				for (AssetPack assetPack: ASSET_PACKS)
					assetPack.renderHead(response);
			}

		});
		
		add(new JavascriptText("detectTimeZone", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// Re-evaluated on every render: the script stores the browser time in a cookie and
				// reloads, but only while detection is on and no user time zone is known yet;
				// otherwise it emits nothing.
				if (isSessionReady() && CacheManager.instance.getSystemSetting().isDetectTimeZone() && Context.getUserTimeZone() == null)
					return "document.cookie = \"QuickBuildBrowserTime=\" + new Date(); location.reload(true);";
				else
					return "";
			}
			
		}));
		
		add(feedbackPanel = new FeedbackPanel("globalFeedback", new IFeedbackMessageFilter() {
			
			@Override
			public boolean accept(FeedbackMessage message) {
				// Only messages with no reporter, meaning those not bound to a component, appear
				// in the global panel.
				return message.getReporter() == null;
			}
			
		}));
		
		feedbackPanel.setOutputMarkupId(true);
		
		// Decided once at initialization; a subclass must return a nonzero interval by then to get
		// polling.
		if (getAjaxRefreshInterval() != 0) {
			add(new AbstractDefaultAjaxBehavior() {
	
				@Override
				public boolean getStatelessHint(Component component) {
					return true;
				}
	
				@Override
				public void renderHead(Component component, IHeaderResponse response) {
					super.renderHead(component, response);
					String script;
					// The interval is handed to setTimeout, so it is in milliseconds. While a
					// jQuery UI dialog is visible, the client only re-arms the timer instead of
					// calling back, so open dialogs are not redrawn underneath the user.
					script = "function ajaxRefresh() {"
							+ "\n\tif ($('.ui-dialog').is(':visible')) {"
							+ "\n\t\tsetTimeout(ajaxRefresh, " + getAjaxRefreshInterval() + ");"
							+ "\n\t} else {"
							+ "\n\t\t" + generateCallbackScript("wicketAjaxGet('" + getCallbackUrl() + "&action=ajaxRefresh'")
							+ "\n\t}"
							+ "\n}";
					response.renderJavaScript(script, null);
			
					script = "setTimeout(ajaxRefresh, " + getAjaxRefreshInterval() + ");";
					response.renderOnLoadJavaScript(script);
				}
	
				@Override
				protected void respond(final AjaxRequestTarget target) {
					try {
						dirty = false;
						// The previous timestamp must be read before it is overwritten below,
						// because it is the cutoff for this poll.
						Date lastRefreshDate = WebSession.get().getLastRefreshDates().get(getPageId());
						/*
						 *  Components modified after the recorded time will be refreshed on the 
						 *  next request. The recorded time is one second earlier than now.
						 */
						WebSession.get().getLastRefreshDates().put(getPageId(), new Date(System.currentTimeMillis()-1000));
						
						// For each component, the first RefreshBehavior that reports a change
						// since the cutoff queues the component, if it is visible, and skips its
						// descendants, since re-rendering it covers them. With no recorded date,
						// nothing is queued.
						visitChildren(new IVisitor<Component, Void>() {

							@Override
							public void component(Component component, IVisit<Void> visit) {
								// The push is paired with a pop in finally, so the Context entry
								// is removed even if needRefresh throws.
								Context.pushComponent(component);
								try {
									for (RefreshBehavior behavior: component.getBehaviors(RefreshBehavior.class)) {
										if (lastRefreshDate != null && behavior.needRefresh(visit, lastRefreshDate)) {
											if (component.isVisibleInHierarchy())
												target.add(component);
											visit.dontGoDeeper();
											break;
										}
									}
								} finally {
									Context.popComponent();
								}
							}
							
						});
						
						// The client schedules only a single timeout per call, so each response
						// must re-arm the next poll.
						target.appendJavaScript("setTimeout(ajaxRefresh, " + getAjaxRefreshInterval() + ");");
						target.focusComponent(null);
			
						if (target.getComponents().size() != 0)
							dirty = true;
					} catch (Exception e) {
						logger.error("Error refreshing page via ajax.", e);
					}
				}
				
			});	
		}
		
		// One callback URL serves four client functions; each appends an "action" value that
		// respond dispatches on, and each URL-encodes its path arguments.
		add(new AbstractDefaultAjaxBehavior() {
			
			@Override
			public boolean getStatelessHint(Component component) {
				return true;
			}

			@Override
			public void renderHead(Component component, IHeaderResponse response) {
				super.renderHead(component, response);
				String script;
				script = "function onDrop(dragFrom, dropTo) {"
						+ generateCallbackScript("wicketAjaxGet('" 
							+ getCallbackUrl() + "&action=dragDrop&dragFrom=' + encodeURIComponent(dragFrom) + '&dropTo=' + encodeURIComponent(dropTo)")
						+ "}";
				response.renderJavaScript(script, null);
				
				script = "function loadPopup(triggerPath) {"
						+ generateCallbackScript("wicketAjaxGet('" 
							+ getCallbackUrl() + "&action=loadPopup&triggerPath=' + encodeURIComponent(triggerPath)")
						+ "}";
				response.renderJavaScript(script, null);
				
				script = "function unloadPopup(triggerPath) {"
						+ generateCallbackScript("wicketAjaxGet('" 
							+ getCallbackUrl() + "&action=unloadPopup&triggerPath=' + encodeURIComponent(triggerPath)")
						+ "}";
				response.renderJavaScript(script, null);

				script = "function closeDialog(dialogPath) {"
						+ generateCallbackScript("wicketAjaxGet('" 
							+ getCallbackUrl() + "&action=closeDialog&dialogPath=' + encodeURIComponent(dialogPath)")
						+ "}";
				response.renderJavaScript(script, null);
			}

			@Override
			protected void respond(AjaxRequestTarget target) {
				IRequestParameters params = RequestCycle.get().getRequest().getRequestParameters();
				String action = params.getParameterValue("action").toString();
				if (action.equals("dragDrop")) {
					String dropTo = params.getParameterValue("dropTo").toString();
					String dragFrom = params.getParameterValue("dragFrom").toString();
					// The drop target is resolved as a component path from the page, and every
					// DropBehavior on it receives the dragged source id; an unknown path does
					// nothing.
					Component dropTarget = getPage().get(dropTo);
					if (dropTarget != null) {
						for (Object behavior: dropTarget.getBehaviors()) {
							if (behavior instanceof DropBehavior) {
								DropBehavior dropBehavior = (DropBehavior)behavior;
								dropBehavior.onDropped(target, dragFrom);
							}
						}
					}
				} else if (action.equals("loadPopup")) {
					String triggerPath = params.getParameterValue("triggerPath").toString();
					Component trigger = BasePage.this.get(triggerPath);
					if (trigger != null) {
						// A trigger found by path must carry at least one PopupBehavior, and only
						// the first one is used.
						PopupBehavior behavior = trigger.getBehaviors(PopupBehavior.class).get(0);
						behavior.loadPopup(target);
					}
				} else if (action.equals("unloadPopup")) {
					String triggerPath = params.getParameterValue("triggerPath").toString();
					Component trigger = BasePage.this.get(triggerPath);
					if (trigger != null) {
						PopupBehavior behavior = trigger.getBehaviors(PopupBehavior.class).get(0);
						behavior.unloadPopup();
					}
				} else if (action.equals("closeDialog")) {
					String dialogPath = params.getParameterValue("dialogPath").toString();
					Component dialogContent = BasePage.this.get(dialogPath);
					if (dialogContent != null)
						Dialog.close(target, dialogContent);
				} else {
					// Any action value other than the four above fails the request.
					throw new IllegalStateException("Unrecognized action: " + action);
				}
			}
			
		});
		
		add(popups = new RepeatingView("popups"));
		add(dialogs = new RepeatingView("dialogs"));
	}
	
	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
		
		// A full render stamps the time for this page, so the next poll only refreshes components
		// changed after it, with one second of slack.
		WebSession.get().getLastRefreshDates().put(getPageId(), new Date(System.currentTimeMillis()-1000));
		
		dialogs.removeAll();
		
		// The popups are copied out first, so that unloadPopup runs while the loop walks this copy
		// rather than the repeating view itself.
		List<Component> popups = new ArrayList<>();
		for (int i=0; i<this.popups.size(); i++)
			popups.add(this.popups.get(i));
		
		for (Component popup: popups) {
			Component trigger = popup.getMetaData(TRIGGER);
			if (trigger != null) {
				PopupBehavior popupBehavior = trigger.getBehaviors(PopupBehavior.class).get(0);
				popupBehavior.unloadPopup();
			}
		}
	}

	/**
	 * Resolves the page of Context's current component, so it returns null when no component is
	 * current.
	 */
	public static BasePage get() {
		if (Context.getComponent() != null) 
			return (BasePage) Context.getComponent().getPage();
		else
			return null;
	}
	
	/**
	 * Milliseconds between Ajax polls; 0 disables polling.
	 */
	protected int getAjaxRefreshInterval() {
		return 0;
	}
	
	/**
	 * Seconds for the meta refresh; 0 disables it.
	 */
	protected int getPageRefreshInterval() {
		return 0;
	}
	
	protected String getPageTitle() {
		return "QuickBuild - the build lifecycle management server";
	}
	
	protected boolean isAuthorized() {
		// Signed-in users always pass, and anonymous users pass only when anonymous access is
		// enabled.
		return Context.getUser() != null || SecurityHelper.isAnonymousEnabled();
	}
	
	protected boolean isBootstrap() {
		return false;
	}
	
	protected String getBodyCssClass() {
		return "";
	}
	
	@Override
	public void renderHead(HtmlHeaderContainer container) {
		// Unauthorized requests get no head contributions, which also means no assets or callback
		// scripts.
		if (isAuthorized())
			super.renderHead(container);
	}

	public Map<Long, Configuration> getConfigurations() {
		return configurationsModel.getObject();
	}
	
	public Configuration getConfiguration(String path) {
		// Linear scan that returns the first configuration whose path name matches exactly, or
		// null if none matches.
		for (Configuration each: getConfigurations().values()) {
			if (each.getPathName().equals(path))
				return each;
		}
		return null;
	}

	@Override
	public IMarkupFragment getMarkup(Component child) {
		// When the page markup lacks a child's tag, the child's markup is taken from the body
		// container, so children added to the page can still be declared inside body.
		if (child != null) {
			IMarkupFragment markup = super.getMarkup(child);
			if (markup == null) {
				if (body != null)
					return body.getMarkup(child);
				else
					return null;
			} else {
				return markup;
			}
		} else {
			final IMarkupFragment markup = super.getMarkup(child);
			
			// Wraps the page markup so that find falls back to the body's markup for ids it cannot
			// locate itself; every other method delegates unchanged.
			return new IMarkupFragment() {

				@Override
				public String toString(boolean markupOnly) {
					return markup.toString(markupOnly);
				}

				@Override
				public int size() {
					return markup.size();
				}

				@Override
				public MarkupResourceStream getMarkupResourceStream() {
					return markup.getMarkupResourceStream();
				}

				@Override
				public MarkupElement get(int index) {
					return markup.get(index);
				}

				@Override
				public IMarkupFragment find(String id) {
					IMarkupFragment fragment = markup.find(id);
					if (fragment != null) {
						return fragment;
					} else {
						if (body != null)
							return body.getMarkup().find(id);
						else
							return null;
					}
				}

				@Override
				public Iterator<MarkupElement> iterator() {
					return markup.iterator();
				}
				
			};
		}
		
	}

	protected final boolean isSessionReady() {
		return SessionManager.getSession() != null;
	}
	
	public FeedbackPanel getGlobalFeedbackPanel() {
		return feedbackPanel;
	}

	public RepeatingView getPopups() {
		return popups;
	}

	public RepeatingView getDialogs() {
		return dialogs;
	}

	public boolean isDirty() {
		return dirty;
	}

	public List<Component> getRenderedComponents() {
		return renderedComponents;
	}

	@Override
	protected void onDetach() {
		// Detaching releases the loaded configuration map, so it is not kept between requests.
		if (configurationsModel != null)
			configurationsModel.detach();
		super.onDetach();
	}
	
}
