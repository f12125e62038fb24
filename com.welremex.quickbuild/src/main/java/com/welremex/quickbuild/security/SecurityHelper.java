/*
 * Answers permission questions for a given or current user on the server, and signs users in from
 * passwords, HTTP Basic headers, web sessions and cookies. Each global flag is resolved the same
 * way: root or any admin group grants everything, any cached group of the user that carries the
 * flag grants it, and a null user falls back to the group named "anonymous". Configuration
 * permissions take, for each group, the authorization nearest in the configuration's inheritance
 * chain and match the permission directly or through nested bracketed permission sets. Password
 * checks use the local hash, the authenticator the user last used, or any enabled authenticator,
 * and the results update the user and group membership.
 */
package com.welremex.quickbuild.security;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.AuthenticationException;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.entitymanager.MembershipManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.entitymanager.UserManager;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.PermissionSet;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.util.CookieUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.validation.validator.NameValidator;
import com.welremex.quickbuild.web.WebSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.wicket.Application;
import org.apache.wicket.RestartResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static; group, authorization and permission-set lookups go through CacheManager
 * rather than loading entities directly.
 */
public class SecurityHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(SecurityHelper.class);
	
	/**
	 * Suffixed with the HTTP port, or the SSL port when the HTTP port is 0, so servers on
	 * different ports of one host use distinct cookie names; evaluated once at class load, so
	 * Bootstrap ports must be known before first use.
	 */
	private static final String COOKIE_USERNAME = "QUICKBUILD_USER_" + (Bootstrap.getPort()!=0?Bootstrap.getPort():Bootstrap.getSSLPort());
	
	private static final String COOKIE_PASSWORD = "QUICKBUILD_PASSWORD_" + (Bootstrap.getPort()!=0?Bootstrap.getPort():Bootstrap.getSSLPort());
	
	/**
	 * Name of the system property holding the key that encrypts and decrypts the password cookie;
	 * it is read on every use, not cached.
	 */
	private static final String COOKIE_ENCRYPTION_KEY_PROPERTY = "COOKIE_ENCRYPTION_KEY";
	
	/**
	 * Root is always admin; otherwise any admin group among the user's cached groups is enough. A
	 * null user is admin only if an "anonymous" group exists and is marked admin.
	 */
	public static boolean isAdmin(User user) {
		// Off the server this throws rather than answering, unlike hasPermission(User,
		// Configuration, String), which returns true there.
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (user != null) {
			if (user.isRoot()) {
				return true;
			} else {
				for (Group each: cacheManager.getGroups(user.getId()))
					if (each.isAdmin())
						return true;
				return false;
			}
		} else {
			// A missing "anonymous" group means anonymous access is disabled (see
			// isAnonymousEnabled), so the answer is false.
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isAdmin();
		}
	}
	
	/**
	 * Context.getUser() is null for an unauthenticated request, which routes the check to the
	 * anonymous group.
	 */
	public static boolean isAdmin() {
		return isAdmin(Context.getUser());
	}
	
	public static boolean isAgentAllowed() {
		return isAgentAllowed(Context.getUser());
	}

	/**
	 * Goes through the context-aware hasPermission, so a backend context always passes.
	 */
	public static boolean isEditSettingAllowed(Configuration configuration) {
		return hasPermission(configuration, ConfigurationPermission.EDIT_SETTINGS.name());
	}

	public static boolean isEditSettingAllowed() {
		return isEditSettingAllowed(Context.getConfiguration());
	}
	
	/**
	 * Holding EDIT_SETTINGS on the configuration also grants pause/resume of its schedule.
	 */
	public static boolean isPauseResumeScheduleAllowed(Configuration configuration) {
		return hasPermission(configuration, ConfigurationPermission.PAUSE_RESUME_SCHEDULE.name())
				|| isEditSettingAllowed(configuration);
	}

	public static boolean isPauseResumeScheduleAllowed() {
		return isPauseResumeScheduleAllowed(Context.getConfiguration());
	}
	
	/**
	 * Unlike the other flag checks, a null user gets false here without consulting the anonymous
	 * group, even if that group allows agents.
	 */
	public static boolean isAgentAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (user != null) {
			if (isAdmin(user))
				return true;
			for (Group group: cacheManager.getGroups(user.getId()))
				if (group.isAgentAllowed())
					return true;
		}
		return false;
	}
 
	/**
	 * isAdmin runs first and already covers the null user through the anonymous group's admin
	 * flag; only after that is the download flag itself checked.
	 */
	public static boolean canDownloadBuildAgent(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isCanDownloadBuildAgent())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isCanDownloadBuildAgent();
		}
	}
	 
	/**
	 * Same resolution as the other flags: admin, then any group allowing scripts, then the
	 * anonymous group for a null user.
	 */
	public static boolean isScriptAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isScriptAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isScriptAllowed();
		}
	}
	
	/**
	 * A user passes if any one of their groups allows sharing; groups are combined with OR, never
	 * AND.
	 */
	public static boolean isShareDashboardAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isShareDashboardAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isShareDashboardAllowed();
		}
	}

	public static boolean isShareDashboardAllowed() {
		return isShareDashboardAllowed(Context.getUser());
	}

	/**
	 * For a null user the anonymous group decides; if it does not exist, viewing alerts is denied.
	 */
	public static boolean isViewAlertsAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isViewAlertsAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isViewAlertsAllowed();
		}
	}
	
	public static boolean isViewAlertsAllowed() {
		return isViewAlertsAllowed(Context.getUser());
	}

	/**
	 * Resolving alerts is a separate flag; it is not implied by isViewAlertsAllowed.
	 */
	public static boolean isResolveAlertsAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isResolveAlertsAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isResolveAlertsAllowed();
		}
	}
	
	public static boolean isResolveAlertsAllowed() {
		return isResolveAlertsAllowed(Context.getUser());
	}
	
	public static boolean isSystemLogAllowed() {
		return isSystemLogAllowed(Context.getUser());
	}
	
	/**
	 * Get the access denied message, preferring the one of current configuration over
	 * the system setting, with scripts interpolated.
	 */
	public static String getAccessDeniedMessage() {
		// The current configuration's message wins over the system-wide one; with no configuration
		// in context, only the system setting is used.
		String message = null;
		if (Context.getConfiguration() != null)
			message = Context.getConfiguration().findAccessDeniedMessage();
		if (message == null)
			message = SettingManager.instance.getSystemSetting().getAccessDeniedMessage();
		// Interpolation runs only on a non-null message, so null is returned when neither level
		// defines one.
		if (message != null)
			message = ScriptEngine.instance.interpolate(message, Context.buildEvalContext(null, null));
		return message;
	}
	
	/**
	 * Same admin-then-groups-then-anonymous resolution as the other system flags.
	 */
	public static boolean isSystemLogAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isSystemLogAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isSystemLogAllowed();
		}
	}
	
	/**
	 * Anyone who can manage the build grid may also view node attributes; canManageBuildGrid
	 * repeats the admin check and the server guard.
	 */
	public static boolean isNodeAttributesAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user) || canManageBuildGrid(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isNodeAttributesAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isNodeAttributesAllowed();
		}
	}
	
	/**
	 * A null user falls back to the anonymous group's expand-all flag.
	 */
	public static boolean isExpandAllAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isExpandAllAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isExpandAllAllowed();
		}
	}
	
	public static boolean isExpandAllAllowed() {
		return isExpandAllAllowed(Context.getUser());
	}
	
	/**
	 * For a null user this decides whether REST calls without credentials are accepted, through
	 * the anonymous group.
	 */
	public static boolean isRestAccessAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isRestAccessAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isRestAccessAllowed();
		}
	}
	
	/**
	 * A user is granted grid access if any of their groups allows it, or if they are admin.
	 */
	public static boolean isGridAccessAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isGridAccessAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isGridAccessAllowed();
		}
	}
	
	/**
	 * The user's groups are read from CacheManager on each call; nothing is memoized here.
	 */
	public static boolean isQueueAccessAllowed(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isQueueAccessAllowed())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isQueueAccessAllowed();
		}
	}
	
	public static boolean canManageBuildGrid() {
		return canManageBuildGrid(Context.getUser());
	}
	
	/**
	 * Admin implies grid management; otherwise any group flag grants it, and for a null user the
	 * anonymous group decides.
	 */
	public static boolean canManageBuildGrid(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isCanManageBuildGrid())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isCanManageBuildGrid();
		}
	}
	
	/**
	 * Grid managers may edit node attributes even without the dedicated flag.
	 */
	public static boolean canEditNodeAttributes(User user) {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		if (isAdmin(user) || canManageBuildGrid(user))
			return true;
		if (user != null) {
			for (Group each: cacheManager.getGroups(user.getId()))
				if (each.isCanEditNodeAttributes())
					return true;
			return false;
		} else {
			Group group = cacheManager.getGroup("anonymous");
			return group != null && group.isCanEditNodeAttributes();
		}
	}
	
	public static boolean canEditNodeAttributes() {
		return canEditNodeAttributes(Context.getUser());
	}
 
	/**
	 * Check if specified user can access specified configuration. This will check 
	 * configuration access privilege and return <tt>true</tt> if the configuration 
	 * has been explicitly granted to subject user or one of its groups.
	 * 
	 * @param user
	 * 			user to be checked
	 * @param configuration
	 * 			configuration to be checked
	 * @return
	 * 			<tt>true</tt> if specified user can access specified configuration, <tt>false</tt> otherwise.
	 */
	public static boolean hasPermission(User user, Configuration configuration) {
		// A null permission means any authorization reaching the configuration is enough to grant
		// access.
		return hasPermission(user, configuration, null);
	}
	
	/**
	 * Check if current logged user can access specified configuration.
	 * 
	 * @param configuration
	 * 			configuration to check
	 * @return
	 * 			<tt>true</tt> if current logged user can access specified configuration,
	 * 			<tt>false</tt> otherwise.
	 * @see #hasPermission(User, Configuration)
	 */
	public static boolean hasPermission(Configuration configuration) {
		// Backend contexts skip the check and always get true, regardless of user or
		// configuration.
		if (!Context.isBackend()) {
			return hasPermission(Context.getUser(), configuration);
		} else {
			return true;
		}
	}

	/**
	 * Check if specified user can access specified configuration with specified 
	 * permission. This will check configuration access privilege and return
	 * <tt>true</tt> if the configuration has been explicitly granted access with 
	 * specified permission to subject user or one of its groups.
	 * <p>
	 * @param user
	 * 			user to be checked, <tt>null</tt> if user has not logged in
	 * @param configuration
	 * 			configuration to be checked
	 * @param permission
	 *			permission to check for, use <tt>null</tt> to check configuration access 
	 *			without checking for any permission
	 * @return
	 *			<tt>true</tt> if user is allowed to access configuration with specified 
	 *			permission, <tt>false</tt> otherwise
	 */
	public static boolean hasPermission(User user, Configuration configuration, String permission) {
		// Off the server every configuration permission is granted.
		if (!Bootstrap.isServer())
			return true;
		
		CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
		
		List<Group> groups = new ArrayList<Group>();
		
		// A null user is checked only against the anonymous group; without that group, access is
		// denied at once.
		if (user == null) {
			Group group = cacheManager.getGroup("anonymous");
			if (group != null)
				groups.add(group);
			else
				return false;
		} else if (user.isRoot()) {
			return true;
		} else {
			// Groups come from the cache; a user with no groups ends up with an empty list and
			// falls through to false.
			groups.addAll(cacheManager.getGroups(user.getId()));
		}

		for (Group group: groups) {
			// An admin group grants every configuration and permission, so no authorizations are
			// examined.
			if (group.isAdmin()) {
				// shortcut for speed
				return true;
			} else {
				// authorization closer to specified configuration takes effect
				int minDistance = Integer.MAX_VALUE;
				Authorization nearestAuthorization = null;
				
				for (Authorization authorization: cacheManager.getAuthorizations(group.getId())) {
					// A distance of -1 means the authorization's configuration does not apply to
					// this one and is skipped. Example: authorizations on the parent (distance 1)
					// and the grandparent (distance 2) give the parent's; with equal distances the
					// first one seen is kept because the comparison is strict.
					int currentDistance = configuration.getInheritDistance(authorization.getConfiguration());
					if (currentDistance != -1 && currentDistance < minDistance) { 
						nearestAuthorization = authorization;
						minDistance = currentDistance;
					}
				}
				
				// Only the nearest authorization counts for a group, so a closer one lacking the
				// permission hides a farther one granting it; other groups are still checked
				// afterwards.
				if (nearestAuthorization != null) {
					if (permission == null) {
						return true;
					} else {
						List<String> permissions = nearestAuthorization.getPermissions();
						for (String eachPermission: permissions) {
							if (eachPermission.equals(permission)) {
								return true;
							} else if (eachPermission.startsWith("[") && eachPermission.endsWith("]")) {
								String permissionSetName = eachPermission.substring(1);
								permissionSetName = permissionSetName.substring(0, permissionSetName.length()-1);
								PermissionSet permissionSet = CacheManager.instance.getPermissionSet(permissionSetName);
								if (permissionSet != null 
										&& containsPermission(permissionSet, permission, new HashSet<String>())) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/*
	 * helper method to check if specified permission set contains specified permission.
	 */
	private static boolean containsPermission(PermissionSet permissionSet, String permission,
			Set<String> checkedPermissionSets) {
		// The visited set stops recursion on cyclic references. Example: set A contains "[B]" and
		// B contains "[A]"; when A is reached again it returns false instead of looping.
		if (checkedPermissionSets.contains(permissionSet.getName())) {
			return false;
		} else {
			checkedPermissionSets.add(permissionSet.getName());
		}
		
		// Direct membership is tested first; nested sets are searched depth-first only if the
		// permission is not listed directly.
		if (permissionSet.getPermissions().contains(permission)) {
			return true;
		} else {
			for (String eachPermission: permissionSet.getPermissions()) {
				if (eachPermission.startsWith("[") && eachPermission.endsWith("]")) {
					String embeddedPermissionSetName = eachPermission.substring(1); 
					embeddedPermissionSetName = embeddedPermissionSetName.substring(0, embeddedPermissionSetName.length()-1);
					// The shared visited set also means a set reachable through two siblings is
					// searched only once per top-level call.
					PermissionSet embeddedPermissionSet = CacheManager.instance.getPermissionSet(embeddedPermissionSetName);
					if (embeddedPermissionSet != null 
							&& containsPermission(embeddedPermissionSet, permission, checkedPermissionSets)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/* 
	 * Check if current logged user can access specified configuration 
	 * with specified permission.
	 * 
	 * @param configuration
	 * 			configuration to be checked
	 * @param permission
	 * 			permission to check for, use <tt>null</tt> to only check configuration access 
	 *			without checking for any permission
	 * @return
	 *			<tt>true</tt> if user is allowed to access configuration with specified 
	 *			permission, <tt>false</tt> otherwise
	 * @see #hasPermission(User, Configuration, String)
	 */
	public static boolean hasPermission(Configuration configuration, String permission) {
		// Backend contexts bypass the check; otherwise the current user is tested against the
		// given configuration.
		if (!Context.isBackend()) {
			return hasPermission(Context.getUser(), configuration, permission);
		} else {
			return true;
		}
	}

	/**
	 * Check if current logged user can access configuration stored in current context 
	 * with specified permission.
	 * 
	 * @param permission
	 * 			permission to check for, use <tt>null</tt> to only check configuration access 
	 *			without checking for any permission
	 * @return
	 *			<tt>true</tt> if user is allowed to access configuration with specified 
	 *			permission, <tt>false</tt> otherwise
	 */
	public static boolean hasPermission(String permission) {
		if (!Context.isBackend()) {
			// Uses both the user and the configuration held in the current context.
			return hasPermission(Context.getUser(), Context.getConfiguration(), permission);
		} else {
			return true;
		}
	}

	/**
	 * Overloaded method to simplify code.
	 */
	public static boolean hasPermission() {
		// The cast selects the String overload; a bare null would be ambiguous between
		// hasPermission(String) and hasPermission(Configuration).
		return hasPermission((String)null);
	}

	/**
	 * Anonymous access is on exactly when a group named "anonymous" exists; no other setting is
	 * consulted.
	 */
	public static boolean isAnonymousEnabled() {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		return Quickbuild.getInstance(CacheManager.class).getGroup("anonymous") != null;
	}

	/**
	 * Self-registration is on exactly when a group named "register" exists.
	 */
	public static boolean isSelfRegisterEnabled() {
		if (!Bootstrap.isServer())
			throw new UnsupportedOperationException("Permission check can only be done on server.");
		return Quickbuild.getInstance(CacheManager.class).getGroup("register") != null;
	}

	/**
	 * Authenticate specified user with specified password.
	 * 
	 * @param userName
	 * 			user name to authenticate
	 * @param password
	 * 			password
	 * @param ip
	 * 			ip of the request, may be <tt>null</tt>
	 * @return
	 * 			user object
	 * @throws AuthenticationException
	 * 			if user can not be authenticated successfully
	 * @throws QuickbuildException if other error occurs
	 */
	public static User authenticate(String userName, String password, String ip) {
		// A blank name raises QuickbuildException, not AuthenticationException, so callers
		// handling only authentication failures will not catch it.
		if (StringUtils.isBlank(userName)) {
			throw new QuickbuildException("Error processing authentication request from " 
					+ ip + ": user name should not be empty");
		}
		
		// The hash is computed once; it is compared with the stored password for local users and
		// stored after a successful external authentication.
		String passwordHash = StringUtils.hash(password);
		
		// The corrected name is used for lookup, user creation and messages, while authenticators
		// receive the name as typed.
		String correctedUserName = NameValidator.correct(userName);

		User user = UserManager.instance.get(correctedUserName);

		if (user != null) {
			// Root and users without a recorded authenticator are checked only against the stored
			// hash; authenticators are never consulted for them.
			if (user.isRoot() || user.getAuthenticator() == null) {
				if (user.getPassword().equals(passwordHash))
					return user;
				else if (ip != null) {
					throw new AuthenticationException("Error authenticating user '" + 
							correctedUserName + "' from ip '" + ip + "': User not found or password incorrect.");
				} else {
					throw new AuthenticationException("Error authenticating user '" + 
							correctedUserName + "': User not found or password incorrect.");
				}
			} else {
				List<Authenticator> authenticators = SettingManager.instance.getSecuritySetting().getAuthenticators(true);
			
				// Authenticate the user using the authenticator used previously
				Authenticator lastAuthenticator = null;
				// Picks the first enabled authenticator whose name matches the one recorded on the
				// user.
				for (Authenticator authenticator: authenticators) {
					if (!authenticator.isDisabled() && authenticator.getName().equals(user.getAuthenticator())) {
						lastAuthenticator = authenticator;
						break;
					}
				}
				
				if (lastAuthenticator != null) {
					logger.debug("Authenticating user '{}' through authenticator '{}'...", 
							userName, lastAuthenticator.getName());
					// If this authenticator returns null, no other authenticator is tried and
					// control reaches the final AuthenticationException.
					AuthenticationResult result = lastAuthenticator.authenticate(userName, password);
					
					if (result != null) {
						boolean userUpdated = false;
						
						// Full name and email are synced only when the authenticator supplies a
						// non-null value that differs from the stored one.
						if (result.getFullName() != null && !result.getFullName().equals(user.getFullName())) {
							user.setFullName(result.getFullName());
							userUpdated = true;
						}
						
						if (result.getEmail() != null && !result.getEmail().equals(user.getEmail())) {
							user.setEmail(result.getEmail());
							userUpdated = true;
						}
						
						// A changed hash is stored and reported to CacheManager; the request-level
						// authenticate compares CacheManager's password update date with session
						// creation time to end older sessions.
						if (!passwordHash.equals(user.getPassword())) {
							user.setPassword(passwordHash);
							CacheManager.instance.onPasswordUpdated(user.getId());
							userUpdated = true;
						}
						
						// The user is saved only if a field actually changed, avoiding a write on
						// every login.
						if (userUpdated)
							UserManager.instance.save(user);
						
						// Group names are corrected before they are matched against cached groups;
						// names unknown locally are logged and dropped.
						result.correctGroupNames();
						if (!result.getGroupNames().isEmpty())
							logger.debug("Retrieved groups for user '{}' from authenticator: {}", userName, StringUtils.join(result.getGroupNames()));
						else
							logger.debug("No group information is retrieved for user '{}' from authenticator.", userName);
						
						Map<String, Group> groups = new HashMap<String, Group>();
						
						for (String groupName: result.getGroupNames()) {
							Group group = CacheManager.instance.getGroup(groupName);
							
							if (group == null)
								logger.debug("Ignore group '{}' for user '{}' as it is not defined in QuickBuild.", groupName, userName);
							else 
								groups.put(groupName, group);
						}
						
						// Membership is reassigned only when at least one known group came back
						// and the name set differs. Example: current {dev, qa}, returned {dev,
						// unknown} gives {dev}, which differs, so groups are reassigned; an empty
						// result leaves membership untouched.
						if (!groups.isEmpty() && !groups.keySet().equals(user.getGroupNames()))
							MembershipManager.instance.assign(user, groups.values(), false);
						
						return user;
					}
				} else {
					// The previously used authenticator could not be found, so try out all 
					// enabled authenticators.
				
					for (Authenticator authenticator: authenticators) {
						// The first enabled authenticator that accepts wins, and its name is
						// recorded so later logins go straight to it.
						if (!authenticator.isDisabled()) {
							logger.debug("Authenticating user '{}' through authenticator '{}'...", 
									userName, authenticator.getName());
							
							AuthenticationResult result = authenticator.authenticate(userName, password);
							
							if (result != null) {
								boolean userUpdated = false;
								
								if (!authenticator.getName().equals(user.getAuthenticator())) {
									user.setAuthenticator(authenticator.getName());
									userUpdated = true;
								}
								
								if (result.getFullName() != null && !result.getFullName().equals(user.getFullName())) {
									user.setFullName(result.getFullName());
									userUpdated = true;
								}
								
								if (result.getEmail() != null && !result.getEmail().equals(user.getEmail())) {
									user.setEmail(result.getEmail());
									userUpdated = true;
								}
								
								if (passwordHash != null && !passwordHash.equals(user.getPassword())) {
									user.setPassword(passwordHash);
									CacheManager.instance.onPasswordUpdated(user.getId());
									userUpdated = true;
								}
								
								if (userUpdated)
									UserManager.instance.save(user);
								
								result.correctGroupNames();
								if (!result.getGroupNames().isEmpty())
									logger.debug("Retrieved groups for user '{}' from authenticator: {}", userName, StringUtils.join(result.getGroupNames()));
								else
									logger.debug("No group information is retrieved for user '{}' from authenticator.", userName);
								
								Map<String, Group> groups = new HashMap<String, Group>();
								
								for (String groupName: result.getGroupNames()) {
									Group group = CacheManager.instance.getGroup(groupName);
									
									if (group == null)
										logger.debug("Ignore group '{}' for user '{}' as it is not defined in QuickBuild.", groupName, userName);
									else 
										groups.put(groupName, group);
								}
								
								if (!groups.isEmpty() && !groups.keySet().equals(user.getGroupNames()))
									MembershipManager.instance.assign(user, groups.values(), false);
								
								return user;
							}
						}
					}
				} 
			}
		} else {
			// Unknown users are created by the first enabled authenticator that accepts them; if
			// none accepts, the final exception is thrown.
			for (Authenticator authenticator: Quickbuild.getInstance(SettingManager.class).getSecuritySetting().getAuthenticators(true)) {
				if (!authenticator.isDisabled()) {
					logger.debug("Authenticating user '{}' through authenticator '{}'...", 
							userName, authenticator.getName());
					AuthenticationResult result = authenticator.authenticate(userName, password);
					
					if (result != null) {
						// The new user is saved before memberships are assigned.
						user = new User();
						user.setName(correctedUserName);
						user.setPassword(passwordHash);
						user.setFullName(result.getFullName());
						user.setEmail(result.getEmail());
						user.setAuthenticator(authenticator.getName());
						UserManager.instance.save(user);

						List<Group> groups = new ArrayList<Group>();

						result.correctGroupNames();
						if (!result.getGroupNames().isEmpty())
							logger.debug("Retrieved groups for user '{}' from authenticator: {}", userName, StringUtils.join(result.getGroupNames()));
						else
							logger.debug("No group information is retrieved for user '{}' from authenticator.", userName);
						
						for (String groupName: result.getGroupNames()) {
							Group group = CacheManager.instance.getGroup(groupName);
							
							if (group == null) {
								logger.debug("Ignore group '{}' for user '{}' as it is not defined in QuickBuild.", groupName, userName);
							} else {
								groups.add(group);
							}
						}

						// The authenticator's default group is used only when none of the reported
						// groups exist locally; a default group name that cannot be found raises
						// QuickbuildException.
						if (groups.isEmpty() && authenticator.getDefaultGroupName() != null) {
							logger.debug("Use default group '{}' for user '{}' as the authenticator does not report any valid QuickBuild groups.", 
									authenticator.getDefaultGroupName(), userName);
							Group group = CacheManager.instance.getGroup(authenticator.getDefaultGroupName());
							if (group == null) {
								throw new QuickbuildException("Default group '" + authenticator.getDefaultGroupName() + 
										"' for authenticator '" + authenticator.getName() + "' is not found in QuickBuild.");
							} else {
								groups.add(group);
							}
						}
						
						if (!groups.isEmpty())
							MembershipManager.instance.assign(user, groups, false);
						
						return user;
					}
				}
			}
		}
		
		// Reached when no path accepted the credentials; the message is the same for an unknown
		// user and a wrong password.
		if (ip != null)
			throw new AuthenticationException("Error authenticating user '" + 
					correctedUserName + "' from ip '" + ip + "': User not found or password incorrect.");
		else 
			throw new AuthenticationException("Error authenticating user '" + 
					correctedUserName + "': User not found or password incorrect.");
	}
	
	/**
	 * Tries, in order, the user bound to the web session, the Authorization header (from the
	 * request, then the session attribute) and the name/password cookies; returns null when none
	 * of these carry credentials.
	 */
	public static User authenticate(HttpServletRequest request, HttpServletResponse response) {
		// Opens a persistence session for the lookups; the finally block closes it even when a
		// RestartResponseException or authentication failure is thrown.
		SessionManager.openSession();
		
		try {
			// X-Forwarded-For is taken verbatim when present and may list several addresses; the
			// value only appears in error messages.
			String ip = request.getHeader("X-Forwarded-For"); 
			if (ip == null)
				ip = request.getRemoteAddr();
			
			User user;
			
			// Passing false avoids creating an HTTP session for requests that do not have one.
			HttpSession httpSession = request.getSession(false);
			WebSession wicketSession = null;
			if (httpSession != null) {
				wicketSession = (WebSession) httpSession.getAttribute("wicket:quickbuild:session");
				if (wicketSession != null && wicketSession.getUserId() != null) {
					user = UserManager.instance.load(wicketSession.getUserId());
					user.getName();
					Date passwordUpdateDate = CacheManager.instance.getPasswordUpdateDate(user.getId());
					// A password changed after this HTTP session was created ends the session.
					// Example: session created at 10:00 and password updated at 10:30, so the user
					// is logged out, the cookies are cleared and the request restarts at the home
					// page.
					if (passwordUpdateDate != null 
							&& passwordUpdateDate.after(new Date(httpSession.getCreationTime()))) {
						wicketSession.logout();
						SecurityHelper.clearAuthenticationCookies(response);
						
						// invalidate current request
						throw new RestartResponseException(Application.get().getHomePage());
					} else {
						return user;
					}
				}
			} 
					
			String authorizationHeader = request.getHeader("Authorization");
			if (authorizationHeader == null && httpSession != null)
				authorizationHeader = (String) httpSession.getAttribute("Authorization");
		
			if (authorizationHeader != null) {
				String protocol = StringUtils.substringBefore(authorizationHeader, " ");
				// The scheme is matched case-insensitively; non-Basic schemes are ignored and
				// control falls through to the cookie check.
				if (protocol.toLowerCase().equals("basic")) {
					String token = StringUtils.substringAfter(authorizationHeader, " ");
					token = new String(Base64.decodeBase64(token.getBytes()));
					// Splits at the first colon, so "alice:a:b" yields user "alice" and password
					// "a:b"; a blank user name or password skips the header.
					String userName = StringUtils.substringBefore(token, ":");
					String password = StringUtils.substringAfter(token, ":");
					if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
						// A failed Basic login throws here and does not fall back to the cookies.
						user = authenticate(userName, password, ip);
						// Binding the user id to the web session lets later requests take the
						// session path above.
						if (wicketSession != null)
							wicketSession.setUserId(user.getId());
						return user;
					}
				}
			}
			
			String userNameInCookie = CookieUtils.getCookieValue(request, COOKIE_USERNAME);
			String passwordInCookie = CookieUtils.getCookieValue(request, COOKIE_PASSWORD);
			if (userNameInCookie != null && passwordInCookie != null) {
				try {
					// A cookie that cannot be decrypted becomes an empty password, so the attempt
					// below still runs and its failure clears the cookies.
					passwordInCookie = BootstrapUtils.decrypt(passwordInCookie, System.getProperty(COOKIE_ENCRYPTION_KEY_PROPERTY));
				} catch (Exception e) {
					passwordInCookie = "";
				}
				try {
					user = authenticate(userNameInCookie, passwordInCookie, ip);
					if (wicketSession != null)
						wicketSession.setUserId(user.getId());
					return user;
				} catch (Exception e) {
					// Any failure removes both cookies so the browser stops resending them, then
					// rethrows the error as unchecked.
					clearAuthenticationCookies(response);
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
			} else {
				// No session user, usable header or cookie pair: the caller treats the request as
				// anonymous.
				return null;
			}
		} finally {
			SessionManager.closeSession();
		}
	}

	/**
	 * The header's scheme is ignored; whatever follows the first space is Base64-decoded. On an
	 * agent it must equal the agent's token; on the server a value without a colon must be a known
	 * token, and "name:value" must match a user whose stored password equals value and who is
	 * allowed agent access.
	 */
	public static void checkAgentToken(HttpServletRequest request) {
		HttpServletRequest httpRequest = request;

		boolean authorized = false;
		
		String authorizationHeader = httpRequest.getHeader("Authorization");
		if (authorizationHeader != null) {
			String agentToken = StringUtils.substringAfter(authorizationHeader, " ");
			agentToken = new String(Base64.decodeBase64(agentToken.getBytes()));
			
			if (Bootstrap.isAgent()) {
				if (agentToken.equals(Bootstrap.getAgentToken()))
					authorized = true;
			} else if (agentToken.indexOf(':') == -1) {
				if (CacheManager.instance.getToken(agentToken) != null)
					authorized = true;
			} else {
				User user = CacheManager.instance.getUser(StringUtils.substringBefore(agentToken, ":"));
				// The value is compared with the stored password as is, which authenticate stores
				// as a hash, so callers send the stored hash rather than the typed password.
				if (user != null && user.getPassword().equals(StringUtils.substringAfter(agentToken, ":")) 
						&& CacheManager.instance.isAgentAllowed(user)) {
					authorized = true;
				}
			}
		}
		
		// A missing header or any mismatch ends in AccessDeniedException naming the remote
		// address.
		if (!authorized)
			throw new AccessDeniedException("Access denied for connection from '" + request.getRemoteAddr() + "'.");
	}

	public static void respondWithAccessDenied(HttpServletResponse response) {
		// A signed-in user gets 403, since new credentials would not help; otherwise a 401 with a
		// Basic challenge asks the client to send an Authorization header, which
		// authenticate(request, response) reads.
		if (Context.getUser() != null) {
			try {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied.");
			} catch (IOException e) {
				// IOException from sendError is rethrown as unchecked, so callers need no
				// checked-exception handling.
				throw new RuntimeException(e);
			}
		} else {
            String authRequest = "Basic realm=\"QuickBuild\"";
            response.setHeader("WWW-Authenticate", authRequest);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
	
	public static void createAuthenticationCookies(HttpServletResponse response, String userName, String password) {
		// The user name is stored in plain text; only the password cookie is encrypted, with the
		// key from the system property, and authenticate(request, response) decrypts it with the
		// same key.
		CookieUtils.saveCookie(response, COOKIE_USERNAME, userName);
		CookieUtils.saveCookie(response, COOKIE_PASSWORD, BootstrapUtils.encrypt(password, System.getProperty(COOKIE_ENCRYPTION_KEY_PROPERTY)));
	}
	
	public static void clearAuthenticationCookies(HttpServletResponse response) {
		// Removes the same port-specific cookie names that createAuthenticationCookies writes.
		CookieUtils.removeCookie(response, COOKIE_USERNAME);
		CookieUtils.removeCookie(response, COOKIE_PASSWORD);
	}
	
	/**
	 * Generate access token for specified user. The token consists of the user id and the 
	 * <tt>validUntil</tt> time encrypted with the user's password.
	 * 
	 * @param user
	 * 			user to generate access token for
	 * @param validUntil
	 * 			until this date the generated access token is valid.
	 * @return
	 * 			the generated access token 
	 */
	public static String generateAccessToken(User user, Date validUntil) {
		// Format is "<userId>.<encrypted expiry millis>", e.g. "42.<ciphertext>" for user 42; the
		// key is the user's stored password value.
		String token = user.getId() + ".";
		// Because the stored password is the key, parsing depends on the password value at parse
		// time.
		token += StringUtils.encrypt(String.valueOf(validUntil.getTime()), user.getPassword());
		return token;
	}
	
	/**
	 * Parses specified access token for corresponding user and valid until date.
	 * 
	 * @param token
	 * 			the access token to parse
	 * @return
	 * 			a pair with first element being the user corresponding to token and second element
	 * 			being the date until which the token is valid.
	 */
	public static Pair<User, Date> parseAccessToken(String token) {
		// Splits at the first "."; the prefix must parse as a long or NumberFormatException is
		// thrown.
		Long userId = Long.valueOf(StringUtils.substringBefore(token, "."));
		User user = UserManager.instance.load(userId);
		// The expiry is decrypted and returned, not checked; callers must compare validUntil with
		// the current time themselves.
		Date validUntil = new Date(Long.valueOf(StringUtils.decrypt(
				StringUtils.substringAfter(token, "."), user.getPassword())));
		return new Pair<User, Date>(user, validUntil);
	}
	
}
