/*
 * Builds a form with a name field and a bean editor over the dashboard. On save the bean editor is
 * validated first, then the name is checked, then the edits are written into a freshly loaded
 * instance for a persisted dashboard or into the given object for a new one. A missing owner falls
 * back to the current user before the per-owner name uniqueness check. After a new dashboard is
 * saved, it joins the current user's favorites when that user owns it, becomes the session's
 * active dashboard, and the page is reloaded. Cancel only closes the dialog.
 */
package com.welremex.quickbuild.web.page.dashboard;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.DashboardManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.component.dialog.Dialog;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * Edits name, description and other settings of a dashboard in a dialog. A new (or copied) 
 * dashboard is saved as owned by the current user and becomes the active one.
 */
@SuppressWarnings("serial")
public class DashboardEditor extends Panel {

	/**
	 * Supplies the initial values and the id; for a persisted dashboard the edits are written to a
	 * reloaded instance at save time, not to this object.
	 */
	private final Dashboard dashboard;
	
	public DashboardEditor(String id, Dashboard dashboard) {
		super(id);
		this.dashboard = dashboard;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// only administrators may hand a dashboard over to another owner
		final EditContext editContext;
		// A dashboard with no owner yet takes the restricted branch even for administrators, and
		// its owner is then filled in from the current user during save.
		if (SecurityHelper.isAdmin() && dashboard.getUser() != null)
			editContext = new EditContext(dashboard);
		else
			editContext = new EditContext(dashboard, new String[]{"user"}, true);
		
		// The name is kept outside the bean editor so it can be trimmed and checked for uniqueness
		// before it is set.
		final Model<String> nameModel = Model.of(dashboard.getName());
		
		final Form<?> form = new Form<Void>("form");
		// Lets the Ajax handlers re-render the whole form, including its feedback panel, through
		// target.add(form).
		form.setOutputMarkupId(true);
		add(form);
		
		form.add(new FeedbackPanel("feedback"));
		form.add(new TextField<String>("name", nameModel));
		form.add(new BeanEditor("editor", editContext));
		form.add(new AjaxButton("save") {

			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				// Validation runs first, but a blank name is reported before any bean editor
				// error; whitespace-only input trims to null and is rejected.
				editContext.validate(false);
				String name = StringUtils.trimToNull(nameModel.getObject());
				if (name == null) {
					error("Name of the dashboard should be specified.");
					target.add(form);
					return;
				}
				if (editContext.hasError()) {
					error("Fix errors below.");
					target.add(form);
					return;
				}
				
				// A null id marks a new or copied dashboard, which is edited in place; otherwise
				// the stored one is reloaded and receives the edits.
				Dashboard dashboard = DashboardEditor.this.dashboard;
				if (dashboard.getId() != null)
					dashboard = DashboardManager.instance.load(dashboard.getId());
				editContext.update(dashboard);
				// The owner must be set before the lookup below, because name uniqueness is
				// checked per owner.
				if (dashboard.getUser() == null)
					dashboard.setUser(Context.getUser());
				
				Dashboard sameName = DashboardManager.instance.get(dashboard.getUser(), name);
				// A match with the same id is the dashboard itself, so keeping the old name
				// passes; a new dashboard has a null id, so any match is a conflict.
				if (sameName != null && !sameName.getId().equals(dashboard.getId())) {
					error("Another dashboard with name '" + name + "' already exists.");
					target.add(form);
					return;
				}
				dashboard.setName(name);
				
				// Taken before save, because the id that save assigns to a new dashboard is used
				// below for favorites and the active dashboard.
				boolean isNew = dashboard.getId() == null;
				DashboardManager.instance.save(dashboard);
				
				if (isNew) {
					User user = Context.getUser();
					// The owner can differ from the current user when a new dashboard already
					// carries another owner; the contains check keeps duplicate ids out of the
					// favorites.
					if (user != null && user.equals(dashboard.getUser()) 
							&& !user.getFavoriteDashboardIds().contains(dashboard.getId())) {
						user.getFavoriteDashboardIds().add(dashboard.getId());
						UserManager.instance.save(user);
					}
					WebSession.get().setActiveDashboardId(dashboard.getId());
				}
				// The message goes to the session because the response is a new page, where
				// component feedback would not survive.
				getSession().info("Dashboard saved.");
				setResponsePage(DashboardPage.class);
			}
			
			// Re-renders the form so Wicket's own conversion and required-value errors appear in
			// the feedback panel.
			@Override
			protected void onError(AjaxRequestTarget target, Form<?> form) {
				target.add(form);
			}
			
		});
		form.add(new AjaxLink<Void>("cancel") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				Dialog.close(target, DashboardEditor.this);
			}
			
		});
	}
	
}
