/*
 * Resolves its gadget from the page's active dashboard by position on every call, falling back to
 * a FailsafeGadget when nothing is there, and rebuilds head and body before each render. The edit
 * link opens a GadgetEditor dialog whose save hook replaces the stored DOM at the position and
 * saves the dashboard. Delete removes that DOM and reloads the page, and maximize opens a new
 * DashboardPage on a copy of the position. Both writes happen only when the page's
 * checkSynchronous passes. Failures in rendering head or body are logged and replaced by a title
 * label or an error panel.
 */
package com.welremex.quickbuild.web.page.dashboard;

import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.extensionpoint.support.GadgetErrorPanel;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.dialog.Dialog;

import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the gadget at a position of the active dashboard of the {@link DashboardPage}: its head 
 * with the edit, maximize and delete operations, and its body. The position object may be 
 * changed in place when gadgets are moved, so the gadget is looked up again at each render.
 */
@SuppressWarnings("serial")
public class GadgetPanel extends Panel {

	private static final Logger logger = LoggerFactory.getLogger(GadgetPanel.class);
	
	/**
	 * Read at click and render time rather than copied, since its column and row may be changed in
	 * place.
	 */
	private final GadgetPosition position;
	
	public GadgetPanel(String id, GadgetPosition position) {
		super(id);
		this.position = position;
	}

	public GadgetPosition getPosition() {
		return position;
	}
	
	private DashboardPage getDashboardPage() {
		return (DashboardPage) getPage();
	}
	
	/**
	 * A null means the active dashboard holds nothing at this position; the placeholder keeps
	 * rendering working and hides the edit link.
	 */
	private Gadget getGadget() {
		Gadget gadget = getDashboardPage().getActiveDashboard().getGadget(position);
		if (gadget == null)
			gadget = new FailsafeGadget("Gadget not found", "Dashboard is out of sync. Please refresh the page.");
		return gadget;
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		setOutputMarkupId(true);
		add(AttributeAppender.append("class", "gadget"));
		// Evaluated on each render, so the CSS class follows whatever gadget currently sits at the
		// position.
		add(AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return getGadget().getCssClass();
			}
			
		}));
	}

	@Override
	protected void onBeforeRender() {
		// the gadget at the position may change between renders, so head and body are rebuilt
		addOrReplace(newHead("head"));
		addOrReplace(newBody("body"));
		super.onBeforeRender();
	}

	private Component newHead(String id) {
		WebMarkupContainer head = new WebMarkupContainer(id);
		
		Gadget gadget = getGadget();
		Component title;
		// A gadget whose head fails still shows its plain title, so the edit, maximize and delete
		// links stay usable.
		try {
			title = gadget.renderHead("title");
		} catch (Exception e) {
			logger.error("Error rendering gadget head.", e);
			title = new org.apache.wicket.markup.html.basic.Label("title", gadget.getTitle());
		}
		head.add(title);
		
		head.add(new AjaxLink<Void>("edit") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				new Dialog("Gadget Setting") {

					@Override
					protected Component render(String id) {
						return new GadgetEditor(id, getGadget()) {

							@Override
							protected void onGadgetSaved(AjaxRequestTarget target) {
								// Writes only if the page still matches the stored dashboard; the
								// gadget's DOM replaces the entry at the row, then this panel is
								// redrawn and the page script re-decorates the dashboard.
								if (getDashboardPage().checkSynchronous()) {
									Dashboard dashboard = getDashboardPage().getActiveDashboard();
									dashboard.getColumns().get(position.getColumnIndex()).getGadgetDOMs()
											.set(position.getRowIndex(), VersionedDocument.fromBean(getGadget()));
									DashboardManager.instance.save(dashboard);
									target.add(GadgetPanel.this);
									target.appendJavaScript("decorateDashboard();");
									Session.get().info("Gadget setting saved.");
								}
							}
							
						};
					}
					
				}.width(900).open(target);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Hidden for read-only dashboards and for placeholders, which have no real
				// settings to edit.
				setVisible(getDashboardPage().getActiveDashboard().isEditable() 
						&& !(getGadget() instanceof FailsafeGadget));
			}
			
		});
		
		head.add(new Link<Void>("maximize") {

			@Override
			public void onClick() {
				DashboardPage page = new DashboardPage();
				// A new position object is passed, so the maximized page does not share this
				// panel's mutable instance.
				page.setMaximized(new GadgetPosition(position.getColumnIndex(), position.getRowIndex()));
				setResponsePage(page);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// On a maximized page both this link and delete are hidden.
				setVisible(getDashboardPage().getMaximized() == null);
			}
			
		});
		
		head.add(new Link<Void>("delete") {

			@Override
			public void onClick() {
				// Removing by row index shifts the later gadgets in the column up: deleting row 1
				// of [A, B, C] leaves [A, C]. The full page reload then rebuilds every panel with
				// fresh positions.
				if (getDashboardPage().checkSynchronous()) {
					Dashboard dashboard = getDashboardPage().getActiveDashboard();
					dashboard.getColumns().get(position.getColumnIndex()).getGadgetDOMs().remove(position.getRowIndex());
					DashboardManager.instance.save(dashboard);
				}
				setResponsePage(DashboardPage.class);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(getDashboardPage().getActiveDashboard().isEditable() 
						&& getDashboardPage().getMaximized() == null);
			}
			
		}.add(new ConfirmBehavior("Do you really want to delete this gadget?")));
		
		return head;
	}
	
	private Component newBody(String id) {
		// In failsafe mode no gadget body code runs at all.
		if (getDashboardPage().isFailsafe()) 
			return new GadgetErrorPanel(id, "Gadget is not rendered in failsafe mode.");
		
		// Failures are caught per gadget, so one broken gadget does not break the dashboard page,
		// and its exception message is shown in place.
		try {
			return getGadget().renderBody(id);
		} catch (Exception e) {
			logger.error("Error rendering gadget.", e);
			return new GadgetErrorPanel(id, "Error rendering gadget: " + e.getMessage());
		}
	}
	
}
