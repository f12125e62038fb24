/*
 * Lets an administrator edit which groups hold which permissions on one configuration, and lists
 * the authorizations it inherits from ancestors. On load, the configuration's own authorizations
 * are copied into an AuthorizationListEditBean, which a PropertyEditor edits through an
 * EditContext. On submit, the validated beans are rebuilt as Authorization objects and handed to
 * AuthorizationManager in one call, and the page then redirects to itself. Below the form, a
 * read-only table shows each group that is not authorized here, together with the authorization
 * from its nearest ancestor.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.entitymanager.AuthorizationManager;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class AuthorizedGroupsPage extends ConfigurationPage {

	public AuthorizedGroupsPage(PageParameters params) {
		this(params.get(0).toLong());
	}
	
	public AuthorizedGroupsPage(Long configurationId) {
		super(configurationId);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final AuthorizationListEditBean authorizationListBean = new AuthorizationListEditBean();
		for (Authorization authorization: getConfiguration().getAuthorizations()) {
			AuthorizationEditBean bean = new AuthorizationEditBean();
			bean.setGroupName(authorization.getGroup().getName());
			// Copying into a new HashSet gives the bean its own set, so editing it leaves the
			// entity's permission list untouched.
			bean.setPermissions(new HashSet<>(authorization.getPermissions()));
			authorizationListBean.getAuthorizations().add(bean);
		}
		
		final EditContext editContext = new EditContext(authorizationListBean);		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				// Validation runs before anything is updated, and the bean is changed and saved
				// only when no error was found, so a failed submit leaves stored authorizations as
				// they were.
				editContext.validate(false);
				
				boolean hasError = false;
				
				if (editContext.hasError()) 
					hasError = true;
				
				if (!hasError) {
					// This copies editor values back into authorizationListBean, and it must come
					// before the loop below, which reads the bean.
					editContext.update(authorizationListBean);
					
					// A fresh Authorization is built for every row, and the complete list is
					// passed in a single authorize call.
					List<Authorization> authorizations = new ArrayList<>();
					
					for (AuthorizationEditBean bean: authorizationListBean.getAuthorizations()) {
						Authorization authorization = new Authorization();
						authorization.setGroup(GroupManager.instance.get(bean.getGroupName()));
						authorization.setConfiguration(getConfiguration());
						authorization.setPermissions(new ArrayList<>(bean.getPermissions()));
						authorizations.add(authorization);
					}
					
					AuthorizationManager.instance.authorize(getConfiguration(), authorizations);
					getSession().info("Group authorizations have been saved.");
					// Redirecting to a new instance for the same configuration rebuilds the form
					// and the inherited table from the saved data, while the info message travels
					// in the session.
					setResponsePage(AuthorizedGroupsPage.class, ConfigurationPage.params4(getConfiguration().getId()));
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		add(form);
		
		form.add(new PropertyEditor("editor", AuthorizationListEditBean.class, editContext.getProperty("authorizations")));
		
		// LinkedHashMap keeps first-seen order, e.g. child has dev, parent has dev and qa, root
		// has ops: the map holds dev from child, qa from parent and ops from root.
		Map<Group, Authorization> inheritedAuthorizations = new LinkedHashMap<>();
		
		// Walk up to the root; the nearest configuration defining a group wins
		Configuration configuration = getConfiguration();
		while (configuration != null) {
			for (Authorization authorization: configuration.getAuthorizations())
				inheritedAuthorizations.putIfAbsent(authorization.getGroup(), authorization);
			configuration = configuration.getParent();
		}
		
		List<IColumn<Authorization>> columns = new ArrayList<>();
		
		final List<Authorization> inheritedAuthorizationList = new ArrayList<>();
		
		for (Authorization authorization: inheritedAuthorizations.values()) {
			// Entries owned by the current configuration are dropped, leaving qa and ops in the
			// example; dev is edited in the form above instead.
			if (!authorization.getConfiguration().equals(getConfiguration()))
				inheritedAuthorizationList.add(authorization);
		}
		
		columns.add(new AbstractColumn<Authorization>(new Model<String>("Group Name")) {

			@Override
			public void populateItem(Item<ICellPopulator<Authorization>> cellItem, 
					String componentId, IModel<Authorization> rowModel) {
				cellItem.add(new Label(componentId, rowModel.getObject().getGroup().getName()));
			}
			
		});
		columns.add(new AbstractColumn<Authorization>(new Model<String>("Permissions")) {

			@Override
			public void populateItem(Item<ICellPopulator<Authorization>> cellItem, 
					String componentId, IModel<Authorization> rowModel) {
				// Permissions are joined with newlines so MultilineText shows one per line.
				cellItem.add(new MultilineText(componentId, 
						Model.of(StringUtils.join(rowModel.getObject().getPermissions(), "\n"))));
			}
			
		});

		columns.add(new AbstractColumn<Authorization>(new Model<String>("Inherited From")) {

			@Override
			public void populateItem(Item<ICellPopulator<Authorization>> cellItem, 
					String componentId, IModel<Authorization> rowModel) {
				// The fragment markup comes from this page, and the link opens this same page for
				// the ancestor configuration that defines the authorization.
				Fragment fragment = new Fragment(componentId, "configurationLinkFrag", AuthorizedGroupsPage.this);
				Link<Void> link = new BookmarkablePageLink<Void>("link", AuthorizedGroupsPage.class, 
						ConfigurationPage.params4(rowModel.getObject().getConfiguration().getId()));
				link.add(new Label("label", rowModel.getObject().getConfiguration().getPathName()));
				fragment.add(link);
				cellItem.add(fragment);
			}
			
		});

		add(new DefaultDataTable<Authorization>("inheritedAuthorizations", 
				columns, new DataProvider<Authorization>() {

			@Override
			public IModel<Authorization> model(Authorization object) {
				return Model.of(object);
			}

			@Override
			public Iterator<Authorization> iterator(int first, int count) {
				// The first and count arguments are ignored and the whole list is returned, which
				// works because rows per page is Integer.MAX_VALUE, so only one page ever exists.
				return inheritedAuthorizationList.iterator();
			}

			@Override
			public int size() {
				return inheritedAuthorizationList.size();
			}

		}, Integer.MAX_VALUE));
	}

	@Override
	protected boolean isAuthorized() {
		// Only administrators may open this page, whatever permissions a group holds on the
		// configuration.
		return SecurityHelper.isAdmin();
	}

}
