/*
 * Renders a Wicket page for one dashboard. The active dashboard id is kept in the web session, and
 * a URL's first indexed parameter can set it. The page lists the dashboards that the current user,
 * or the anonymous group, can reach. It builds menus to switch dashboards, organize favorites,
 * change the column layout, copy, edit, delete or add dashboards, and add gadgets. The body shows
 * either columns of GadgetPanels, each addressed by a GadgetPosition (column index, row index)
 * into that column's stored gadget documents, or a single maximized gadget. Every change to
 * gadgets first calls checkSynchronous to confirm that the panels still match the stored
 * dashboard, then saves through DashboardManager and updates the panels' shared position objects
 * in place.
 */
package com.welremex.quickbuild.web.page.dashboard;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.util.EasyList;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.behavior.DragBehavior;
import com.welremex.quickbuild.web.behavior.DropBehavior;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.behavior.SortBehavior;
import com.welremex.quickbuild.web.behavior.SortPosition;
import com.welremex.quickbuild.web.behavior.menu.AjaxTypeMenuBehavior;
import com.welremex.quickbuild.web.component.dialog.ConfirmDialog;
import com.welremex.quickbuild.web.component.dialog.Dialog;
import com.welremex.quickbuild.web.component.icon.FontAwesomeIcon;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.IconFontIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;
import com.welremex.quickbuild.web.component.icon.SvgIconType;
import com.welremex.quickbuild.web.page.MainPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

/**
 * The default model holds the active Dashboard; getActiveDashboard casts it back, and most menus
 * and the body read it through that method.
 */
@SuppressWarnings("serial")
public class DashboardPage extends MainPage {

	/**
	 * Assigned only when the column body is built (maximized is null at initialization); addGadget
	 * uses it to find a column's "gadgets" repeating view by column index.
	 */
	private ListView<LayoutColumn> columnsView;
	
	/**
	 * Read once in onInitialize to choose between the column body and a single maximized
	 * GadgetPanel, so it must be set before the page initializes to change which body is built;
	 * onConfigure checks also read it to hide the layout and gadget menus and to show
	 * restoreLayout.
	 */
	@Nullable
	private GadgetPosition maximized;
	
	private boolean failsafe;
	
	/**
	 * Cached list of accessible dashboards, primary ones first; it is detached explicitly in
	 * onDetach because it is not the page's default model.
	 */
	private IModel<List<Dashboard>> accessibleDashboardsModel;	
	
	/**
	 * A non-null id that differs from the session's active id replaces it. The id is not checked
	 * for access here; the default model below falls back to the first accessible dashboard when
	 * it is not found.
	 */
	public DashboardPage(@Nullable Long dashboardId, boolean failsafe) {
		if (dashboardId != null && !dashboardId.equals(WebSession.get().getActiveDashboardId()))
			WebSession.get().setActiveDashboardId(dashboardId);
		
		add(new WebMarkupContainer("failsafeNotice").setVisible(failsafe));
		
		// For a signed-in user with no accessible dashboards, a default dashboard owned by that
		// user is created, saved and added to the user's favorites, so the list is never empty for
		// signed-in users. Anonymous visitors get the "anonymous" group's dashboards, and
		// Validate.notNull throws IllegalArgumentException if that group is missing.
		accessibleDashboardsModel = new LoadableDetachableModel<List<Dashboard>>() {

			@Override
			protected List<Dashboard> load() {
				List<Dashboard> accessibleDashboards = new ArrayList<>();
				if (Context.getUser() != null) {
					accessibleDashboards.addAll(CacheManager.instance.getDashboardsAccessibleByUser(Context.getUser().getId()));
					
					if (accessibleDashboards.isEmpty()) {
						Dashboard dashboard = Dashboard.getDefault();
						dashboard.setUser(Context.getUser());
						DashboardManager.instance.save(dashboard);
						Context.getUser().getFavoriteDashboardIds().add(dashboard.getId());
						UserManager.instance.save(Context.getUser());
						accessibleDashboards.add(dashboard);
					}
				} else {
					Group anonymousGroup = CacheManager.instance.getGroup("anonymous");
					Validate.notNull(anonymousGroup);
					accessibleDashboards.addAll(CacheManager.instance.getDashboardsAccessibleByGroup(anonymousGroup.getId()));
				}
				
				// Orders primary dashboards before the others and by name within each group; for
				// example, primary "B", plain "A" and primary "C" sort to B, C, A.
				Collections.sort(accessibleDashboards, new Comparator<Dashboard>() {

					@Override
					public int compare(Dashboard o1, Dashboard o2) {
						if (o1.isPrimary()) {
							if (o2.isPrimary()) {
								return o1.getName().compareTo(o2.getName());
							} else {
								return -1;
							}
						} else {
							if (o2.isPrimary()) 
								return 1;
							else
								return o1.getName().compareTo(o2.getName());
						}
					}
				});
				
				return accessibleDashboards;
			}
			
		};
		
		// Resolves the session's active id against the accessible list and reloads the match from
		// DashboardManager. An id that is not accessible falls back to the first dashboard in
		// sorted order, and an empty list (possible only for anonymous visitors) yields
		// Dashboard.getDefault().
		setDefaultModel(new LoadableDetachableModel<Dashboard>() {

			@Override
			protected Dashboard load() {
				Long activeDashboardId = WebSession.get().getActiveDashboardId();
				for (Dashboard each: getAccessibleDashboards()) {
					if (each.getId().equals(activeDashboardId))
						return DashboardManager.instance.load(each.getId());
				}
				if (getAccessibleDashboards().isEmpty())
					return Dashboard.getDefault();
				else
					return DashboardManager.instance.load(getAccessibleDashboards().get(0).getId());
			}
		});
		
		this.failsafe = failsafe;
	}
	
