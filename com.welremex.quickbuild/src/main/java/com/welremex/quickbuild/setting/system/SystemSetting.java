/*
 * Holds server-wide settings as a serializable bean of plain fields with getter and setter pairs,
 * where each getter carries an @Editable annotation giving a display order from 100 to 1400, an
 * optional label and help text. Some getters add constraint annotations such as @NotEmpty, @Min
 * and @Range. Field initializers supply the defaults a freshly constructed instance starts with.
 * Checks that those annotations cannot express live in validate, which receives the names of the
 * properties to check and reports problems per property into an ErrorContext. validate reads
 * TaskScheduler.instance and Bootstrap.installDir, so both must be initialized before it is called
 * for the schedule or the storage path.
 */
package com.welremex.quickbuild.setting.system;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Html;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Script;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.taskschedule.TaskScheduler;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

@Editable(description="Specify system setting here")
public class SystemSetting implements Serializable, Validatable {

	/**
	 * Fixed at 1L so serialized settings keep matching this class as long as the value is not
	 * changed.
	 */
	private static final long serialVersionUID = 1L;
	
	private String url;
	
	/**
	 * Must be absolute and must not resolve into the install directory, both enforced in validate
	 * rather than by annotation.
	 */
	private String storagePath;
	
	/**
	 * Seconds, so the default of 1800 gives a 30 minute idle session.
	 */
	private int sessionTimeout = 1800;
	
	/**
	 * Default 0, which the getter's description documents as letting the server pick the value.
	 */
	private int agentTimeout = 0;
	
	private int autoRefreshInterval = 5;
	
	private boolean detectTimeZone;
	
	/**
	 * Quartz-style cron default: seconds 0, minutes 0, hours 0, any day of month and month, with ?
	 * for day of week, which fires at midnight every day.
	 */
	private String maintainSchedule = "0 0 0 * * ?";
	
	/**
	 * Script source with no default, so null until set.
	 */
	private String auditAcceptanceScript;
	
	/**
	 * Default keeps audit entries for 365 days.
	 */
	private int auditPreserveDays = 365;
	
	/**
	 * Default shows 50 queue entries per page.
	 */
	private int queuePageSize = 50;
	
	private boolean disableSubscriptions;
	
	private boolean disableHtmlEditor;
	
	private boolean disableScriptSyntaxHighlight;
	
	/**
	 * Defaults to true, unlike the other boolean flags here, which start false.
	 */
	private boolean canTriggerDisabledConfigurationsViaAPI = true;
	
	/**
	 * Nested settings object with no initializer, so the getter returns null until one is
	 * assigned.
	 */
	private PauseSystem pauseSystem;
	
	private String customHeader;
	
	private String postRegistrationScript;
	
	private String accessDeniedMessage;
	
	/**
	 * Default 0, which the getter's description defines as turning the search limit off.
	 */
	private int defaultSearchDays;
	
	/**
	 * Seconds, default 60.
	 */
	private int buildRequestPersistBackOff = 60;
	
	/**
	 * Defaults to true.
	 */
	private boolean persistScheduledBuildRequests = true;
	
	private boolean disableShowPassword;
	
	/**
	 * Nested policy object, null until one is assigned.
	 */
	private PasswordPolicy passwordPolicy;
	
