package com.welremex.quickbuild;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.license.License;
import com.welremex.quickbuild.model.Alarm;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Dashboard;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.GroupShare;
import com.welremex.quickbuild.model.Membership;
import com.welremex.quickbuild.model.PermissionSet;
import com.welremex.quickbuild.model.Resource;
import com.welremex.quickbuild.model.ResourceAccess;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.model.TriggerDependence;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.model.UserShare;
import com.welremex.quickbuild.setting.system.AlertRetentionSetting;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.setting.system.SystemSetting;
import com.welremex.quickbuild.taskschedule.SchedulableTask;
import com.welremex.quickbuild.util.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Guice falls back to DefaultCacheManager whenever no explicit binding for this interface is
 * configured.
 */
@ImplementedBy(DefaultCacheManager.class)
public interface CacheManager extends SchedulableTask {

	/**
	 * Interface fields are implicitly public static final, so this is resolved once, when the
	 * interface is first initialized. Quickbuild must already be able to supply the cache manager
	 * by then, and the instance obtained at that moment is kept for the life of the class loader.
	 */
	static final CacheManager instance = Quickbuild.getCacheManager();
	
	Configuration getConfiguration(Long configurationId);
	
	/**
	 * Kept apart from getConfiguration so callers can choose between the object this manager
	 * returns and a clone of it.
	 */
	Configuration cloneConfiguration(Long configurationId);
	
	int getConfigurationCount();
	
	Map<Long, Configuration> getConfigurations();
	
	/**
	 * Clone counterpart of getConfigurations, returning a map of the same shape.
	 */
	Map<Long, Configuration> cloneConfigurations();
	
	Build getFirstBuild(Long configurationId);
	
	Build getLatestBuild(Long configurationId);
	
	Map<Long, Build> getLatestBuilds();
	
	/**
	 * Clone the latest build of specified configuration.
	 * @param configurationId
	 *            id of the configuration whose latest build is to be retrieved
	 * 
	 * @return 
	 *            clone of the latest build of specified configuration. 
	 */
	Build cloneLatestBuild(Long configurationId);

	/**
	 * Get base build duration for specified configuration.
	 * 
	 * @param configurationId 
	 *             id of the configuration whose base build duration to be retrieved
	 * @return
	 *             base build duration of specified configuration
	 */
	long getBaseDuration(Long configurationId);
	
	long getHistoryCount(Long configurationId);
	
	void configurationSaved(Configuration configuration, boolean isNew);
	
	void configurationRemoved(Long configurationId);
	
	int getChildrenCount(Long configurationId);
	
	List<Configuration> getChildren(Long configurationId);
	
	List<Configuration> getDescendents(Long configurationId);
	
	Set<Long> getDescendentIds(Long configurationId);
	
	/**
	 * Get configurations dependent upon specified configuration.
	 * 
	 * @param configurationId 
	 *             id of specified configuration.
	 * @return
	 *             ids of configurations triggered upon specified config
	 */
	Set<Long> getTriggerDependents(Long configurationId);
	
	Date getPipelineActivity(Long configurationId);
	
	/**
	 * Get the last access time for specified resource.
	 * 
	 * @param resourceId 
	 *             id of the resource
	 * @return
	 *             last access time of the resource
	 */
	Date getLastAccessTimeOfResource(Long resourceId);

	void resourceUsageSaved(ResourceAccess resourceUsage);
	
	/**
	 * Get configurations triggered before specified configuration.
	 * 
	 * @param configurationId 
	 *             id of specified configuration
	 * @return
	 *             ids of dependency configurations
	 */ 
	Map<Long, Long> getTriggerDependencies(Long configurationId);
	
	void triggerDependenceSaved(TriggerDependence triggerDependence);
	
	void triggerDependenceRemoved(Long dependenceId);
	
	boolean hasChildren(Long configurationId);
	
	void buildRemoved(Build build);
	
	void buildActive(Build build);
	
	/**
	 * Update build version when it is changed.
	 * 
	 * @param buildId
	 *            id of the build whose version is to be updated.
	 * @param version
	 *            the changed version
	 */
	void buildVersionChanged(Long buildId, String version);
	
	void buildSaved(Build build, boolean isNew);
	
	/**
	 * Receives the configuration id the build belonged to before the move, in addition to the
	 * build itself.
	 */
	void buildMoved(Build build, Long oldConfigurationId);
	
	/**
	 * Get active build of specified configuration.
	 * 
	 * @param configurationId 
	 *            id of the configuration whose active build is queried
	 * @return 
	 *            a pair consists of active build and request time, or <tt>null</tt> if 
	 *            specified configuration does not have active build at this time 
	 * 
	 */
	Pair<Build, Date> getActiveBuild(Long configurationId);
	
	Set<Long> getRunningBuildIds(Long configurationId);
	
	void initialize();
	
	List<Authorization> getAuthorizations(Long configurationId);
	
	Authorization getAuthorization(Long groupId);
	