	public DashboardPage() {
		this(null, false);
	}
	
	/**
	 * Returns the first indexed parameter as a Long only when NumberUtils.isNumber accepts it, and
	 * null otherwise; for example, "/12" gives 12 and "/failsafe" gives null.
	 */
	private static Long getDashboardId(PageParameters params) {
		if (params.getIndexedCount() == 0) {
			return null;
		} else {
			String param = params.get(0).toString();
			if (NumberUtils.isNumber(param)) {
				return Long.parseLong(param);
			} else { 
				return null;
			}
		}
	}
	
	/**
	 * Failsafe mode is on when the first indexed parameter is "failsafe", or when it is something
	 * else and the second is "failsafe"; for example, "12/failsafe" selects dashboard 12 in
	 * failsafe mode.
	 */
	private static boolean isFailsafe(PageParameters params) {
		if (params.getIndexedCount() == 0) {
			return false;
		} else {
			String param = params.get(0).toString();
			if (param.equals("failsafe")) {
				return true;
			} else {
				return "failsafe".equals(params.get(1).toOptionalString());
			}
		}
	}
	
	public DashboardPage(PageParameters params) {
		this(getDashboardId(params), isFailsafe(params));
	}
	
	public Dashboard getActiveDashboard() {
		return (Dashboard) getDefaultModelObject();
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Trigger for the dashboard switcher, shown whenever at least one dashboard is accessible;
		// its title attribute comes from getTooltip for the active dashboard.
		WebMarkupContainer dashboardBtn = new WebMarkupContainer("dashboardOrganizerTrigger") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(getAccessibleDashboards().size() > 0);
			}

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				
				String tooltip = getTooltip(getActiveDashboard());
				if (tooltip != null) 
					tag.put("title", tooltip);
			}
			
		};
		
		// With at most one dashboard, pointer events are turned off so the popup cannot be opened,
		// and the caret below is hidden for the same count.
		dashboardBtn.add(AttributeAppender.append("style", new AbstractReadOnlyModel<String>() {
 
			@Override
			public String getObject() {
				if (getAccessibleDashboards().size() <= 1)
					return "pointer-events: none";
				else
					return "";
			}
			
		}));
		
		dashboardBtn.add(new SvgIcon("caret", FontAwesomeIcon.fa_caret_down) {
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisibilityAllowed(getAccessibleDashboards().size()>1);
			}
		});
		
		// The name is computed once, when the page initializes, rather than through a model.
		dashboardBtn.add(new Label("name", getName(getActiveDashboard())));
		dashboardBtn.add(new SvgIcon("icon", GrommetIcon.dashboard));
		// Marks a dashboard the viewer does not own: it is shown when the owner differs from
		// Context.getUser(), which includes anonymous viewers of an owned dashboard and signed-in
		// viewers of an ownerless one.
		dashboardBtn.add(new WebMarkupContainer("shared") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisibilityAllowed(!ObjectUtils.equals(getActiveDashboard().getUser(), Context.getUser()));
			}
			
		});
		// Signed-in users with more than 10 accessible dashboards get the favorites organizer;
		// everyone else gets a flat menu. showAvailables lives in this behavior instance, so once
		// expanded the organizer stays expanded while the behavior exists.
		dashboardBtn.add(new PopupBehavior() {
			
			private boolean showAvailables;
			
			@Override
			protected Component getPopup(String componentId) {
				if (Context.getUser() != null && getAccessibleDashboards().size() > 10) {
					Fragment fragment = new Fragment(componentId, "dashboardOrganizerFrag", DashboardPage.this);
					WebMarkupContainer favoritesContainer = new WebMarkupContainer("favoritesContainer");
					// Accepts items dragged from the availables list. The drag data is the
					// dashboard id string that DragBehavior was given, and the user is saved
					// before the fragment is re-rendered.
					favoritesContainer.add(new DropBehavior(".dashboard-organizer .availables *") {
						
						@Override
						public void onDropped(AjaxRequestTarget target, String dragData) {
							Context.getUser().getFavoriteDashboardIds().add(Long.valueOf(dragData));
							UserManager.instance.save(Context.getUser());
							target.add(fragment);
						}
						
					});
					// Hidden after the first click, which expands the organizer to show the
					// availables list and the drag handles on favorites.
					favoritesContainer.add(new AjaxLink<Void>("showAvailables") {

						@Override
						public void onClick(AjaxRequestTarget target) {
							showAvailables = true;
							target.add(fragment);
						}
						
						@Override
						protected void onConfigure() {
							super.onConfigure();
							
							setVisible(!showAvailables);
						}
						
					});
					fragment.add(favoritesContainer);
					
					// Keeps the user's favorite-id order and skips ids that are no longer
					// accessible.
					favoritesContainer.add(new ListView<Dashboard>("favorites", new LoadableDetachableModel<List<Dashboard>>() {

						@Override
						protected List<Dashboard> load() {
							List<Dashboard> favorites = new ArrayList<>();
							Map<Long, Dashboard> accessibleDashboardMap = new HashMap<>();
							for (Dashboard each: getAccessibleDashboards())
								accessibleDashboardMap.put(each.getId(), each);
							for (Long each: Context.getUser().getFavoriteDashboardIds()) {
								Dashboard dashboard = accessibleDashboardMap.get(each);
								if (dashboard != null)
									favorites.add(dashboard);
							}
							return favorites;
						}
						
					}) {

						@Override
						protected void populateItem(ListItem<Dashboard> item) {
							Dashboard dashboard = item.getModelObject();
							
							Long dashboardId = dashboard.getId();
							// Favorites can be dragged out only while the availables list is
							// shown.
							item.add(new WebMarkupContainer("dragHandle") {

								@Override
								protected void onConfigure() {
									super.onConfigure();
									setVisible(showAvailables);
								}
								
							}.add(new DragBehavior(dashboard.getId().toString(), dashboard.getName())));
							
							Link<?> link = new Link<Void>("link") {

								@Override
								public void onClick() {
									// Passes the id as indexed parameter 0, which the id-based
									// constructor stores as the session's active dashboard.
									setResponsePage(DashboardPage.class, new PageParameters().set(0, dashboardId));
								}
								
							};
							String tooltip = getTooltip(dashboard);
							if (tooltip != null) 
								link.add(new AttributeAppender("title", tooltip));
							link.add(new Label("label", getName(dashboard)));
							item.add(link);
						}
						
					});
					WebMarkupContainer availablesContainer = new WebMarkupContainer("availablesContainer") {

						@Override
						protected void onConfigure() {
							super.onConfigure();
							
							setVisible(showAvailables);
						}
						
					};
					
					// The reverse drop: removes the dragged id from the favorites and saves the
					// user.
					availablesContainer.add(new DropBehavior(".dashboard-organizer .favorites *") {
						
						@Override
						public void onDropped(AjaxRequestTarget target, String dragData) {
							Context.getUser().getFavoriteDashboardIds().remove(Long.valueOf(dragData));
							UserManager.instance.save(Context.getUser());
							target.add(fragment);
						}
						
					});
					fragment.add(availablesContainer);
					
					// Accessible dashboards that are not favorites, kept in the primary-then-name
					// order.
					availablesContainer.add(new ListView<Dashboard>("availables", new LoadableDetachableModel<List<Dashboard>>() {

						@Override
						protected List<Dashboard> load() {
							List<Dashboard> availables = new ArrayList<>();
							for (Dashboard each: getAccessibleDashboards()) {
								if (!Context.getUser().getFavoriteDashboardIds().contains(each.getId()))
									availables.add(each);
							}
							return availables;
						}
						
					}) {

						@Override
						protected void populateItem(ListItem<Dashboard> item) {
							Dashboard dashboard = item.getModelObject();
							
							Long dashboardId = dashboard.getId();
							item.add(new WebMarkupContainer("dragHandle")
								.add(new DragBehavior(dashboard.getId().toString(), dashboard.getName())));
							
							Link<?> link = new Link<Void>("link") {

								@Override
								public void onClick() {
									setResponsePage(DashboardPage.class, new PageParameters().set(0, dashboardId));
								}
								
							};
							link.add(new Label("label", getName(dashboard)));
							String tooltip = getTooltip(dashboard);
							if (tooltip != null) 
								link.add(new AttributeAppender("title", tooltip));
							
							item.add(link);
						}
						
					});
					
					return fragment;
				} else {
					Fragment fragment = new Fragment(componentId, "dashboardMenuFrag", DashboardPage.this);
					// For signed-in users, favorites come first in favorite order, followed by the
					// other accessible dashboards in sorted order. For example, accessible [P1, A,
					// B] with favorites [B] lists B, P1, A. Anonymous visitors see the sorted list
					// unchanged.
					fragment.add(new ListView<Dashboard>("dashboards", new LoadableDetachableModel<List<Dashboard>>() {

						@Override
						protected List<Dashboard> load() {
							List<Dashboard> dashboards = new ArrayList<>();
							if (Context.getUser() != null) {
								Map<Long, Dashboard> map = new HashMap<>();
								for (Dashboard each: getAccessibleDashboards())
									map.put(each.getId(), each);
								for (Long each: Context.getUser().getFavoriteDashboardIds()) {
									Dashboard dashboard = map.get(each);
									if (dashboard != null)
										dashboards.add(dashboard);
								}
								for (Dashboard each: getAccessibleDashboards()) {
									if (!Context.getUser().getFavoriteDashboardIds().contains(each.getId()))
										dashboards.add(each);
								}
							} else {
								dashboards.addAll(getAccessibleDashboards());
							}
							return dashboards;
						}
						
					}) {

						@Override
						protected void populateItem(ListItem<Dashboard> item) {
							Dashboard dashboard = item.getModelObject();
							Link<?> link = new Link<Void>("link") {

								@Override
								public void onClick() {
									setResponsePage(DashboardPage.class, new PageParameters().set(0, dashboard.getId()));
								}
								
							};
							link.add(new Label("label", getName(dashboard)));
							
							String tooltip = getTooltip(dashboard);
							if (tooltip != null) 
								link.add(new AttributeAppender("title", tooltip));
							
							item.add(link);
						}
						
					});
					return fragment;
				}
			}
			
		}.hoverMode(false));
		add(dashboardBtn);
		
		// Shown only for editable dashboards when no gadget is maximized. The first column's width
		// picks the class: for two columns, under 49 gives left-small, over 51 gives left-big, and
		// anything else gives plain two-columns. So 33/66, 66/33 and 49/49 map to those three in
		// turn, and any count other than one or two gives three-columns.
		WebMarkupContainer layoutMenuTrigger = new WebMarkupContainer("layoutMenuTrigger") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(getActiveDashboard().isEditable() && maximized == null);
			}

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				
				String cssClass = tag.getAttribute("class");
				
				List<LayoutColumn> columns = getActiveDashboard().getColumns();
				
				if (columns.size() == 1) {
					cssClass += " one-column";
				} else if (columns.size() == 2) {
					if (columns.get(0).getWidth() < 49)
						cssClass += " two-columns-left-small";
					else if (columns.get(0).getWidth() > 51)
						cssClass += " two-columns-left-big";
					else 
						cssClass += " two-columns";
				} else {
					cssClass += " three-columns";
				}
				tag.put("class", cssClass);
			}
			
		};
		// Uses the same column count and width thresholds as the CSS class so that the icon
		// matches the current layout.
		layoutMenuTrigger.add(new SvgIcon("icon", new AbstractReadOnlyModel<SvgIconType>(){

			@Override
			public SvgIconType getObject() {
				List<LayoutColumn> columns = getActiveDashboard().getColumns();
				if (columns.size() == 1) {
					return IconFontIcon.layout_1_col;
				} else if (columns.size() == 2) {
					if (columns.get(0).getWidth() < 49)
						return IconFontIcon.layout_2_col_r_w;
					else if (columns.get(0).getWidth() > 51)
						return IconFontIcon.layout_2_col_l_w;
					else 
						return IconFontIcon.layout_2_col;
				} else {
					return IconFontIcon.layout_3_col;
				}
			}
			
		}));
		add(layoutMenuTrigger);
		// Each link applies a list of column widths, saves, and redirects to a fresh page without
		// parameters, which keeps the session's active dashboard. The widths are 100; 49/49;
		// 66/33; 33/66; and 33/33/33.
		layoutMenuTrigger.add(new PopupBehavior(){

			@Override
			protected Component getPopup(String componentId) {
				Fragment fragment = new Fragment(componentId, "layoutMenuFrag", DashboardPage.this);
				fragment.add(new IconLink("oneColumn", IconFontIcon.layout_1_col) {

					@Override
					public void onClick() {
						getActiveDashboard().useLayout(EasyList.create(100));
						DashboardManager.instance.save(getActiveDashboard());
						setResponsePage(DashboardPage.class);
					}});
				fragment.add(new IconLink("twoColumns", IconFontIcon.layout_2_col) {

					@Override
					public void onClick() {
						getActiveDashboard().useLayout(EasyList.create(49, 49));
						DashboardManager.instance.save(getActiveDashboard());
						setResponsePage(DashboardPage.class);
					}});
				fragment.add(new IconLink("twoColumnsLeftBig", IconFontIcon.layout_2_col_l_w) {

					@Override
					public void onClick() {
						getActiveDashboard().useLayout(EasyList.create(66, 33));
						DashboardManager.instance.save(getActiveDashboard());
						setResponsePage(DashboardPage.class);
					}});
				fragment.add(new IconLink("twoColumnsLeftSmall", IconFontIcon.layout_2_col_r_w) {

					@Override
					public void onClick() {
						getActiveDashboard().useLayout(EasyList.create(33, 66));
						DashboardManager.instance.save(getActiveDashboard());
						setResponsePage(DashboardPage.class);
					}});
				fragment.add(new IconLink("threeColumns", IconFontIcon.layout_3_col) {

					@Override
					public void onClick() {
						getActiveDashboard().useLayout(EasyList.create(33, 33, 33));
						DashboardManager.instance.save(getActiveDashboard());
						setResponsePage(DashboardPage.class);
					}});
				return fragment;
			}
			
		}.hoverMode(false));

		// Shown only while a gadget is maximized; the fresh page starts with maximized null, so
		// the full column body is rebuilt.
		add(new Link<Void>("restoreLayout") {

			@Override
			public void onClick() {
				setResponsePage(DashboardPage.class);
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(maximized != null);
			}
			
		});

		WebMarkupContainer operationBtn = new WebMarkupContainer("operationMenuTrigger") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(Context.getUser() != null);
			}
			
		};
		operationBtn.add(new SvgIcon("icon", GrommetIcon.configure));
		operationBtn.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				Fragment fragment = new Fragment(componentId, "operationMenuFrag", DashboardPage.this);
				fragment.add(new AjaxLink<Void>("copy") { 

					@Override
					public void onClick(AjaxRequestTarget target) {
						closePopup(target);
						
						new Dialog("Copy Dashboard") {
							
							@Override
							protected Component render(String id) {
								// The copy is made each time the dialog renders its content, and
								// the editor works on that copy rather than on the active
								// dashboard.
								Dashboard copy = DashboardManager.instance.copyAsNew(getActiveDashboard());
								return new DashboardEditor(id, copy);
							}
							
						}.width(600).open(target);
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						setVisible(Context.getUser() != null);
					}
					
				});

				fragment.add(new AjaxLink<Void>("edit") { 

					@Override
					public void onClick(AjaxRequestTarget target) {
						closePopup(target);
						
						new Dialog("Edit Dashboard") {
							
							@Override
							protected Component render(String id) {
								return new DashboardEditor(id, getActiveDashboard());
							}
							
						}.width(600).open(target);
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						setVisible(getActiveDashboard().isEditable());
					}
					
				});

				fragment.add(new AjaxLink<Void>("delete") { 

					@Override
					public void onClick(AjaxRequestTarget target) {
						closePopup(target);
						new ConfirmDialog("Do you really want to delete this dashboard?") {

							@Override
							protected void onConfirm(AjaxRequestTarget target) {
								// The redirected page still has the deleted id in the session; the
								// default model then falls back to the first accessible dashboard.
								DashboardManager.instance.delete(getActiveDashboard());
								setResponsePage(DashboardPage.class);
							}
							
						}.open(target);
					}

					// Only the owner of a saved dashboard (non-null id) sees delete; anonymous
					// viewers and unsaved default dashboards never do.
					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						User user = Context.getUser(); 
						if (user != null && getActiveDashboard().getId() != null)
							setVisible(user.getId().equals(getActiveDashboard().getUser().getId()));
						else 
							setVisible(false);
					}
					
				});

				fragment.add(new AjaxLink<Void>("addNew") { 

					@Override
					public void onClick(AjaxRequestTarget target) {
						closePopup(target);
						
						new Dialog("Add New Dashboard") {
							
							@Override
							protected Component render(String id) {
								return new DashboardEditor(id, new Dashboard());
							}
							
						}.width(600).open(target);
					}

					@Override
					protected void onConfigure() {
						super.onConfigure();
						
						setVisible(Context.getUser() != null);
					}
					
				});
				return fragment;
			}
			
		}.hoverMode(false));
		add(operationBtn);
		
		WebMarkupContainer gadgetMenuTrigger = new WebMarkupContainer("gadgetMenuTrigger") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				setVisible(getActiveDashboard().isEditable() && maximized==null);
			}
			
		};
		gadgetMenuTrigger.add(new SvgIcon("icon", IconFontIcon.widget));
		// Gadgets added from the top toolbar always go into column 0.
		gadgetMenuTrigger.add(new AjaxTypeMenuBehavior<Gadget>() {
			
			@Override
			public void onSelect(AjaxRequestTarget target, Class<Gadget> gadgetClass) {
				closePopup(target);

				addGadget(target, gadgetClass, 0);
			}
			
		}.hoverMode(false));
		
		add(gadgetMenuTrigger);
		
		// Layout with columns when nothing is maximized; otherwise the single maximized gadget
		// fills the body.
		if (maximized == null) {
			Fragment body = new Fragment("dashboardBody", "bodyFrag", this);
			add(body);

			IModel<List<LayoutColumn>> columnsModel = new LoadableDetachableModel<List<LayoutColumn>>() {

				@Override
				protected List<LayoutColumn> load() {
					return getActiveDashboard().getColumns();
				}
				
			};
			
			body.add(columnsView = new ListView<LayoutColumn>("columns", columnsModel) {

				@Override
				protected void populateItem(final ListItem<LayoutColumn> columnItem) {
					// The markup id lets addGadget's script find this column element and append a
					// placeholder div to it.
					columnItem.setOutputMarkupId(true);
					
					// The last column's class attribute is replaced with "last layout-column".
					if (columnItem.getIndex() == getActiveDashboard().getColumns().size()-1)
						columnItem.add(new AttributeModifier("class", "last layout-column"));
					
					LayoutColumn column = columnItem.getModelObject();
					columnItem.add(new AttributeModifier("style", "width:" + column.getWidth() + "%;"));
					
					RepeatingView columnView = new RepeatingView("gadgets");
					columnItem.add(columnView);
					
					// One panel per stored gadget document; the panel's GadgetPosition is its
					// column index and its row index in that column.
					for (int rowIndex=0; rowIndex<column.getGadgetDOMs().size(); rowIndex++) {
						GadgetPosition position = new GadgetPosition(columnItem.getIndex(), rowIndex);
						columnView.add(new GadgetPanel(columnView.newChildId(), position));
					}
					WebMarkupContainer gadgetMenuTrigger = new WebMarkupContainer("addGadget");
					gadgetMenuTrigger.add(new AjaxTypeMenuBehavior<Gadget>() {

						@Override
						public void onSelect(AjaxRequestTarget target, Class<Gadget> gadgetClass) {
							closePopup(target);

							addGadget(target, gadgetClass, columnItem.getIndex());
						}
						
					}.hoverMode(false));
					
					columnItem.add(gadgetMenuTrigger);
				}
				
			});
			
			// Drag sorting is attached only to editable dashboards.
			if (getActiveDashboard().isEditable()) {
				body.add(new SortBehavior() {
					
					@Override
					protected void onSort(AjaxRequestTarget target, final SortPosition from, final SortPosition to) {
						if (checkSynchronous()) {
							final Dashboard dashboard = getActiveDashboard();

							final List<List<GadgetPosition>> gadgetPositions = new ArrayList<>();
							for (int i=0; i<dashboard.getColumns().size(); i++) {
								gadgetPositions.add(new ArrayList<>());
								for (int j=0; j<dashboard.getColumns().get(i).getGadgetDOMs().size(); j++) {
									// Placeholder positions; a passing checkSynchronous guarantees
									// that the visitor overwrites every one of them.
									gadgetPositions.get(i).add(new GadgetPosition(0, 0));
								}
							}

							VersionedDocument dom = dashboard.getColumns().get(from.getListIndex()).getGadgetDOMs().remove(from.getItemIndex());
							dashboard.getColumns().get(to.getListIndex()).getGadgetDOMs().add(to.getItemIndex(), dom);
							
							DashboardManager.instance.save(dashboard);
							
							getPage().visitChildren(GadgetPanel.class, new IVisitor<GadgetPanel, Void>() {

								@Override
								public void component(GadgetPanel object, IVisit<Void> visit) {
									GadgetPosition position = object.getPosition();
									gadgetPositions.get(position.getColumnIndex()).set(position.getRowIndex(), position);
								}
								
							});
							
							GadgetPosition position = gadgetPositions.get(from.getListIndex()).remove(from.getItemIndex());
							gadgetPositions.get(to.getListIndex()).add(to.getItemIndex(), position);
							
							for (int i=0; i<gadgetPositions.size(); i++) {
								for (int j=0; j<gadgetPositions.get(i).size(); j++) {
									position = gadgetPositions.get(i).get(j);
									position.setColumnIndex(i);
									position.setRowIndex(j);
								}
							}
						}
					}
				}.sortable(".layout-column").connectWith(".layout-column")
						.handle(">.head").placeholder("gadget-placeholder")
						.distance(5).itemIndex("ui.item.parent().find('>.gadget').index(ui.item)")
						.items(">.gadget").change("function(){decorateDashboard();}")
						.update("function(){decorateDashboard();}"));
			}
		} else {
			add(new GadgetPanel("dashboardBody", maximized));
		}
	}
	
	/**
	 * Adds its icon child during initialization, so subclasses supply only onClick.
	 */
	private static abstract class IconLink extends Link<Void> {

		private final SvgIconType iconType;
		
		public IconLink(String id, SvgIconType iconType) {
			super(id);
			this.iconType = iconType;
		}
		
		@Override
		protected void onInitialize() {
			super.onInitialize();
			
			add(new SvgIcon("icon", iconType));
		}
		
	}
	
	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		
		// Runs the client-side decoration on every full page load; addGadget and the sort
		// callbacks run it again after partial updates.
		response.renderOnLoadJavaScript("decorateDashboard();");
	}
	
	@Override
	protected int getAjaxRefreshInterval() {
		// The setting is in seconds and is returned in milliseconds; for example, 30 gives 30000.
		return CacheManager.instance.getSystemSetting().getAutoRefreshInterval()*1000;
	}

	/**
	 * Opens a settings dialog for a new gadget made by its no-argument constructor, and any
	 * instantiation failure is rethrown unchecked. On save, the gadget document is appended to the
	 * chosen column and saved. A new panel is then created at row size-1; for example, a column
	 * holding 2 gadgets gets position (column, 2).
	 */
	private void addGadget(AjaxRequestTarget target, final Class<? extends Gadget> gadgetClass, final int columnIndex) {
		new Dialog("Gadget Setting") {

			@Override
			protected Component render(String id) {
				Gadget gadget;
				try {
					gadget = gadgetClass.newInstance();
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}

				return new GadgetEditor(id, gadget) {

					@Override
					protected void onGadgetSaved(AjaxRequestTarget target) {
						if (checkSynchronous()) {
							Dashboard dashboard = getActiveDashboard();
							
							LayoutColumn column = dashboard.getColumns().get(columnIndex);
							column.getGadgetDOMs().add(VersionedDocument.fromBean(gadget));
							
							DashboardManager.instance.save(dashboard);
							
							RepeatingView columnView = (RepeatingView) columnsView.get(columnIndex).get("gadgets");
							GadgetPanel gadgetPanel = new GadgetPanel(columnView.newChildId(), 
									new GadgetPosition(columnIndex, column.getGadgetDOMs().size()-1));
							columnView.add(gadgetPanel);
							
							target.add(gadgetPanel);
							
							// An Ajax update can only replace an element that already exists, so
							// this script first inserts an empty div carrying the new panel's
							// markup id into the column element, and the panel's markup then
							// replaces it.
							String scriptTemplate = "var element = document.createElement('div');"
									+ "element.id='%s'; document.getElementById('%s').appendChild(element);";
							
							target.prependJavaScript(String.format(scriptTemplate, 
									gadgetPanel.getMarkupId(), columnView.getParent().getMarkupId()));
							target.appendJavaScript("decorateDashboard();");
							
							Session.get().info("Gadget setting saved.");
						}
					}
					
				};
			}
			
		}.width(900).open(target);
	}

	/**
	 * The list is loaded at most once per request and reloaded after onDetach.
	 */
	private List<Dashboard> getAccessibleDashboards() {
		return accessibleDashboardsModel.getObject();
	}
	
	@Nullable
	public GadgetPosition getMaximized() {
		return maximized;
	}

	public void setMaximized(@Nullable GadgetPosition maximized) {
		this.maximized = maximized;
	}

	/**
	 * A dashboard without an owner uses its description. For an owner whose name is not loaded,
	 * the full user is read from the cache, and Validate.notNull throws if it is missing. For
	 * another user's dashboard the tooltip becomes "description (shared by owner)", or "shared by
	 * owner" when there is no description. For the viewer's own dashboard it is the description,
	 * or null.
	 */
	@Nullable
	private String getTooltip(Dashboard dashboard) {
		User user = dashboard.getUser();
		if (user == null) {
			return dashboard.getDescription();
		} else {
			if (user.getName() == null) {
				user = CacheManager.instance.getUser(user.getId());
				Validate.notNull(user);
			}
			if (!ObjectUtils.equals(user, Context.getUser())) {
				String tooltip = dashboard.getDescription();
				if (tooltip != null)
					tooltip = tooltip + " (shared by " + user.getDisplayName() + ")";
				else
					tooltip = "shared by " + user.getDisplayName();
				return tooltip;
			} else if (dashboard.getDescription() != null) {
				return dashboard.getDescription();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Every branch returns the dashboard's own name; when the owner's name is not loaded, the
	 * owner is read from the cache, and Validate.notNull throws IllegalArgumentException if it is
	 * missing.
	 */
	private String getName(Dashboard dashboard) {
		User user = dashboard.getUser();
		if (user == null) {
			return dashboard.getName();
		} else {
			if (user.getName() == null) {
				user = CacheManager.instance.getUser(user.getId());
				Validate.notNull(user);
			}
			return dashboard.getName();
		}
	}
	
	/**
	 * Confirms that the rendered panels still match the stored dashboard before any change to
	 * gadgets. With a maximized gadget, its position only has to be in range. Otherwise, each
	 * GadgetPanel must claim a distinct in-range slot, and every stored slot must be claimed. Any
	 * failure adds a session warning and returns false.
	 */
	protected boolean checkSynchronous() {
		Dashboard dashboard = getActiveDashboard();
		if (maximized != null) {
			int column = maximized.getColumnIndex();
			int row = maximized.getRowIndex();
			if (column >= dashboard.getColumns().size() 
					|| row >= dashboard.getColumns().get(column).getGadgetDOMs().size()) {
				Session.get().warn("Dashboard is out of sync. Please refresh the page and try again.");
				return false;
			} else {
				return true;
			}
		} else {
			final List<List<Boolean>> positionFlags = new ArrayList<>();
			for (int i=0; i<dashboard.getColumns().size(); i++) {
				positionFlags.add(new ArrayList<>());
				for (int j=0; j<dashboard.getColumns().get(i).getGadgetDOMs().size(); j++) {
					positionFlags.get(i).add(false);
				}
			}
			
			// visit.stop with the panel makes visitChildren return it, which marks a position that
			// is out of range or claimed twice. For example, stored columns of sizes [2,1] accept
			// panels at (0,0), (0,1) and (1,0), but a panel at (1,1) stops the visit.
			Component violated = visitChildren(GadgetPanel.class, new IVisitor<GadgetPanel, Component>() {

				@Override
				public void component(GadgetPanel object, IVisit<Component> visit) {
					GadgetPosition position = object.getPosition();
					int column = position.getColumnIndex();
					int row = position.getRowIndex();
					if (column >= positionFlags.size() 
							|| row >= positionFlags.get(column).size() 
							|| positionFlags.get(column).get(row)) {
						visit.stop(object);
					} else {
						positionFlags.get(column).set(row, true);
					}
				}
				
			});
			if (violated != null) {
				Session.get().warn("Dashboard is out of sync. Please refresh the page and try again.");
				return false;
			}
			
			// Catches stored gadgets that no panel claims, for example after another session added
			// one.
			for (int i=0; i<positionFlags.size(); i++) {
				for (int j=0; j<positionFlags.get(i).size(); j++) {
					if (!positionFlags.get(i).get(j)) {
						Session.get().warn("Dashboard is out of sync. Please refresh the page and try again.");
						return false;
					}
				}
			}
			return true;
		}
	}

	public boolean isFailsafe() {
		return failsafe;
	}
	
	/**
	 * Wicket detaches the default model by itself, but this field model has to be detached here,
	 * or the cached list would carry over into later requests.
	 */
	@Override
	protected void onDetach() {
		if (accessibleDashboardsModel != null)
			accessibleDashboardsModel.detach();
		super.onDetach();
	}
	
}
