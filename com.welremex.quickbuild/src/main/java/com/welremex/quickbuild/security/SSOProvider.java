package com.welremex.quickbuild.security;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.entitymanager.GroupManager;
import com.welremex.quickbuild.extensionpoint.SSOProviderProvider;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.wicket.Component;
import org.hibernate.validator.constraints.NotEmpty;

@ImplementationProvider(method = "getImplementations")
public abstract class SSOProvider extends TypeInstance {

	private static final long serialVersionUID = 1L;

	private boolean disabled = false;
	
	private String loginNameConversion = "return userName";
	
	private String groupNameConversion = "groovy:\nreturn com.welremex.quickbuild.validation.validator.NameValidator.correct(groupName)"; 
	
	private String defaultGroupName;

	@Editable(order=30, description="Check this if you want to temporarily disable this provider.")
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Editable(order=9900, description="Optionally specify a script to transform login name provided by this SSO into a "
			+ "Quickbuild login name. The preset variable <b>userName</b> represents the login name provided by this SSO, "
			+ "and evaluation result represents the login name to be used in QuickBuild")
	@Advanced
	@NotEmpty
	@Script
	public String getLoginNameConversion() {
		return loginNameConversion;
	}

	public void setLoginNameConversion(String loginNameConversion) {
		this.loginNameConversion = loginNameConversion;
	}

	@Editable(order=9910, description="Optionally specify a script to transform group name provided by this SSO into a "
			+ "Quickbuild group name. The preset variable <b>groupName</b> represents the group name provided by this SSO, "
			+ "and evaluation result represents the group name to be used in QuickBuild")
	@Script
	@Advanced
	@NotEmpty
	public String getGroupNameConversion() {
		return groupNameConversion;
	}
	
	public void setGroupNameConversion(String groupNameConversion) {
		this.groupNameConversion = groupNameConversion;
	}

	@Editable(order=10000, name="Default Group", description="Optionally specify default group for authenticated users")
	@ChoiceProvider("getAllGroupNames")
	public String getDefaultGroupName() {
		return defaultGroupName;
	}

	public void setDefaultGroupName(String defaultGroupName) {
		this.defaultGroupName = defaultGroupName;
	}

	@SuppressWarnings("unused")
	private static List<String> getAllGroupNames() {
		return Quickbuild.getInstance(GroupManager.class).getGroupNames();
	}

	public abstract SSOAuthenticationResult processLoginResponse();

	/**
	 * Initiate login process.
	 * <p>
	 * This handles user login in one of below ways:
	 * <ul>
	 * <li>
	 * 	Send redirect response to redirect to SSO provider sign in page if necessary (for web based SSO provider such 
	 *  as SAML based SSO providers);
	 * </li>
	 * <li>
	 *  Set corresponding cookie in current request to indicate that user has been logged in. The authenticator will be
	 *  used to authenticate users when accessing pages proteced by password authentication 
	 * </li>
	 * </ul>
	 * 
	 * @param redirectUrlAfterSignIn
	 * 			the URL to redirect to after sign in. Default URL should be specified if <tt>null</tt> is 
	 * 			supplied
	 */
	public abstract void initiateLogin(String redirectUrlAfterSignIn);
	
	/**
	 * Create link to export this certificate or the IdP meta data.
	 * 
	 * @param componentId
	 * 			id of the component to be created.
	 * @return
	 * 			link for exporting the certificate. <tt>null</tt> if no
	 * export link available.
	 */
	@Nullable
	public abstract Component newExportLink(String componentId);
	
	@SuppressWarnings("unused")
	private static Collection<Class<?>> getImplementations() {
		Collection<Class<?>> implementations = new HashSet<>();
		for (SSOProviderProvider provider: Quickbuild.getInstance(PluginManager.class).getExtensions(SSOProviderProvider.class)) {
			Class<? extends SSOProvider> providerClass = provider.getProviderClass();
			if (providerClass != null)
				implementations.add(providerClass);
		}
		return implementations;
	}
	
}
