/*
 * Serializable bean holding server-wide settings: a servlet URL and directories, display and
 * paging options, log level and colors, SMTP connection and sender details, automatic database
 * backup options, and permission and setup flags. It has only getter/setter pairs, with no
 * validation or rules across fields. Strings start empty except systemLogLevel, numbers start at
 * zero and flags start false.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class SystemSettingFacade implements Serializable {

	private String servletUrl = "";
	public String getServletUrl(){ return servletUrl; }	
	public void setServletUrl(String p){ servletUrl = p; }
	
	private String workingDir = "";
	public String getWorkingDir(){ return workingDir; }	
	public void setWorkingDir(String p){ workingDir = p; }
	
	private String publishDir = "";
	public String getPublishDir(){ return publishDir; }	
	public void setPublishDir(String p){ publishDir = p; }
	
	private String tempDir = "";
	public String getTempDir(){ return tempDir; }	
	public void setTempDir(String p){ tempDir = p; }
	
	private String dateDisplayFormat = "";
	public String getDateDisplayFormat(){ return dateDisplayFormat; }	
	public void setDateDisplayFormat(String p){ dateDisplayFormat = p; }
	
	/**
	 * Zero until set; nothing here rejects zero or negative values.
	 */
	private long pageSize;
	public long getPageSize(){ return pageSize; }	
	public void setPageSize(long p){ pageSize = p; }
	
	/**
	 * Plain long; no unit or range is enforced here.
	 */
	private long pageRefreshInterval;
	public long getPageRefreshInterval(){ return pageRefreshInterval; }	
	public void setPageRefreshInterval(long p){ pageRefreshInterval = p; }
	
	/**
	 * Starts as null rather than empty, so code reading it before any set must handle null.
	 */
	private String systemLogLevel;
	public String getSystemLogLevel(){ return systemLogLevel; }	
	public void setSystemLogLevel(String p){ systemLogLevel = p; }
	
	private boolean disableHtmlTagEscaping;
	public boolean isDisableHtmlTagEscaping(){ return disableHtmlTagEscaping; }	
	public void setDisableHtmlTagEscaping(boolean p){ disableHtmlTagEscaping = p; }
	
	private String logWarningColor = "";
	public String getLogWarningColor(){ return logWarningColor; }	
	public void setLogWarningColor(String p){ logWarningColor = p; }
	
	private String logErrorColor = "";
	public String getLogErrorColor(){ return logErrorColor; }	
	public void setLogErrorColor(String p){ logErrorColor = p; }
	
	private String logDebugColor = "";
	public String getLogDebugColor(){ return logDebugColor; }	
	public void setLogDebugColor(String p){ logDebugColor = p; }
	
	private String smtpHost = "";
	public String getSmtpHost(){ return smtpHost; }	
	public void setSmtpHost(String p){ smtpHost = p; }
	
	/**
	 * Stored as a long with no range check, so values outside the usual 0 to 65535 port range are
	 * accepted. It is zero until set.
	 */
	private long smtpPort;
	public long getSmtpPort(){ return smtpPort; }	
	public void setSmtpPort(long p){ smtpPort = p; }
	
	/**
	 * Independent of smtpPort; setting this flag does not change the stored port.
	 */
	private boolean smtpOverSSL;
	public boolean isSmtpOverSSL(){ return smtpOverSSL; }	
	public void setSmtpOverSSL(boolean p){ smtpOverSSL = p; }
	
	private String smtpUser = "";
	public String getSmtpUser(){ return smtpUser; }	
	public void setSmtpUser(String p){ smtpUser = p; }
	
	/**
	 * Stored and returned exactly as given, with no transformation.
	 */
	private String smtpPassword = "";
	public String getSmtpPassword(){ return smtpPassword; }	
	public void setSmtpPassword(String p){ smtpPassword = p; }
	
	private String senderEmail = "";
	public String getSenderEmail(){ return senderEmail; }	
	public void setSenderEmail(String p){ senderEmail = p; }
	
	private String defaultEmailDomain = "";
	public String getDefaultEmailDomain(){ return defaultEmailDomain; }	
	public void setDefaultEmailDomain(String p){ defaultEmailDomain = p; }
	
	/**
	 * Kept as a free-form string; nothing here parses or checks the schedule.
	 */
	private String databaseAutoBackupSchedule = "";
	public String getDatabaseAutoBackupSchedule(){ return databaseAutoBackupSchedule; }	
	public void setDatabaseAutoBackupSchedule(String p){ databaseAutoBackupSchedule = p; }
	
	private String databaseAutoBackupFolder = "";
	public String getDatabaseAutoBackupFolder(){ return databaseAutoBackupFolder; }	
	public void setDatabaseAutoBackupFolder(String p){ databaseAutoBackupFolder = p; }
	
	/**
	 * Used as given; nothing here checks that the prefix is a valid file name.
	 */
	private String databaseAutoBackupFilePrefix = "";
	public String getDatabaseAutoBackupFilePrefix(){ return databaseAutoBackupFilePrefix; }	
	public void setDatabaseAutoBackupFilePrefix(String p){ databaseAutoBackupFilePrefix = p; }
	
	private boolean enableVariableOverridenPermission;
	public boolean isEnableVariableOverridenPermission(){ return enableVariableOverridenPermission; }	
	public void setEnableVariableOverridenPermission(boolean p){ enableVariableOverridenPermission = p; }
	
	private boolean enableBuildTypePermission;
	public boolean isEnableBuildTypePermission(){ return enableBuildTypePermission; }	
	public void setEnableBuildTypePermission(boolean p){ enableBuildTypePermission = p; }
	
	/**
	 * Starts false, so a freshly built instance reports setup as not finished until the setter is
	 * called.
	 */
	private boolean setupFinished;
	public boolean isSetupFinished(){ return setupFinished; }	
	public void setSetupFinished(boolean p){ setupFinished = p; }
	
}
