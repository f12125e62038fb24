package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.migration.qb1.facade.PromoteDestinationFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromoteSettingFacade;
import com.welremex.quickbuild.util.StringUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds QuickBuild 2 XML documents from settings read out of 1.x, using dom4j. A warning is
 * logged wherever a value holding an expression is copied unchanged and must be rewritten by hand.
 */
public class Qb1Migrator {

	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);

	/**
	 * Each tool path, account or server below is optional. A null value means no plugin config is
	 * emitted for that tool or notifier.
	 */
	private static String accurevPath;
	
	private static String cleartoolPath;

	private static String cvsPath;
	
	private static String p4Path;
	
	private static String svnPath;
	
	private static String ssPath;
	
	private static String antPath;
	
	private static String rakePath;
	
	private static String mavenPath;
	
	private static String nantPath;
	
	private static String jabberServer;
	
	/**
	 * A long, so it defaults to 0 if never set. The jabber branch writes it as given, with no
	 * fallback port.
	 */
	private static long jabberPort;
	
	private static String jabberAccount;
	
	private static String jabberPassword;
	
	private static String gtalkAccount;
	
	private static String gtalkPassword;
	
	private static String msnAccount;
	
	private static String msnPassword;

	/**
	 * Emits one PluginConfig per non-null setting. Ids come from a shared counter starting at 1,
	 * so an id depends on how many earlier blocks fired. Reordering the blocks renumbers the
	 * configs; for example, with only svnPath and antPath set they get ids 1 and 2.
	 */
	private static VersionedDocument migratePluginConfigs() {
		logger.info("Processing plugin configs...");
		
		VersionedDocument pluginConfigsDOM = new VersionedDocument();
		Element list = pluginConfigsDOM.addElement("list");

		int sequence = 1;
		
		if (accurevPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.accurev");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.accurev.AccurevSetting")
					.addAttribute("version", "0");
            
			setting.addElement("accurevExecutablePath").setText(accurevPath);
			// The path is written unchanged either way. This check only decides whether to warn
			// that the enclosed expression needs rewriting.
			if (isDynamic(accurevPath)) {
				logger.warn("Please edit Accurev plugin setting and rewrite enclosed expression of " 
						+ "property 'Accurev Executable Path' according to the scripting help.");
			}
			
			setting.addElement("replicaSyncCondition").setText("false");
		}

		if (cleartoolPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.clearcase");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.clearcase.ClearCaseSetting")
					.addAttribute("version", "0");
            
			setting.addElement("cleartoolPath").setText(cleartoolPath);
			if (isDynamic(cleartoolPath)) {
				logger.warn("Please edit ClearCase plugin setting and rewrite enclosed expression of " 
						+ "property 'Cleartool Path' according to the scripting help.");
			}
		}

		if (cvsPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.cvs");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.cvs.CvsSetting")
					.addAttribute("version", "0");
            
			setting.addElement("cvsExecutablePath").setText(cvsPath);
			if (isDynamic(cvsPath)) {
				logger.warn("Please edit CVS plugin setting and rewrite enclosed expression of " 
						+ "property 'Cvs Executable Path' according to the scripting help.");
			}
		}

		if (p4Path != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.perforce");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.perforce.PerforceSetting")
					.addAttribute("version", "0");
            
			setting.addElement("p4ExePath").setText(p4Path);
			if (isDynamic(p4Path)) {
				logger.warn("Please edit Perforce plugin setting and rewrite enclosed expression of " 
						+ "property 'P4 Executable Path' according to the scripting help.");
			}
		}

		if (svnPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.svn");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.svn.SvnSetting")
					.addAttribute("version", "0");
            
			setting.addElement("svnExecutablePath").setText(svnPath);
			if (isDynamic(svnPath)) {
				logger.warn("Please edit Subversion plugin setting and rewrite enclosed expression of " 
						+ "property 'Subversion Executable Path' according to the scripting help.");
			}
		}

		if (ssPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.scm.vss");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.scm.vss.VssSetting")
					.addAttribute("version", "0");
            
			setting.addElement("vssExecutablePath").setText(ssPath);
			if (isDynamic(ssPath)) {
				logger.warn("Please edit Visual SourceSafe plugin setting and rewrite enclosed expression of " 
						+ "property 'Vss Executable Path' according to the scripting help.");
			}
		}

		if (antPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.ant");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.ant.AntSetting")
					.addAttribute("version", "0");
            
			setting.addElement("antExecutablePath").setText(antPath);
			if (isDynamic(antPath)) {
				logger.warn("Please edit Ant plugin setting and rewrite enclosed expression of " 
						+ "property 'Ant Executable Path' according to the scripting help.");
			}
		}

		if (nantPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.nant");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.nant.NAntSetting")
					.addAttribute("version", "0");
            
			setting.addElement("nantExecutablePath").setText(nantPath);
			if (isDynamic(nantPath)) {
				logger.warn("Please edit NAnt plugin setting and rewrite enclosed expression of "  
						+ "property 'NAnt Executable Path' according to the scripting help.");
			}
		}

		if (rakePath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.rake");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.rake.RakeSetting")
					.addAttribute("version", "0");
            
			setting.addElement("rakeExecutablePath").setText(rakePath);
			if (isDynamic(rakePath)) {
				logger.warn("Please edit Rake plugin setting and rewrite enclosed expression of "  
						+ "property 'Rake Executable Path' according to the scripting help.");
			}
		}

		if (mavenPath != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.builder.maven");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.builder.maven.MavenSetting")
					.addAttribute("version", "0");
            
			setting.addElement("mavenExePath").setText(mavenPath);
			if (isDynamic(mavenPath)) {
				logger.warn("Please edit Maven plugin setting and rewrite enclosed expression of " 
						+ "property 'Maven Executable Path' according to the scripting help.");
			}
		}
		
		// Google Talk wins over a plain jabber account. Both map to the same jabber plugin, so at
		// most one jabber config is ever emitted, and jabberAccount is ignored when gtalkAccount
		// is set.
		if (gtalkAccount != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.notifier.jabber");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.notifier.jabber.JabberSetting")
					.addAttribute("version", "0");
			// Google Talk has fixed connection values here: talk.google.com, port 5222, service
			// name gmail.com. Only the account and password come from the old settings.
			setting.addElement("jabberServer").setText("talk.google.com");
			setting.addElement("jabberPort").setText("5222");
			setting.addElement("serviceName").setText("gmail.com");
			setting.addElement("senderAccount").setText(gtalkAccount);
			setting.addElement("senderPassword").setText(StringUtils.encrypt(gtalkPassword));
		} else if (jabberAccount != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.notifier.jabber");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.notifier.jabber.JabberSetting")
					.addAttribute("version", "0");
			// Unlike the Google Talk branch, no serviceName element is written here.
			setting.addElement("jabberServer").setText(jabberServer);
			setting.addElement("jabberPort").setText(String.valueOf(jabberPort));
			setting.addElement("senderAccount").setText(jabberAccount);
			setting.addElement("senderPassword").setText(StringUtils.encrypt(jabberPassword));
		}
		
		if (msnAccount != null) {
			Element pluginConfig = list.addElement("com.welremex.quickbuild.model.PluginConfig")
					.addAttribute("version", "0");
			pluginConfig.addElement("id").setText(String.valueOf(sequence++));
			pluginConfig.addElement("pluginId")
					.setText("com.welremex.quickbuild.plugin.notifier.msn");
			pluginConfig.addElement("enabled").setText("true");
			
			Element setting = pluginConfig.addElement("settingDOM")
					.addElement("com.welremex.quickbuild.plugin.notifier.msn.MsnSetting")
					.addAttribute("version", "0");
			setting.addElement("senderAccount").setText(msnAccount);
			setting.addElement("senderPassword").setText(StringUtils.encrypt(msnPassword));
		}
		
		return pluginConfigsDOM;
	}
	
	/**
	 * Fills promotionSetting for one configuration. A single destination is written as plain
	 * values. Any other count, including an empty list, goes through a "target" selection variable
	 * plus script maps keyed by destination display name.
	 */
	private static void migratePromotionConfig(Element promotionSetting, List<PromoteDestinationFacade> promoteDestinations,  
			PromoteSettingFacade promoteSetting, String configurationPath) {
		logger.info("Processing promotion config...");
		
		promotionSetting.addElement("recommendedOnly").setText("false");
		Element variablesDOM = promotionSetting.addElement("variables");
		
		if (promoteDestinations.size() == 1) {
			PromoteDestinationFacade promoteDestination = promoteDestinations.get(0);
			String promoteConfigurationPath = promoteDestination.getConfigurationHierarchyName();
			
			if (isDynamic(promoteConfigurationPath)) {
				promotionSetting.addElement("configurationPath")
							.setText(promoteConfigurationPath);
				logger.warn("Can not migrate property 'configuration path' of promotion setting of " 
						+ "configuration '" + configurationPath + "'. Please refer to scripting help " 
						+ "and rewrite enclosed expressions.");
			} else {
				promoteConfigurationPath = correctConfigurationPath(promoteConfigurationPath);
				promotionSetting.addElement("configurationPath")
							.setText(promoteConfigurationPath);
			}
			
			// getServletUrl() must not return null, or trim() throws. The literal "${system.url}"
			// means "this same server", and then no server element is written at all.
			String servletUrl = promoteDestination.getServletUrl().trim();
			if (!servletUrl.equals("${system.url}")) {
				logger.warn("Builds on a QuickBuild2 server can not be promoted to a 1.x server. You " 
    					+ "will need to upgrade the server '" + servletUrl + "' as well and then edit " 
						+ "advanced setting of configuration '" + configurationPath + "' to specify "
						+ "server url of the promotion.");
				
				Element serverDOM = promotionSetting.addElement("server"); 
				// A relative reference to the element two levels up, the promotion setting that
				// owns this server.
				serverDOM.addElement("setting").addAttribute("reference", "../..");
				serverDOM.addElement("url").setText(servletUrl);
				String userName = promoteDestination.getUser();
				// A blank or null user writes no userName element. The same rule applies to the
				// password below.
				if (StringUtils.isNotBlank(userName)) {
					userName = userName.trim();
					// The 1.x current-user placeholder becomes a 2.x expression that yields ""
					// when no user is logged in.
					if (userName.equals("${system.currentUser.name}")) {
						serverDOM.addElement("userName").setText("${user!=null?user.name:\"\"}");
					} else if (!isDynamic(userName)) {
						serverDOM.addElement("userName").setText(userName);
					} else {
						serverDOM.addElement("userName").setText(userName);
						logger.warn("Can not migrate 'server/user name' property of promotion setting of " 
								+ "configuration '" + configurationPath + "'. Please refer to scripting " 
								+ "help and rewrite the enclosed expression ");
					}
				}
				
				String password = promoteDestination.getPassword();
				if (StringUtils.isNotBlank(password)) {
					password = password.trim();
					if (password.equals("${system.currentUser.password}")) {
						// The whole current-user expression is encrypted as the password text, not
						// a resolved password.
						serverDOM.addElement("password").setText(StringUtils.encrypt("${user!=null?user.password:\"\"}"));
					} else if (!isDynamic(password)) {
						serverDOM.addElement("password").setText(StringUtils.encrypt(password));
					} else {
						serverDOM.addElement("password").setText(StringUtils.encrypt(password));
						logger.warn("Can not migrate 'server/password' property of promotion setting of " 
								+ "configuration '" + configurationPath + "'. Please refer to scripting " 
								+ "help and rewrite the enclosed expression ");
					}
				}
			}
		} else {
			// Each expression becomes a map literal looked up by the chosen target. For
			// destinations "A" and "B" the configuration path becomes ${var
			// target=current.getVarValue("target");["A":"p1","B":"p2"].get(target)}.
			String targets = "";
			String serverUrlExpression = "var target=current.setting.getVarValue(\"target\");[";
			String configurationPathExpression = "var target=current.getVarValue(\"target\");[";
			String userNameExpression = "var target=current.setting.getVarValue(\"target\");[";
			String passwordExpression = "var target=current.setting.getVarValue(\"target\");[";
			
			int count = 0;
			// The common* values start as the first destination's value. They become null for good
			// once any later destination differs, so non-null after the loop means every
			// destination agreed.
			String commonServletUrl = null;
			String commonUser = null;
			String commonPassword = null;
			// A set, so each distinct foreign server is warned about once, after the loop.
			Set<String> warnServletUrls = new HashSet<String>();
			
			for (PromoteDestinationFacade promoteDestination: promoteDestinations) {
				// The count is incremented here and nowhere else. Every later "count != 1" or
				// "count == 1" check relies on this line running first in each iteration.
				if (++count != 1)
					targets += "\n";
				targets += promoteDestination.getDisplayName();
				
				if (count != 1)
					serverUrlExpression += ",";
				serverUrlExpression += "\"" + promoteDestination.getDisplayName() + "\":";  
				String servletUrl = promoteDestination.getServletUrl().trim();
				// Same-server URLs become "" here, so they emit the unquoted script variable
				// system.url. They also make commonServletUrl "" when every destination uses them.
				if (servletUrl.equals("${system.url}")) {
					servletUrl = "";
				} else {
					warnServletUrls.add(servletUrl);
				}
				if (servletUrl.length() != 0)
					serverUrlExpression += "\"" + servletUrl + "\"";
				else
					serverUrlExpression += "system.url";
				if (count == 1)
					commonServletUrl = servletUrl;
				else if (commonServletUrl != null) {
					if (!commonServletUrl.equals(servletUrl))
						commonServletUrl = null;
				}
				
				if (count != 1)
					configurationPathExpression += ",";
				configurationPathExpression += "\"" + promoteDestination.getDisplayName() + "\":";
				String promoteConfigurationPath = promoteDestination.getConfigurationHierarchyName();
				if (isDynamic(promoteConfigurationPath)) {
					configurationPathExpression += "\"" + promoteConfigurationPath + "\"";
					logger.warn("Can not migrate property 'configuration path' of promotion setting " 
							+ "of configuration '" + configurationPath + "'. Please refer to scripting " 
							+ "help and rewrite enclosed expressions.");
				} else {
					configurationPathExpression += "\"" + correctConfigurationPath(promoteConfigurationPath) + "\"";
				}
				
				if (count != 1)
					userNameExpression += ",";
				userNameExpression += "\"" + promoteDestination.getDisplayName() + "\":";
				
				String user = promoteDestination.getUser();
				// A null user is normalised to "", so it takes part in the commonUser comparison
				// like any other value.
				if (user == null)
					user = "";
				else 
					user = user.trim();
				
				// Warn only for real expressions. The current-user placeholder is translated
				// below.
				if (!user.equals("${system.currentUser.name}") && isDynamic(user)) {
					logger.warn("Can not migrate 'serve/user name' property of promotion setting " 
							+ "of configuration '" + configurationPath + "'. Please refer to " 
							+ "scripting help and rewrite the enclosed expression ");
				}
				
				if (!user.equals("${system.currentUser.name}")) {
					userNameExpression += "\"" + user + "\"";
				} else {
					userNameExpression += "(user!=null?user.name:\"\")";
				}
				if (count == 1)
					commonUser = user;
				else if (commonUser != null) {
					if (!commonUser.equals(user))
						commonUser = null;
				}

				if (count != 1)
					passwordExpression += ",";
				passwordExpression += "\"" + promoteDestination.getDisplayName() + "\":";
				
				String password = promoteDestination.getPassword();
				if (password == null)
					password = "";
				else 
					password = password.trim();
				
				// Same rule as for the user above, applied to the password.
				if (!password.equals("${system.currentUser.password}") && isDynamic(password)) {
					logger.warn("Can not migrate 'server/password' property of promotion setting of " 
							+ "configuration '" + configurationPath + "'. Please refer to scripting " 
							+ "help and rewrite the enclosed expression ");
				}
				
				if (!password.equals("${system.currentUser.password}")) {
					passwordExpression += "\"" + password + "\"";
				} else {
					passwordExpression += "(user!=null?user.password:\"\")";
				}
				if (count == 1)
					commonPassword = password;
				else if (commonPassword != null) {
					if (!commonPassword.equals(password))
						commonPassword = null;
				}
			}
			
			// Each map literal is closed only after every destination has added its entry.
			configurationPathExpression += "]";
			serverUrlExpression += "]";
			userNameExpression += "]";
			passwordExpression += "]";
			promotionSetting.addElement("configurationPath")
						.setText("${" + configurationPathExpression + ".get(target)}");
			
			// The server element is skipped only when every destination promotes to this same
			// server (commonServletUrl is ""). In every other case the element is emitted.
			if (commonServletUrl == null || !commonServletUrl.equals("")) {
				Element serverDOM = promotionSetting.addElement("server"); 
				serverDOM.addElement("setting").addAttribute("reference", "../..");
				// Differing URLs use the per-target lookup. A single shared foreign URL is written
				// literally.
				if (commonServletUrl == null) {
					serverDOM.addElement("url").setText("${" + serverUrlExpression + ".get(target)}");
				} else if (!commonServletUrl.equals("")) {
					serverDOM.addElement("url").setText(commonServletUrl);
				} else {
					serverDOM.addElement("url").setText("${system.url}");
				}
				// The same pattern as for the URL: a per-target lookup, the current-user
				// expression, or one shared literal.
				if (commonUser == null) {
					serverDOM.addElement("userName").setText("${" + userNameExpression + ".get(target)}");
				} else if (commonUser.equals("${system.currentUser.name}")) {
					serverDOM.addElement("userName").setText("${user!=null?user.name:\"\"}");
				} else {	
					serverDOM.addElement("userName").setText(commonUser);
				}
				if (commonPassword == null) {
					// The full lookup expression, including any plain-text passwords inside the
					// map, is encrypted as one string.
					serverDOM.addElement("password").setText(StringUtils.encrypt("${" + passwordExpression + ".get(target)}"));
				} else if (commonPassword.equals("${system.currentUser.password}")) {
					serverDOM.addElement("password").setText(StringUtils.encrypt("${user!=null?user.password:\"\"}"));
				} else {
					serverDOM.addElement("password").setText(StringUtils.encrypt(commonPassword));
				}
			}
			
			// This selection variable drives every get(target) lookup above, so its name must stay
			// "target". The choices are the display names, one per line, and empty is not allowed.
			Element variableDOM = variablesDOM.addElement("com.welremex.quickbuild.variable.Variable");
			variableDOM.addElement("name").setText("target");
			Element promptSetting = variableDOM.addElement("promptSetting")
							.addAttribute("class", "com.welremex.quickbuild.variable.PromptAsSelectionBox");
			promptSetting.addElement("allowEmpty").setText("false");
			promptSetting.addElement("choices").setText(targets);
			
			for (String servletUrl: warnServletUrls) {
				logger.warn("Builds on a QuickBuild2 server can not be promoted to a 1.x server. You " 
    					+ "will need to upgrade the server '" + servletUrl + "' as well and then edit " 
						+ "advanced setting of configuration '" + configurationPath + "' to specify "
						+ "destination server url of the promotion.");
			}
		}
		
		// Written as an empty element; no files are carried over.
		promotionSetting.addElement("filesToPromote");
		
		// This may be null, and then no variables are carried over. Each carried-over variable
		// becomes an optional text prompt, placed after the "target" variable when one exists.
		if (promoteSetting != null) {
			for (Map.Entry variable: (Set<Map.Entry>) promoteSetting.getVariables().entrySet()) {
				Element variableDOM = variablesDOM.addElement("com.welremex.quickbuild.variable.Variable");
				// The raw entry key is cast to String, so a non-String key throws
				// ClassCastException.
				variableDOM.addElement("name").setText((String) variable.getKey());
				variableDOM.addElement("promptSetting").addAttribute("class", "com.welremex.quickbuild.variable.PromptAsTextInput")
					.addElement("allowEmpty").setText("true");
			}
		}
	}
}