	@Editable(order=100, name="URL to Access QuickBuild", description="Specify the root URL to access this QuickBuild server. For example: "
			+ "<b>http://&lt;server&gt;:8810</b>, where &lt;server&gt; represents "
			+ "server dns name or server ip. Please make sure this URL can be used to " 
			+ "access this QuickBuild server from other machines in your team, and it is " 
			+ "used when:<ul>" 
			+ "<li>QuickBuild agent communicates with QuickBuild server.</li>"
			+ "<li>Constructs various URLs in the email build notficiations.</li></ul>")
	@NotEmpty
    @ScriptApi("Get Url to access QuickBuild server.")
    @Scriptable
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Editable(order=200, name="Global Storage Directory", description="Specify absolute path to the storage directory which will be used by "  
			+ "QuickBuild to store various files generated during the build process such as "  
			+ "published artifacts, various build reports, etc. Each project will create its "  
			+ "own storage directory under this global directory. Please note that this global "  
			+ "storage directory should NOT be placed under QuickBuild's installation directory.")
	@NotEmpty
    @ScriptApi("Get the global storage path.")
    @Scriptable
	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	@Editable(order=400, description="Specify http session timeout in seconds. "  
			+ "If user accessing the web UI is inactive for this period of time, "  
			+ "QuickBuild will expire the session to save server memory. Changing "  
			+ "this setting will affect all subsequent http sessions. Existing " 
			+ "sessions will not be affected.")
	@Range(min=1)
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	@Editable(order=450, description="Specify agent timeout in seconds. If server has not hear heart beat of an active agent " 
			+ "for this period of time, the agent will be considered inactive and removed from build grid. "
			+ "If 0 is specified, QuickBuild will calculate appropriate value automatically. ")
	@Min(0)
	public int getAgentTimeout() {
		return agentTimeout;
	}

	public void setAgentTimeout(int agentTimeout) {
		this.agentTimeout = agentTimeout;
	}

	@Editable(order=500, description="Page auto-refresh interval (in seconds) is used to refresh " 
			+ "build related pages in QuickBuild web UI automatically to display "  
			+ "most recent information of builds. It is done in a Ajax way to save "  
			+ "server resource. Use value <b>0</b> to disable auto refreshing.")
	@Range(min=0)
	public int getAutoRefreshInterval() {
		return autoRefreshInterval;
	}

	public void setAutoRefreshInterval(int autoRefreshInterval) {
		this.autoRefreshInterval = autoRefreshInterval;
	}

	@Editable(order=550, description="Check this if you want QuickBuild to display date and "
			+ "accept date input in local time zone of the user accessing the web interface.<br>"
			+ "<b>Note</b>: This setting only affects date display and input on the web page. "
			+ "Other dates will not be affected and still expressed in server time zone. "
			+ "Examples are date displayed in build notification email, date input via RESTful API, etc.") 
	public boolean isDetectTimeZone() {
		return detectTimeZone;
	}

	public void setDetectTimeZone(boolean detectTimeZone) {
		this.detectTimeZone = detectTimeZone;
	}

	@Editable(name="System Maintenance Schedule", order=600, description="Specify schedule for system maintenance tasks such as "
			+ "build auto-cleanup, obsolete audit entry checking, etc. The schedule "
			+ "should be a cron expression with the format <b>&lt;seconds&gt; &lt;minutes&gt; &lt;hours&gt; "
			+ "&lt;day-of-month&gt; &lt;month&gt; &lt;day-of-week&gt;</b>. " 
			+ "For example, <b>0 0 1 * * ?</b> means 1:00am every day. "
			+ "For details of the format, refer to "
			+ "<a href='http://www.quartz-scheduler.org/documentation/quartz-2.x/tutorials/tutorial-lesson-06'>"
			+ "Quartz tutorial</a>.")
	@NotEmpty
	public String getMaintainSchedule() {
		return maintainSchedule;
	}

	public void setMaintainSchedule(String maintainSchedule) {
		this.maintainSchedule = maintainSchedule;
	}

	@Editable(order=650, description="If this script is defined, QuickBuild will evaluate it against " 
			+ "current audit entry and log the entry only if the script returns true. The current audit "
			+ "entry is passed to the script as object \"audit\", and one can decide "
			+ "to audit or not based on properties such as audit.source, audit.user, "
			+ "or audit.action ")
	@Script
	public String getAuditAcceptanceScript() {
		return auditAcceptanceScript;
	}

	public void setAuditAcceptanceScript(String auditAcceptanceScript) {
		this.auditAcceptanceScript = auditAcceptanceScript;
	}

	@Editable(name="Audit Entry Preserve Days", order=700, description="Specify preserve days of audit entries. Entries older than "
			+ "these days will be deleted.")
	public int getAuditPreserveDays() {
		return auditPreserveDays;
	}

