/*
 * Base of the admin pages. It builds one menu entry per section and marks the entry whose page, or
 * a related page, is being shown. Access is limited by isAuthorized to administrators, and every
 * subclass inherits this unless it overrides it.
 */
package com.welremex.quickbuild.web.page.administration;

import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.page.MainPage;
import com.welremex.quickbuild.web.page.administration.audit.AuditLogPage;
import com.welremex.quickbuild.web.page.administration.group.GroupEdit;
import com.welremex.quickbuild.web.page.administration.group.GroupManagement;
import com.welremex.quickbuild.web.page.administration.permissionset.PermissionSetEdit;
import com.welremex.quickbuild.web.page.administration.permissionset.PermissionSetManagement;
import com.welremex.quickbuild.web.page.administration.plugin.AbstractPluginSettingEditPage;
import com.welremex.quickbuild.web.page.administration.plugin.PluginManagement;
import com.welremex.quickbuild.web.page.administration.security.AuthenticatorEdit;
import com.welremex.quickbuild.web.page.administration.security.SecuritySettingPage;
import com.welremex.quickbuild.web.page.administration.user.UserEdit;
import com.welremex.quickbuild.web.page.administration.user.UserManagement;

import org.apache.wicket.Page;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.repeater.RepeatingView;

/**
 * Base of the administration pages: only administrators may open them, and each shows the 
 * administration menu with the current section marked.
 */
@SuppressWarnings("serial")
public abstract class AdministrationPage extends MainPage {

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// Each entry is a child container with a generated id. The calls below fix the menu order.
		RepeatingView menu = new RepeatingView("administrationMenu");
		add(menu);
		
		addMenuItem(menu, "System Setting", SystemSettingEdit.class);
		addMenuItem(menu, "Security Setting", SecuritySettingPage.class, AuthenticatorEdit.class);
		addMenuItem(menu, "Users", UserManagement.class, UserEdit.class);
		addMenuItem(menu, "Groups", GroupManagement.class, GroupEdit.class);
		addMenuItem(menu, "Permission Sets", PermissionSetManagement.class, PermissionSetEdit.class);
		addMenuItem(menu, "Plugins", PluginManagement.class, AbstractPluginSettingEditPage.class);
		addMenuItem(menu, "Audit Log", AuditLogPage.class);
	}
	
	@SafeVarargs
	private final void addMenuItem(RepeatingView menu, String title, Class<? extends Page> pageClass, 
			Class<? extends Page>... relatedPageClasses) {
		WebMarkupContainer item = new WebMarkupContainer(menu.newChildId());
		menu.add(item);
		
		BookmarkablePageLink<Void> link = new BookmarkablePageLink<Void>("link", pageClass);
		link.add(new Label("title", title));
		item.add(link);
		
		// isInstance also matches subclasses. For example, a concrete page extending
		// AbstractPluginSettingEditPage marks "Plugins". A page that is no instance of any listed
		// class leaves every entry unmarked.
		boolean active = pageClass.isInstance(this);
		for (Class<? extends Page> each: relatedPageClasses) {
			if (each.isInstance(this))
				active = true;
		}
		// More than one entry can be marked if this page is an instance of classes from several
		// entries.
		if (active)
			item.add(AttributeAppender.append("class", "active"));
	}

	@Override
	protected boolean isAuthorized() {
		// The check is made per page, so each subclass is restricted to administrators without
		// extra code.
		return SecurityHelper.isAdmin();
	}

	@Override
	protected String getPageTitle() {
		return "Administration - QuickBuild";
	}
	
}
