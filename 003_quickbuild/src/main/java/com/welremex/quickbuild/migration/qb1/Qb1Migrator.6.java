package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.AccurevRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.VariableFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssRepositoryFacade;
import com.welremex.quickbuild.util.StringUtils;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds repository XML elements from 1.x repository facades. A null build means a configuration
 * is being migrated; a non-null build adds checkout state and revisions.
 */
public class Qb1Migrator {

	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);
	
	/**
	 * Shared by all migrations. Each AccuRev repository with a non-blank executable path
	 * overwrites it, so the last one migrated wins.
	 */
	private static String accurevPath;
	
	/**
	 * Same rule as accurevPath, set from VSS repositories.
	 */
	private static String ssPath;
	
	private static void migrateQuickbuildRepository(ConfigurationFacade configuration, 
			BuildFacade build, QuickBuildRepositoryFacade qbRepository, 
			Element repositoryElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		
		String correctedName = correctName(qbRepository.getName());
		
		repositoryElement.addElement("name").setText(correctedName);
		
		if (StringUtils.isNotBlank(qbRepository.getDescription()))
			repositoryElement.addElement("description").setText(qbRepository.getDescription());
		
		repositoryElement.addElement("quietPeriod").setText(String.valueOf(qbRepository.getQuietPeriod()));
		
		// Only a build's migration marks the repository as checked out. Every warning in this
		// class is likewise logged only when build is null.
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");

		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, qbRepository.getLoginMappingName()));
		
		if (build == null && isDynamic(qbRepository.getConfigurationHierarchyName()))
			logger.warn("Can not migrate property 'Configuration' of repository '" + correctedName + "' of configuration '" 
					+ configurationPath + "'. Please rewrite enclosed expression according to scripting help.");
		repositoryElement.addElement("configurationPath").setText(
				correctConfigurationPath(qbRepository.getConfigurationHierarchyName()));
		
		// Must be non-null, because it is trimmed.
		String servletUrl = qbRepository.getServletUrl().trim();
		// "${system.url}" denotes this same server, so a server element is written only when
		// another server is named. The servlet URL must be non-null because it is trimmed.
		if (!servletUrl.equals("${system.url}")) {
			// The repository points to another 1.x server, which can not be triggered any more
			if (build == null) {
				logger.warn("Can not trigger build on a 1.x server. You will need to upgrade " 
						+ "the server '" + servletUrl + "' as well and then correct the property 'Server URL' of repository '" 
						+ correctedName + "' of configuration '" + configurationPath + "'.");
			}
			Element serverElement = repositoryElement.addElement("server");
			// Refers back to the enclosing repository element: one level up is the server element,
			// two levels up is the repository element.
			serverElement.addElement("repository").addAttribute("reference", "../..");
			serverElement.addElement("url").setText(servletUrl);
			String userName = qbRepository.getUser();
			if (StringUtils.isNotBlank(userName)) {
				userName = userName.trim();
				// The 1.x placeholder for the initiating user is rewritten to an expression that
				// yields "" when there is no user. The password placeholder at the next branch is
				// rewritten the same way.
				if (userName.equals("${buildInitiatingUser.name}"))
					serverElement.addElement("userName").setText("${user!=null?user.name:\"\"}");
				else if (!isDynamic(userName))
					serverElement.addElement("userName").setText(userName);
				else {
					serverElement.addElement("userName").setText(userName);
					if (build == null)
						logger.warn("Can not migrate property 'Server/User Name' of repository '" 
								+ correctedName + "' of configuration '" + configurationPath 
								+ "'. Please refer to user manual and rewrite the enclosed expression ");
				}
			}
			String password = qbRepository.getPassword();
			if (StringUtils.isNotBlank(password)) {
				password = password.trim();
				// Passwords are encrypted even when they hold an unmigrated expression.
				if (password.equals("${buildInitiatingUser.password}"))
					serverElement.addElement("password").setText(StringUtils.encrypt(
							"${user!=null?user.password:\"\"}"));
				else if (!isDynamic(password)) 
					serverElement.addElement("password").setText(StringUtils.encrypt(password));
				else {
					serverElement.addElement("password").setText(StringUtils.encrypt(password));
					if (build == null)
						logger.warn("Can not migrate property 'Password' of repository '" 
								+ correctedName + "' of configuration '" + configurationPath 
								+ "'. Please refer to user manual and rewrite the enclosed expression ");
				}
			}
		}

		Element filesToRetrieveElement = repositoryElement.addElement("filesToRetrieve")
				.addAttribute("class", "list");
		for (QuickBuildModuleFacade module: (List<QuickBuildModuleFacade>) qbRepository.getModules()) {
			Element dependencyFilesElement = filesToRetrieveElement.addElement("com.welremex.quickbuild.dependency.DependencyFiles");
			
			String srcPath = module.getSrcPath().trim();
			// An empty result means the module root, which maps to "artifacts". Otherwise the path
			// is nested under "artifacts/".
			srcPath = StringUtils.strip(srcPath, "./\\");
			if (srcPath.length() == 0) {
				dependencyFilesElement.addElement("srcPath").setText("artifacts");
			} else {
				dependencyFilesElement.addElement("srcPath").setText("artifacts/" + srcPath);
				if (build == null && isDynamic(srcPath))
					logger.warn("Can not migrate module source path '" + srcPath + "' of repository '" 
							+ correctedName + "' of configuration '" + configurationPath 
							+ "'. Please refer to scripting help and rewrite the enclosed expression ");
			}
			
			String patterns = module.getFileNamePatterns();
			if (StringUtils.isNotBlank(patterns)) {
				if (isDynamic(patterns)) {
					if (build == null)
						logger.warn("Can not migrate module file patterns of repository '" + correctedName + "' of configuration '" 
								+ configurationPath + "'. Please rewrite the expression according to scripting help.");
					dependencyFilesElement.addElement("filePatterns").setText(patterns);
				} else {
					List<String> migratedPatterns = new ArrayList<>();
					for (String pattern: StringUtils.split(patterns, ",")) { 
						if (module.isRetrieveRecursively())
							migratedPatterns.add("**/" + pattern);
						else
							migratedPatterns.add(pattern);
					}
					dependencyFilesElement.addElement("filePatterns").setText(StringUtils.join(migratedPatterns.iterator(), ","));
				}
			} else if (module.isRetrieveRecursively())
				dependencyFilesElement.addElement("filePatterns").setText("**");
			else 
				dependencyFilesElement.addElement("filePatterns").setText("*");
			
			String destPath = module.getDestPath();
			if (StringUtils.isNotBlank(destPath)) {
				if (build == null && isDynamic(destPath)) {
					logger.warn("Can not migrate module destination path of repository '"  + correctedName 
							+ "' of configuration '" + configurationPath + "'. " 
							+ "Please rewrite the expression according to scripting help.");
				}
				dependencyFilesElement.addElement("destPath").setText(destPath);
			} else if (srcPath.length() != 0) {
				dependencyFilesElement.addElement("destPath").setText(srcPath);
			}
		}

		// Must be non-null. The three bracketed sentinels select resolvers, and any other value is
		// taken as a specific build version.
		String buildVersion = qbRepository.getBuildVersion().trim();
		if (buildVersion.equals("<latest build>")) {
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.TriggerForLatestFinishedResolver");
			Element propertiesElement = dependencyResolverElement.addElement("variables");
			// Migrate repository variables to properties of the resolver
			for (Map.Entry entry: (Set<Map.Entry>) qbRepository.getVariables().entrySet()) {
				Element propertyElement = propertiesElement.addElement("com.welremex.quickbuild.Property");
				String key = (String) entry.getKey();
				VariableFacade variable = (VariableFacade) entry.getValue();
				propertyElement.addElement("name").setText(key);
				if (StringUtils.isNotBlank(variable.getValue())) {
					propertyElement.addElement("value").setText(variable.getValue());
					if (build == null && isDynamic(variable.getValue())) {
						logger.warn("Can not migrate variable '" + key + "' of repository '" 
								+ correctedName + "' of configuration '" + configurationPath 
								+ "'. Please refer to scripting help to re-write the enclosed expression.");
					}
				}
			}
			
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
			if (build == null && StringUtils.isNotBlank(qbRepository.getBuildAsVersion())) {
				logger.warn("Build version overriding is no longer supported in repository '" 
						+ correctedName + "' of configuration '" + configurationPath 
						+ "'. However this flexibility can be achieved by using variables " 
						+ "and dynamic strings properly.");
			}
			// Always logged when migrating a configuration that uses "<latest build>".
			if (build == null) {
				logger.warn("Build type (clean or incremently) is no longer supported, and can not " 
						+ "be overrided in repository '" + correctedName + "' of configuration '"  
						+ configurationPath + "'. However this flexibility can be achieved by using " 
						+ "variables and dynamic strings properly.");
			}
		} else if (buildVersion.equals("<last build>")) {
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.LatestFinishedResolver");
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
		} else if (buildVersion.equals("<last successful build>")) {
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.LatestSuccessfulResolver");
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
		} else {
			// Any other value names a specific build version
			Element dependencyResolverElement = repositoryElement.addElement("dependencyResolver")
					.addAttribute("class", "com.welremex.quickbuild.dependency.SpecifiedBuildResolver");
			dependencyResolverElement.addElement("repository").addAttribute("reference", "../..");
			if (build == null && isDynamic(buildVersion)) {
				logger.warn("Can not migrate property 'Build Version' of repository '" 
						+ correctedName + "' of configuration '" + configurationPath 
						+ "'. Please rewrite enclosed expression according to new expression format.");
			}
			dependencyResolverElement.addElement("buildVersion").setText(buildVersion);
		}
	}
	
	private static void migrateVssRepository(ConfigurationFacade configuration, 
			BuildFacade build, VssRepositoryFacade vssRepository, Element repositoriesElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		
		String correctedName = correctName(vssRepository.getName());
		
		// Each module becomes its own repository element. The first keeps the corrected name and
		// later ones get "-2", "-3" and so on, so "src" with three modules gives "src", "src-2"
		// and "src-3". Repository-level settings are copied into every element.
		int index = 1;
		for (VssModuleFacade module: (List<VssModuleFacade>) vssRepository.getModules()) {
			String name;
			if (index == 1)
				name = correctedName;
			else
				name = correctedName + "-" + index;
			index++;
			
			Element repositoryElement = repositoriesElement.addElement("com.welremex.quickbuild.plugin.scm.vss.VssRepository").addAttribute("version", "0");
	
			repositoryElement.addElement("name").setText(name);
			
			if (StringUtils.isNotBlank(vssRepository.getDescription()))
				repositoryElement.addElement("description").setText(vssRepository.getDescription());
			
			repositoryElement.addElement("quietPeriod").setText(String.valueOf(vssRepository.getQuietPeriod()));
			
			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");

			repositoryElement.addElement("userMappingScript").setText(
					getUserMappingScript(configuration, vssRepository.getLoginMappingName()));
			
			String userName = vssRepository.getVssUser();
			if (build == null && isDynamic(userName)) {
				logger.warn("Can not migrate property 'User Name' of repository '" 
						+ name + "' of configuration '" + configurationPath 
						+ "'. Please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("vssUser").setText(userName);
			
			String password = vssRepository.getVssPassword();
			if (StringUtils.isNotBlank(password)) {
				if (build == null && isDynamic(password)) {
					logger.warn("Can not migrate property 'Password' of repository '" 
							+ name + "' of configuration '" + configurationPath 
							+ "'. Please rewrite the enclosed expression according to the new expression format.");
				
				}
				repositoryElement.addElement("vssPassword").setText(StringUtils.encrypt(password));
			}

			String label = module.getLabel();
			if (StringUtils.isNotBlank(label)) {
				repositoryElement.addElement("label").setText(label);
				if (build == null && isDynamic(label)) {
					logger.warn("Can not migrate property 'Label' of repository '" 
							+ name + "' of configuration '" + configurationPath + "', " 
							+ "please rewrite the enclosed expression according to the new expression format.");
				}
			}

			// A revision is written only when migrating a build, and only if there is a label or a
			// checkout date. The label is trimmed here, but not in the label element above. The
			// date is written in ISO 8601 form.
			if (build != null && (StringUtils.isNotBlank(label) 
					|| vssRepository.getCheckoutDate() != null)) {
				Element revisionElement = repositoryElement.addElement("revision").addAttribute(
						"class", "com.welremex.quickbuild.plugin.scm.vss.VssRevision");
				if (StringUtils.isNotBlank(label))
					revisionElement.addElement("label").setText(label.trim());
				if (vssRepository.getCheckoutDate() != null)
					revisionElement.addElement("date").setText(new ISO8601DateConverter()
							.toString(vssRepository.getCheckoutDate()));
			}

			if (build == null && isDynamic(vssRepository.getVssDbPath())) {
				logger.warn("Can not migrate property 'Path to SourceSafe Database' of " 
						+ "repository '" + name + "' of configuration '" + configurationPath 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("vssDbPath").setText(vssRepository.getVssDbPath());
			
			String srcPath = module.getSrcPath();
			// Leading "/", "\" and "$" are removed so the "$/" prefix added for the project is
			// never doubled: "$/proj" becomes "proj" and is written as "$/proj". The default
			// destination path uses this stripped form, without "$/".
			srcPath = StringUtils.stripStart(srcPath, "/\\$");
			
			String destPath = module.getDestPath();
			if (StringUtils.isBlank(destPath))
				destPath = srcPath;
			if (build == null && isDynamic(destPath)) {
				logger.warn("Can not migrate property 'Destination Path' of " 
						+ "repository '" + name + "' of configuration '" + configurationPath 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("destPath").setText(destPath);
			
			if (build == null && isDynamic(srcPath)) {
				logger.warn("Can not migrate property 'Project' of " 
						+ "repository '" + name + "' of configuration '" + configurationPath 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			repositoryElement.addElement("project").setText("$/" + srcPath);
		}

		// Runs after the loop. The last non-blank ss path seen across all migrated repositories
		// wins.
		if (StringUtils.isNotBlank(vssRepository.getSsExePath()))
			ssPath = vssRepository.getSsExePath().trim();
	}

	private static String getNormalizedSvnSrcPath(String srcPath) {
		// Backslashes become slashes, then leading dots are stripped unless the path starts with
		// "..". For example ".\src" gives "/src", while "../src" is kept as is.
		String tempStr = srcPath.replace('\\', '/');
		if (!tempStr.startsWith(".."))
			return StringUtils.stripStart(tempStr, ".");
		else
			return tempStr;
	}
	
	private static String concatPath(String path1, String path2) {
		// A blank first part yields the trimmed second part, or "" when the second is null. A
		// blank second part yields the trimmed first part.
		if (StringUtils.isBlank(path1)) {
			if (path2 == null)
				return "";
			else
				return path2.trim();
		} else {
			if (StringUtils.isBlank(path2)) {
				return path1.trim();
			} else {
				String path, trimmedPath1 = path1.trim(), trimmedPath2 = path2.trim();
				// Joins with exactly one separator between the parts: "a/" + "/b" gives "a/b", "a"
				// + "b" gives "a/b", "a" + "/b" gives "a/b", and "/" + "/b" gives "/b" so a lone
				// root separator is not doubled. Either separator kind counts, and the one already
				// present is kept.
				if (trimmedPath1.charAt(trimmedPath1.length()-1) == '/' 
						|| trimmedPath1.charAt(trimmedPath1.length()-1) == '\\') {
					if (trimmedPath2.charAt(0) == '/' || trimmedPath2.charAt(0) == '\\') {
						if (trimmedPath1.length() == 1)
							path = trimmedPath2;
						else {
							path = trimmedPath1.substring(0, trimmedPath1.length()-1);
							path += trimmedPath2;
						}
					} else {
						path = trimmedPath1 + trimmedPath2;
					}
				} else {
					if (trimmedPath2.charAt(0) == '/' || trimmedPath2.charAt(0) == '\\')
						path = trimmedPath1 + trimmedPath2;
					else
						path = trimmedPath1 + '/' + trimmedPath2;
				}
				return path;
			}
		}
	}

	/*
	 * Map src path to SVN path according to branch and label. If a label is 
	 * given, the path is resolved inside the svn tags directory under the label 
	 * name; otherwise it is resolved inside the svn branches directory under the 
	 * branch name, or inside the svn trunk directory if no branch is given.
	 */
	private static String mapSvnPathByBranchLabel(String path, String branch, 
			String label, String trunkDir, String tagsDir, String branchesDir) {
		 if (StringUtils.isNotBlank(label))
			 return mapSvnPathByLabel(path, label, tagsDir);
		 else
			 return mapSvnPathByBranch(path, branch, trunkDir, branchesDir);
	}
	
	private static String mapSvnPathByLabel(String path, String label, String tagsDir) {
		// For example tagsDir "tags", label "1.0" and path "src" give "tags/1.0/src".
		String mapped = concatPath(tagsDir, label);
		return concatPath(mapped, path);
	}
	
	private static String mapSvnPathByBranch(String path, String branch, String trunkDir, String branchesDir) {
		String mapped;
		// A blank branch resolves under trunkDir alone; otherwise branchesDir/branch/path, so
		// "branches", "dev" and "src" give "branches/dev/src".
		if (StringUtils.isBlank(branch))
			mapped = trunkDir;
		else
			mapped = concatPath(branchesDir, branch); 
		return concatPath(mapped, path);
	}
	
	private static void migrateAccurevRepository(ConfigurationFacade configuration, 
			BuildFacade build, AccurevRepositoryFacade accurevRepository, Element repositoryElement) {
		String configurationPath = getConfigurationPath(configuration.getId());
		String correctedName = correctName(accurevRepository.getName());
		
		repositoryElement.addElement("name").setText(correctedName);
		
		if (StringUtils.isNotBlank(accurevRepository.getDescription()))
			repositoryElement.addElement("description").setText(accurevRepository.getDescription());
		
		repositoryElement.addElement("quietPeriod").setText(String.valueOf(accurevRepository.getQuietPeriod()));
		
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");
		
		repositoryElement.addElement("streamName").setText(accurevRepository.getStream());
		
		String referenceTree = accurevRepository.getReferenceTree();
		if (StringUtils.isNotBlank(referenceTree)) {
			referenceTree = referenceTree.trim();
			// The 1.x generated name, and a blank reference tree, both become a name built from
			// node host name and location directory.
			if (referenceTree.equals("${this.generateReferenceTreeName()}"))
				// Replace the generated name with one built from node host name and location directory
				repositoryElement.addElement("referenceTreeName").setText("qb-${node.hostName}-${current.locationDirId}");
			else {
				if (build == null && isDynamic(referenceTree)) {
					logger.warn("Can not migrate property 'reference tree' " 
							+ "(configuration: {}, repository:{}). Please refer to "
							+ "the user guide and rewrite the encosed expression ", 
							configurationPath, correctedName);
				}
				repositoryElement.addElement("referenceTreeName").setText(referenceTree);
			}
		} else {
			repositoryElement.addElement("referenceTreeName").setText("qb-${node.hostName}-${current.locationDirId}");
		}
		
		// A build takes its revision from the checkout revision. A configuration takes it from the
		// transaction number, which is dropped with a warning unless it is numeric.
		if (build != null) {
			if (StringUtils.isNotBlank(accurevRepository.getCheckoutRevision()))
				repositoryElement.addElement("revision").addAttribute("class", "long")
					.setText(accurevRepository.getCheckoutRevision());
		} else {
			if (StringUtils.isNotBlank(accurevRepository.getTransaction())) {
				if (StringUtils.isNumeric(accurevRepository.getTransaction())) {
					repositoryElement.addElement("revision").addAttribute("class", "long")
						.setText(accurevRepository.getTransaction());
				} else {
					logger.warn("Can not migrate property 'Transaction Number' of repository '" 
							+ correctedName + "' of configuration '" + configurationPath 
							+ "': the original value '" + accurevRepository.getTransaction() 
							+ "' is not numeric.");
				}
			}
		}
		
		// A password is written only together with a non-blank user name. Without a user name
		// neither is written.
		if (StringUtils.isNotBlank(accurevRepository.getUserName())) {
			repositoryElement.addElement("userName").setText(accurevRepository.getUserName());
			if (StringUtils.isNotBlank(accurevRepository.getPassword())) {
				repositoryElement.addElement("password").setText(
						StringUtils.encrypt(accurevRepository.getPassword()));
			}
		} else {
			if (build == null) {
				logger.warn("Property 'user name' and 'password' need to "
						+ "be specified for repository '"
						+ accurevRepository.getName() + "' of configuration '"
						+ configurationPath + "'.");
			}
		}
		
		repositoryElement.addElement("userMappingScript").setText(
				getUserMappingScript(configuration, accurevRepository.getLoginMappingName()));
		
		// If accurev executable's path is specified, it is remembered for later use
		if (StringUtils.isNotBlank(accurevRepository.getAccurevExecutablePath())) 
			accurevPath = accurevRepository.getAccurevExecutablePath().trim();
		
		// Always logged when migrating a configuration, because no server is written for AccuRev
		// repositories here.
		if (build == null) {
			logger.warn("Property 'server' needs to be specified for repository '" + 
					accurevRepository.getName() + "' of configuration '" + 
					configurationPath + "'.");
		}
	}
}