	public void setAuditPreserveDays(int auditPreserveDays) {
		this.auditPreserveDays = auditPreserveDays;
	}

	@Editable(order=750, description="How many entries to display in one page of the build queue.")
	public int getQueuePageSize() {
		return queuePageSize;
	}

	public void setQueuePageSize(int queuePageSize) {
		this.queuePageSize = queuePageSize;
	}
	
	@Editable(order=760, description="Disable the ability to subscribe to build notifications per user. "
			+ "This might be useful if you would like to manage all build notifications " 
			+ "centrally via configuration notification settings.")
	public boolean isDisableSubscriptions() {
		return disableSubscriptions;
	}
	
	public void setDisableSubscriptions(boolean disableSubscriptions) {
		this.disableSubscriptions = disableSubscriptions;
	}
	
	@Editable(order=770, description="Check this to disable html editor for various html contents, such as " 
			+ "configuration description, or html message gadgets. This is useful when " 
			+ "your html content contains formatted scripts and you do not want the " 
			+ "html editor to reformat it")
	public boolean isDisableHtmlEditor() {
		return disableHtmlEditor;
	}

	public void setDisableHtmlEditor(boolean disableHtmlEditor) {
		this.disableHtmlEditor = disableHtmlEditor;
	}

	@Editable(order=780, description="Check this to disable syntax highlight for groovy scripts. "
			+ "This may be useful if the page loads slowly when there are many large scripts")
	public boolean isDisableScriptSyntaxHighlight() {
		return disableScriptSyntaxHighlight;
	}

	public void setDisableScriptSyntaxHighlight(boolean disableScriptSyntaxHighlight) {
		this.disableScriptSyntaxHighlight = disableScriptSyntaxHighlight;
	}
	
	@Editable(order=790, description="If enabled, disabled configurations can still be triggered " 
			+ "via RESTful api and trigger build step")
	public boolean isCanTriggerDisabledConfigurationsViaAPI() {
		return canTriggerDisabledConfigurationsViaAPI;
	}

	public void setCanTriggerDisabledConfigurationsViaAPI(boolean canTriggerDisabledConfigurationsViaAPI) {
		this.canTriggerDisabledConfigurationsViaAPI = canTriggerDisabledConfigurationsViaAPI;
	}
	
	/**
	 * The setting is a whole object, not a flag, so null is a possible value here.
	 */
	@Editable(name="Pause System?", order=800, description="Check this to pause the system to prevent new builds and steps from running (already running steps will not be affected).")
	public PauseSystem getPauseSystem() {
		return pauseSystem;
	}

	public void setPauseSystem(PauseSystem pauseSystem) {
		this.pauseSystem = pauseSystem;
	}

	@Editable(name="Custom Header", order=900, description="Optionally specify a html snippet to customize header of QuickBuild pages. " 
			+ "For instance: below html snippet displays a blue banner with text <i>My QuickBuild Instance</i>:<br>"
			+ "&lt;h2 style=&quot;background-color:blue; padding:8px; color:white; margin-bottom:-8px;&quot;&gt;My QuickBuild Instance&lt;/h2&gt;")
	@Multiline
	@Scriptable
	@Html
	public String getCustomHeader() {
		return customHeader;
	}

	public void setCustomHeader(String customHeader) {
		this.customHeader = customHeader;
	}

	@Editable(order=950, description="Optionally specify the script to execute after user self-registration. " 
			+ "The object \"user\" will be passed to the script representing the newly registered user")
	@Script
	public String getPostRegistrationScript() {
		return postRegistrationScript;
	}

	public void setPostRegistrationScript(String postRegistrationScript) {
		this.postRegistrationScript = postRegistrationScript;
	}

	@Editable(order=1000, description="Optionally specify a message to be displayed on access denied page")
	@Multiline
	@Scriptable
	public String getAccessDeniedMessage() {
		return accessDeniedMessage;
	}

	public void setAccessDeniedMessage(String accessDeniedMessage) {
		this.accessDeniedMessage = accessDeniedMessage;
	}
	
