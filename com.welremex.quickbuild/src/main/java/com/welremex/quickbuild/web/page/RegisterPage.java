/*
 * Lets a visitor register: the form edits a new user's properties together with the user settings
 * of each enabled plugin that defines a settings class. A valid submit creates the account, adds
 * it to the "register" group, signs it in and returns to the home page. One EditContext per plugin
 * is paired with the plugin id at initialization, and that same list drives both the editors shown
 * in the form and the validation and conversion on submit. An optional post-registration script
 * from the system setting then runs on a background executor.
 */
package com.welremex.quickbuild.web.page;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.EasyMap;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.web.WebSession;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterPage extends BasePage {
	private static final Logger logger = LoggerFactory.getLogger(RegisterPage.class);
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// This user only seeds the editor; on submit the edited values are copied into a fresh
		// User.
		User user = new User();
		// The subscriptions and authenticator properties are left out of the form.
		final EditContext editContext = new EditContext(user, new String[]{"subscriptions", "authenticator"}, true);
		
		final List<Pair<String, EditContext>> pluginSettingEditContexts = new ArrayList<>();
		// Each enabled plugin with a user setting class gets an editor over a new default
		// instance. If instantiation fails, page construction aborts with an unchecked exception.
		for (Plugin plugin: PluginManager.instance.getPlugins()) {
			if (plugin.isEnabled() && plugin.getUserSettingClass() != null) { 
				try {
					pluginSettingEditContexts.add(new Pair<String, EditContext>(plugin.getId(), new EditContext(plugin.getUserSettingClass().newInstance())));
				} catch (Exception e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			}
		}
		
		Form<?> form;
		add(form = new Form("form") {

			@Override
			protected void onSubmit() {
				// Every context is validated without stopping at the first failure, so each editor
				// can show its errors at once.
				editContext.validate(false);
				
				boolean hasError = false;
				if (editContext.hasError())
					hasError = true;
				
				for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
					pair.getSecond().validate(false);
					if (pair.getSecond().hasError())
						hasError = true;
				}
				
				if (!hasError) {
					User user = new User();
					editContext.update(user);
					
					// Names must be unique. If a user with the same name exists, an error goes on
					// the name field and the method returns before anything is saved.
					User foundUser = UserManager.instance.get(user.getName());
					if (foundUser != null) {
						editContext.getProperty("name").setError("This name is already used by another user.");
						return;
					} else {
						for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
							// The plugin is looked up again by id. Validate.notNull throws
							// IllegalArgumentException if the plugin or its setting class is no
							// longer there.
							Plugin plugin = PluginManager.instance.getPlugin(pair.getFirst());
							Validate.notNull(plugin);
							Validate.notNull(plugin.getUserSettingClass());
							
							Object pluginSetting;
							try {
								pluginSetting = plugin.getUserSettingClass().newInstance();
							} catch (Exception e) {
								throw ExceptionUtils.wrapAsUnchecked(e);
							}
							pair.getSecond().update(pluginSetting);
							// Each plugin setting is stored on the user as a versioned document
							// keyed by plugin id.
							user.getPluginSettingDOMs().put(plugin.getId(), VersionedDocument.fromBean(pluginSetting));
						}

						Membership membership = new Membership();
						membership.setUser(user);
						// Every self-registered user joins the "register" group, which must exist.
						Group register = GroupManager.instance.get("register");
						Validate.notNull(register);
						membership.setGroup(register);
						user.getMemberships().add(membership);
						
						// The user is saved before the membership that refers to it.
						UserManager.instance.save(user);
						MembershipManager.instance.save(membership);

						// Signs the new user in for this session.
						WebSession.get().setUserId(user.getId());
						
						final String script = SettingManager.instance.getSystemSetting().getPostRegistrationScript();
						if (script != null) {
							final Long userId = user.getId();
							// The script runs off the request thread. It therefore reloads the
							// user by id, and it logs failures instead of passing them on.
							Quickbuild.getInstance().getExecutor().execute(new Runnable() {
								
								@Override
								public void run() {
									try {
										User user = UserManager.instance.load(userId);
										ScriptEngine.instance.evaluate(script, Context.buildEvalContext(null, EasyMap.create("user", user)));
									} catch (Exception e) {
										logger.error("Error executing post-register script", e);
									}
								}
								
							});
						}						
						
						setResponsePage(getApplication().getHomePage());
					}
				}
				super.onSubmit();
			}
			
		});
		form.add(new BeanEditor("editor", editContext));
		
		RepeatingView pluginSettingEditorsView = new RepeatingView("pluginSettingEditors");
		for (Pair<String, EditContext> pair: pluginSettingEditContexts) {
			pluginSettingEditorsView.add(new BeanEditor(pluginSettingEditorsView.newChildId(), pair.getSecond()));
		}
		form.add(pluginSettingEditorsView);
	}

	@Override
	protected boolean isAuthorized() {
		// The page is reachable only while self-registration is enabled.
		return SecurityHelper.isSelfRegisterEnabled();
	}
	
	@Override
	protected String getBodyCssClass() {
		return "gray-body";
	}
}
