/*
 * Builds the frame shared by every main page: logo, optional custom header, license and
 * system-pause notices, the sign-in, sign-out and register links, a quick-search form, a footer
 * with version and license details, the main tab bar and an embedded-database notice. All of these
 * are assembled once in onInitialize. Most visibility decisions sit in onConfigure overrides or
 * loadable models, so they are checked again on each render against the cached license, the system
 * setting and the current user. The searchString field is the one piece of page state shared by
 * the search box model, the search-type menu and the form submit. Subclasses can seed it through
 * the constructor and read it back with getSearchString.
 */
package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.extensionpoint.MainTabContribution;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.license.CommercialLicense;
import com.welremex.quickbuild.license.CommercialLicense2;
import com.welremex.quickbuild.license.CommunityLicense;
import com.welremex.quickbuild.license.License;
import com.welremex.quickbuild.license.OpensourceLicense;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.system.SystemSetting;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.DbUtils;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.AjaxTextLink;
import com.welremex.quickbuild.web.component.icon.LogoIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.tabbedpage.Tab;
import com.welremex.quickbuild.web.component.tabbedpage.TabbedPage;
import com.welremex.quickbuild.web.page.administration.AdministrationPage;
import com.welremex.quickbuild.web.page.administration.SystemSettingEdit;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;
import com.welremex.quickbuild.web.page.find.FoundConfigurationsPage;
import com.welremex.quickbuild.web.page.find.SearchBuildsOption;
import com.welremex.quickbuild.web.page.find.SearchBuildsPage;
import com.welremex.quickbuild.web.page.grid.GridPage;
import com.welremex.quickbuild.web.page.grid.resource.ResourceEdit;
import com.welremex.quickbuild.web.page.my.MyPage;
import com.welremex.quickbuild.web.page.queue.QueuePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public abstract class MainPage extends BasePage {

	private static final Logger logger = LoggerFactory.getLogger(MainPage.class);
	
	/**
	 * Holds the current quick-search text. It is bound to the search input through a custom model,
	 * cleared when the user switches search type, and read by the form submit to build the search.
	 */
	private String searchString;
	
	public MainPage() {
	}
	
	/**
	 * Pre-fills the quick-search box, because the input's model reads this field directly.
	 */
	public MainPage(String searchString) {
		this.searchString = searchString;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new SvgIcon("logo", LogoIcon.quickbuild));
		
		new RestartResponseAtInterceptPageException(SignInPage.class);

		// Any Throwable raised while getting the custom header is logged and treated as no header,
		// so the page still renders and the header label is hidden.
		String customHeader;
		try {
			customHeader = CacheManager.instance.getSystemSetting().getCustomHeader();
		} catch (Throwable t) {
			logger.error("Error interpolating custom header", t);
			customHeader = null;
		}
		if (customHeader != null) {
			// Escaping is turned off so markup in the configured header renders as HTML.
			add(new Label("customHeader", customHeader).setEscapeModelStrings(false));
		} else {
			add(new Label("customHeader").setVisible(false));
		}
		
		// The loadable model computes the text once per request. A null result hides the label
		// through onConfigure below, so every branch with nothing to report returns null.
		Label licenseNotice = new Label("licenseNotice", new LoadableDetachableModel() {

			@Override
			protected Object load() {
				String text;
				License license = CacheManager.instance.getLicense();
				// For this license type the checks run in order: an expired trial, then a
				// permanent license (no expiration date) that is not eligible for this release
				// date, then a trial expiring within seven days. Only the first match produces
				// text.
				if (license instanceof CommercialLicense2) {
					CommercialLicense2 commercialLicense = (CommercialLicense2) license;
					if (commercialLicense.isExpired()) {
						text = "Trial license expired. You may extend your trial period by sending email "
								+ "to <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> if you have not finished "
								+ "your trial yet, or you can <a href=\"https://www.vendor.example/purchase/quickbuild\">place order</a>"
								+ " for the commercial license if you decide to purchase.";
					} else if (commercialLicense.getExpirationDate() == null 
							&& !commercialLicense.isEligible(Bootstrap.releaseDate)){
						text = "Current license is only eligible for versions released before " 
										+ DateUtils.formatDate(commercialLicense.getServiceExpirationDate())
										+ ". Please re-generate and install the license with your service account "
										+ "at <a href=\"https://www.vendor.example/account\">our web site</a> if it is renewed recently; otherwise, you "
										+ "will need to <a href=\"https://www.vendor.example/purchase/quickbuild\">renew the service</a> to use this version.";
					} else if (commercialLicense.getExpirationDate() != null 
							&& commercialLicense.getExpirationDate().before(new Date(System.currentTimeMillis() + 7*86400*1000))) {
						// Days left uses integer division of the remaining milliseconds, so it
						// rounds down. An expiry 3.5 days away shows 3, and one less than a day
						// away shows 0. The seven-day window is 7*86400*1000 = 604800000 ms, which
						// fits in an int.
						text = "Trial license will expire in " + (commercialLicense.getExpirationDate().getTime()-System.currentTimeMillis())/(86400*1000) + " days. "
								+ "You may extend your trial period by sending email "
								+ "to <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> if you have not finished "
								+ "your trial yet, or you can <a href=\"https://www.vendor.example/purchase/quickbuild\">place order</a>"
								+ " for the commercial license if you decide to purchase.";
					} else {
						text = null;
					}
				} else if (license instanceof CommercialLicense) {
					text = "Current license is for 2.0.x. Please generate and install license for 2.1.x with your service account "
							+ "at <a href=\"https://www.vendor.example/account\"> our web site</a> if it is not expired; otherwise, you "
							+ "will need to <a href=\"https://www.vendor.example/purchase/quickbuild\">renew the service</a> to use this version.";
				} else if (license instanceof CommunityLicense) {
					// The notice appears only when the count is strictly over the limit: 17
					// configurations show it, exactly 16 do not.
					int numOfConfigurations;
					// 16 is the configuration limit of the community license
					if (16 < (numOfConfigurations=CacheManager.instance.getConfigurationCount())) {
						text = "Number of existing configurations (" + numOfConfigurations + ") exceeds the limit (" + 16
								+ ") set by current license. You may <a href=\"mailto:sales@vendor.example\">request a trial commercial "
								+ "license</a> to remove this limit.";
					} else {
						text = null;
					}
				} else {
					text = null;
				}
				return text;
			}

		}) {
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Hides the notice whenever load() returned null.
				setVisible(getDefaultModelObject() != null);
			}
			
		};
		// The notice texts contain anchor markup, so escaping must be off for the links to render.
		licenseNotice.setEscapeModelStrings(false);
		add(licenseNotice);
		
		// Visible only while the system setting holds a pause record. The reason and pausedBy
		// labels read fields of that record and also hide themselves when their value is null.
		WebMarkupContainer pauseNotice = new WebMarkupContainer("systemPaused") {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(CacheManager.instance.getSystemSetting().getPauseSystem() != null);
			}
		};
		add(pauseNotice);
		pauseNotice.add(new Label("reason", new LoadableDetachableModel<String>() {

			@Override
			protected String load() {
				return CacheManager.instance.getSystemSetting().getPauseSystem().getReason();
			}
			
		}) {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(getDefaultModelObject() != null);
			}
		});
		
		pauseNotice.add(new Label("pausedBy", new LoadableDetachableModel<String>() {

			@Override
			protected String load() {
				return CacheManager.instance.getSystemSetting().getPauseSystem().getUser();
			}
			
		}) {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(getDefaultModelObject() != null);
			}
		});
		
		// Resume clears the pause record on the setting from getSystemSettingDef, writes an audit
		// entry, then saves. Unlike the per-render checks elsewhere, the link's visibility is
		// fixed at initialization from the admin check.
		pauseNotice.add(new Link<Void>("resume") {

			@Override
			public void onClick() {
				SystemSetting systemSetting = SettingManager.instance.getSystemSettingDef();
				systemSetting.setPauseSystem(null);
				AuditManager.instance.audit("Administration::System Setting", "Resume system");
				SettingManager.instance.saveSystemSetting(systemSetting);
			}
			
		}.setVisible(SecurityHelper.isAdmin()));
		
		// Shows "Guest" when no user is signed in.
		add(new Label("userName", new LoadableDetachableModel() {

			@Override
			protected Object load() {
				User user = Context.getUser();
				return user != null?user.getDisplayName():"Guest";
			}
			
		}));

		// Sign-in and sign-out use opposite tests on Context.getUser(), so exactly one of them is
		// visible on each render.
		add(new BookmarkablePageLink<Void>("signInLink", SignInPage.class) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(Context.getUser()==null);
			}
			
		});
		
		add(new Link<Void>("signOutLink") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(Context.getUser()!=null);
			}

			@Override
			public void onClick() {
				setResponsePage(SignOutPage.class);
			}
			
		});
		
		add(new Link("registerLink") {

			@Override
			public void onClick() {
				setResponsePage(RegisterPage.class);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Register needs both an anonymous visitor and self-registration being enabled.
				setVisible(Context.getUser()==null && SecurityHelper.isSelfRegisterEnabled());
			}
		});

		// The log link points to the server node's log view on the grid page. The node address is
		// resolved once, at initialization.
		String nodeAddress = Grid.instance.getServerNode().getAddress();
		PageParameters params = GridPage.params4(nodeAddress, "log");
		Link<Void> systemLogLink = new BookmarkablePageLink<Void>("serverLogLink", GridPage.class, params) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(SecurityHelper.isSystemLogAllowed());
			}
			
		};
		add(systemLogLink);
		
		add(new WebMarkupContainer("docHome") {
			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// The href is built at render time from the configured documentation root.
				tag.put("href", Bootstrap.docroot + "/Documentation+Home");
			}
		});

		// Shown only for a CommercialLicense2 whose licensed site name, lowercased, contains a
		// fixed substring. Every other license type hides it.
		add(new WebMarkupContainer("ads") {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				License license = CacheManager.instance.getLicense();
				if (license instanceof CommercialLicense2) {
					CommercialLicense2 commercialLicense = (CommercialLicense2) license;
					setVisible(commercialLicense.getLicensedSite().toLowerCase().contains("welremex"));
				} else {
					setVisible(false);
				}
			}
	    });
	    
	    Form<?> form;
	    add(form = new Form("quicksearch") {

			@Override
			protected void onSubmit() {
				// The session's search target picks the destination page. For builds, an empty box
				// (null searchString) passes a null option; otherwise the text becomes the
				// versions filter.
				if (WebSession.get().getSearchFor() == User.SearchFor.BUILDS) {
					SearchBuildsOption searchOption = null;
					if (searchString != null) {
						searchOption = new SearchBuildsOption();
						
						// A default of 0 days means no lower date bound. For example, 30 sets the
						// from-date to 30 days before now.
						int days = CacheManager.instance.getSystemSetting().getDefaultSearchDays();
						if (days != 0)
							searchOption.setFromDate(new DateTime().minusDays(days).toDate());
						
						searchOption.setVersions(searchString);
					}
					
					setResponsePage(new SearchBuildsPage(searchOption));
				} else {
					setResponsePage(new FoundConfigurationsPage(searchString));
				}
			}
	    	
	    });
	    
	    // Required so the Ajax menu handlers below can repaint the form through target.add(form).
	    form.setOutputMarkupId(true);
	    
	    WebMarkupContainer searchFor = new WebMarkupContainer("searchFor");
	    // Each menu item switches the session's search target, clears the current text and
	    // repaints the form, so the placeholder and help popup match the new target.
	    searchFor.add(new MenuBehavior () {

			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> menuItems = new ArrayList<>();
				
				menuItems.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new AjaxTextLink(componentId, Model.of("Search Configurations")) {

							@Override
							public void onClick(AjaxRequestTarget target) {
								WebSession.get().setSearchFor(User.SearchFor.CONFIGURATIONS);
								searchString = null;
								target.add(form);
							}
							
						};
					}
					
				});
				
				menuItems.add(new MenuItem() {

					@Override
					public Component render(String componentId) {
						return new AjaxTextLink(componentId, Model.of("Search Builds")) {

							@Override
							public void onClick(AjaxRequestTarget target) {
								WebSession.get().setSearchFor(User.SearchFor.BUILDS);
								searchString = null;
								target.add(form);
							}
							
						};
					}
					
				});
				
				return menuItems;
			}
	    	
	    });
		form.add(searchFor);

	    // This model reads and writes the page's searchString field directly, so the submit sees
	    // the typed text and a value passed to the constructor pre-fills the box.
	    TextField<?> input = new TextField<String>("input", new IModel<String>(){

			@Override
			public String getObject() {
				return searchString;
			}

			@Override
			public void setObject(String object) {
				searchString = object;
			}

			// Nothing to detach, because the value lives in the page field.
			@Override
			public void detach() {
			}
	    	
	    }) {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				
				// The placeholder is worked out again on each render from the session's search
				// target.
				if (WebSession.get().getSearchFor() == User.SearchFor.CONFIGURATIONS) {
					tag.put("placeholder", "search configurations");
				} else {
					tag.put("placeholder", "search builds");
				}
			}
	    	
	    };
	    form.add(input);

	    // The help popup chooses one of this page's markup fragments by the same search-target
	    // test.
	    input.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				if (WebSession.get().getSearchFor() == User.SearchFor.CONFIGURATIONS) {
					return new Fragment(componentId, "searchConfigurationsHelpFrag", MainPage.this);
				} else {
					return new Fragment(componentId, "searchBuildsHelpFrag", MainPage.this);
				}
			}
	    	
	    });
		
		WebMarkupContainer footer = new WebMarkupContainer("footer");
		add(footer);

		footer.add(new Label("versionInfo", Bootstrap.buildVersion));
		footer.add(new Label("releaseDate", DateUtils.formatDate(Bootstrap.releaseDate)));
		
		// The license description is computed on every render. A trial is recognized by a non-null
		// expiration date, and any license that is not one of the commercial or open-source types
		// is reported as a community license.
		footer.add(new Label("licenseInfo", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				License license = CacheManager.instance.getLicense();
				if (license instanceof CommercialLicense2) {
					CommercialLicense2 commercialLicense = (CommercialLicense2) license;
					if (commercialLicense.getExpirationDate() != null)
						return "Trial Commercial License";
					else
						return "Commercial License for Site '" + commercialLicense.getLicensedSite() + "'";
				} else if (license instanceof CommercialLicense) {
					CommercialLicense commercialLicense = (CommercialLicense) license;
					if (commercialLicense.getExpirationDate() != null)
						return "Trial Commercial License (for 2.0.x)";
					else
						return "Commercial License (for 2.0.x)";
				} else if (license instanceof OpensourceLicense) {
					OpensourceLicense opensourceLicense = (OpensourceLicense) license;
					return "Open Source License for '" + opensourceLicense.getLicensedProject() + "'";
				} else {
					return "Community License";
				}
			}
		}));
		
		footer.add(new Label("serviceAccount", new AbstractReadOnlyModel() {

			@Override
			public Object getObject() {
				License license = CacheManager.instance.getLicense();
				if (license instanceof CommercialLicense2) {
					CommercialLicense2 commercialLicense = (CommercialLicense2) license;
					return commercialLicense.getServiceAccount();
				} else {
					CommercialLicense commercialLicense = (CommercialLicense) license;
					return commercialLicense.getServiceAccount();
				}
			}
			
		}) {

			@Override
			protected void onConfigure() {
				super.onConfigure();

				// The service account is shown only to admins, and only for permanent commercial
				// licenses (no expiration date) that carry a service account.
				if (!SecurityHelper.isAdmin()) {
					setVisible(false);
					return;
				}
				
				License license = CacheManager.instance.getLicense();
				if (license instanceof CommercialLicense2) {
					CommercialLicense2 commercialLicense = (CommercialLicense2) license;
					setVisible(commercialLicense.getExpirationDate() == null && commercialLicense.getServiceAccount() != null);
				} else if (license instanceof CommercialLicense) {
					CommercialLicense commercialLicense = (CommercialLicense) license;
					setVisible(commercialLicense.getExpirationDate() == null && commercialLicense.getServiceAccount() != null);
				} else {
					setVisible(false);
				}
			}
			
		});
		
		// Tab order: Dashboards first, then Grid and Queue when permitted, then plugin tabs sorted
		// by contribution order, Administration for admins, and My for signed-in users. The list
		// is built once, when the page initializes.
		List<Tab> tabs = new ArrayList<>();
		tabs.add(new Tab("Dashboards", DashboardPage.class));
		
		if (SecurityHelper.isGridAccessAllowed(Context.getUser()))
			tabs.add(new Tab("Grid", GridPage.class, ResourceEdit.class));
		
		if (SecurityHelper.isQueueAccessAllowed(Context.getUser()))
			tabs.add(new Tab("Queue", QueuePage.class));
		
		List<MainTabContribution> contributions = new ArrayList<>();
		for (MainTabContribution contribution: PluginManager.instance.getExtensions(MainTabContribution.class))
			contributions.add(contribution);

		// Sorts ascending by getOrder, so a contribution with order 1 adds its tabs before one
		// with order 5. Contributions with equal orders keep the plugin manager's iteration order,
		// because Collections.sort is stable.
		Collections.sort(contributions, new Comparator<MainTabContribution>() {

			@Override
			public int compare(MainTabContribution contribution1, MainTabContribution contribution2) {
				return contribution1.getOrder()-contribution2.getOrder();
			}
			
		});
		
		for (MainTabContribution contribution: contributions) 
			tabs.addAll(contribution.getTabs());
		
		if (SecurityHelper.isAdmin()) 
			tabs.add(new Tab("Administration", SystemSettingEdit.class, AdministrationPage.class));
		
		if (Context.getUser() != null)
			tabs.add(new Tab("My", MyPage.class));

		add(new TabbedPage("mainTab", tabs));
		
		WebMarkupContainer dbNotice = new WebMarkupContainer("dbNotice") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Shown only to admins, and only when the database is H2.
				setVisible(DbUtils.isH2() && SecurityHelper.isAdmin());
			}
			
		};
		add(dbNotice);
		
		dbNotice.add(new WebMarkupContainer("dbDoc") {
			
			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				tag.put("href", Bootstrap.docroot + "/Data+Management");
			}
			
		});
	}
	
	/**
	 * Lets subclasses read the current quick-search text.
	 */
	protected String getSearchString() {
		return searchString;
	}
}