	List<Group> getGroups(Long userId);
	
	List<Dashboard> getDashboardsOwnedByUser(Long userId);
	
	List<Dashboard> getDashboardsAccessibleByGroup(Long groupId);
	
	List<Dashboard> getDashboardsAccessibleByUser(Long userId);
	
	List<String> getGroupsSharedWithDashboard(Long dashboardId);
	
	List<String> getUsersSharedWithDashboard(Long dashboardId);
	
	void membershipRemoved(Long membershipId);
	
	void membershipSaved(Membership membership);
	
	void dashboardSaved(Dashboard dashboard);
	
	void dashboardRemoved(Long dashboardId);

	Dashboard getDashboard(Long dashboardId);
	
	void groupShareSaved(GroupShare groupShare);
	
	void groupShareRemoved(Long groupShareId);
	
	void alarmSaved(Alarm alarm);
	
	void alarmRemoved(Long alarmId);
	
	List<Alarm> getUserAlarms(Long userId);
	
	GroupShare getGroupShare(Long groupShareId);
	
	void userShareSaved(UserShare userShare);
	
    void userShareRemoved(Long userShareId);
	
	UserShare getUserShare(Long userShareId);
	
	void authorizationRemoved(Long authorizationId);
	
	void authorizationSaved(Authorization authorization);

	void groupRemoved(Long groupId);
	
	void groupSaved(Group group);
	
	void permissionSetRemoved(Long permissionSetId);
	
	void permissionSetSaved(PermissionSet permissionSet);

	PermissionSet getPermissionSet(Long id);

	/**
	 * Get permission set by specified name.
	 * 
	 * @param permissionSetName
	 *            name of the permission set to be queried.
	 * @return 
	 *            <tt>null</tt> if not found, otherwise the permission set
	 */
	PermissionSet getPermissionSet(String permissionSetName);
	
	/**
	 * Get group by specified name.
	 * 
	 * @param groupName
	 *            name of the group
	 * @return 
	 *            <tt>null</tt> if not found, otherwise the group
	 */
    Group getGroup(String groupName);
    
	/**
	 * Overloaded on String and Long, as are getPermissionSet, getToken, getUser, getResource and
	 * getCloudProfile. A bare null argument does not compile and must be cast to pick the
	 * overload.
	 */
	Group getGroup(Long groupId);
	
	void tokenRemoved(Long tokenId);
	
	void tokenSaved(Token token);
	
	/**
	 * Get token by specified token value.
	 * @param tokenValue
	 * 			value of the token
	 * @return
	 * 			<tt>null</tt> if not found, otherwise the token
	 */
	Token getToken(String tokenValue);

	/**
	 * Get token by specified token value or address.
	 * 
	 * @param tokenValue
	 *            value of the token
	 * @param tokenAddress
	 *            address of the token
	 * @return
	 *            <tt>null</tt> if not found, otherwise the token
	 */
	Token getToken(String tokenValue, int tokenAddress);
	
	/**
	 * Get token by specified token address.
	 * 
	 * @param tokenAddress
	 *            address of the token
	 * @return
	 *            <tt>null</tt> if not found, otherwise the token
	 */
	Token getTokenByAddress(String tokenAddress);
    
	Token getToken(Long tokenId);
	
	List<Token> getTokens();
	
	/**
	 * Unlike getTokenCount(Long), this overload takes no user id.
	 */
	int getTokenCount();
	
	void userRemoved(Long userId);
	
	void userSaved(User user);
	
	User getUser(Long userId);
	
	User getUser(String userName);
	
	void cloudProfileRemoved(Long cloudProfileId);
	
	void cloudProfileSaved(CloudProfile cloudProfile);
	
	CloudProfile getCloudProfile(String name);

	CloudProfile getCloudProfile(Long cloudProfileId);
	
	List<CloudProfile> getCloudProfiles();

	SystemSetting getSystemSetting();
	
	AlertRetentionSetting getAlertRetentionSetting();

	License getLicense();
	
	void systemSettingSaved(SystemSetting systemSetting);
	
	EmailSetting getEmailSetting();
	
	void emailSettingSaved(EmailSetting emailSetting);
	
	void alertSettingSaved(AlertRetentionSetting alertRetentionSetting);
	
	void licenseSaved(License license);
	
	void resourceSaved(Resource resource);
	
	void resourceRemoved(Long resourceId);
	
	Resource getResource(Long resourceId);
	
	Resource getResource(String resourceName);
	
	List<Resource> getResources();
	
	boolean isAgentAllowed(User user);
	
	/**
	 * Get number of tokens created by specified user.
	 * 
	 * @param userId
	 * 			id of the user
	 * @return
	 * 			number of tokens created.
	 */
	int getTokenCount(Long userId);
	
	void onPasswordUpdated(Long userId);
	
	Date getPasswordUpdateDate(Long userId);
	
	/**
	 * Looks up by group name, not group id.
	 */
	Collection<Long> getConfigurationsReferencingGroup(String groupName);
}