	@Editable(order=1100, name="Default Search Days for Build", description="Specify the default days to consider when "
			+ "doing quick search for builds. This will improve quick search performance when there are a lot of "
			+ "build records. Use 0 to disable this option.")
	public int getDefaultSearchDays() {
		return defaultSearchDays;
	}

	public void setDefaultSearchDays(int defaultSearchDays) {
		this.defaultSearchDays = defaultSearchDays;
	}

	@Editable(order=1200, description="Backoff time in seconds to persist build requests upon queue change")
	public int getBuildRequestPersistBackOff() {
		return buildRequestPersistBackOff;
	}

	public void setBuildRequestPersistBackOff(int buildRequestPersistBackOff) {
		this.buildRequestPersistBackOff = buildRequestPersistBackOff;
	}

	@Editable(order=1250, description="Whether or not persist scheduled build requests")
	public boolean isPersistScheduledBuildRequests() {
		return persistScheduledBuildRequests;
	}

	public void setPersistScheduledBuildRequests(boolean persistScheduledBuildRequests) {
		this.persistScheduledBuildRequests = persistScheduledBuildRequests;
	}

	@Editable(order=1300, description="Whether or not to disable the show password feature for credentials " 
			+ "defined in repositories and other configuration settings")
	public boolean isDisableShowPassword() {
		return disableShowPassword;
	}

	public void setDisableShowPassword(boolean disableShowPassword) {
		this.disableShowPassword = disableShowPassword;
	}
	
	/**
	 * Like pauseSystem, this is an object that may be null when no policy has been set.
	 */
	@Editable(order=1400, description="Optionally specify user password policy. This only applies to new " 
			+ "passwords. Existing passwords will not be affected.")
	public PasswordPolicy getPasswordPolicy() {
		return passwordPolicy;
	}

	public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
		this.passwordPolicy = passwordPolicy;
	}

	/**
	 * Runs the checks that annotations cannot express, but only for properties named in the given
	 * set; a property missing from the set is skipped even if its value is bad, so callers must
	 * list every field they want checked.
	 */
	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// The scheduler's verdict on the expression is passed straight to setError for
		// maintainSchedule, so the wording of any message comes from TaskScheduler, not from this
		// class.
		if (properties.contains("maintainSchedule"))
			errorContext.setError("maintainSchedule", TaskScheduler.instance.checkCronExpression(getMaintainSchedule()));
		
		if (properties.contains("url")) {
			if (!getUrl().startsWith("http://") && !getUrl().startsWith("https://"))
				errorContext.setError("url", "URL should either starts with \"http://\" or starts with \"https://\".");
		} 

		// Two stages: a relative path is rejected outright, and only an absolute path goes on to
		// the install-directory comparison.
		if (properties.contains("storagePath")) {
			// File.isAbsolute follows the host platform's rules, so a path such as "/data/qb"
			// counts as absolute on Unix but not on Windows, where a drive letter is expected.
			if (!new File(getStoragePath()).isAbsolute()) {
				errorContext.setError("storagePath", "Please specify an absolute path to the storage directory.");
			} else {
				try {
					// Both sides are canonicalized first, so "..", "." and symbolic links are
					// resolved before the comparison; for example "/opt/qb/../qb/storage" becomes
					// "/opt/qb/storage" and is caught when the install directory is "/opt/qb". A
					// non-null relative path is taken to mean the storage directory is the install
					// directory itself or lies under it.
					if (FileUtils.getRelativePath(new File(getStoragePath()).getCanonicalPath(), Bootstrap.installDir.getCanonicalPath()) != null) {
						errorContext.setError("storagePath", "Storage directory should not be identical to or placed " 
								+ "under QuickBuild install directory.");
					}
				} catch (IOException e) {
					// getCanonicalPath can throw IOException while resolving the path; the
					// exception text is reported as the storagePath error instead of propagating
					// out of validate.
					errorContext.setError("storagePath", "Invalid storage path: " + e.getMessage());
				}
			}
		}
	}
}
