package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.BuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.FileSystemRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.LoginMappingFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplatedPerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserFacade;
import com.welremex.quickbuild.migration.qb1.facade.VariableFacade;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class Qb1Migrator {

	private static final Logger logger = LoggerFactory.getLogger(Qb1Migrator.class);

	private static DataCollectionFacade dataCollection;

	private static String p4Path;
	
	// Writes one StarTeam repository element per module, named like the Perforce groups: the first
	// keeps the name, later ones get "-2", "-3" and so on. Warnings about dynamic values are
	// logged only when build is null; with a build the values are written without warning.
	private static void migrateStarTeamRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			StarTeamRepositoryFacade repo, 
			Element repositoriesElement) {
		String groupName = getConfigurationPath(configuration.getId());
		String repositoryName = correctName(repo.getName());
		int i=1;
		for (StarTeamModuleFacade module: (List<StarTeamModuleFacade>) repo.getModules()) {
			String moduleName;
			if (i == 1) 
				moduleName = repositoryName; 
			else
				moduleName = repositoryName + "-" + i;
			i++;
			Element repositoryElement = repositoriesElement
					.addElement("com.welremex.quickbuild.plugin.scm.starteam.StarTeamRepositoryProxy")
					.addAttribute("version", "1");
			repositoryElement.addElement("name").setText(moduleName);
			if (StringUtils.isNotBlank(repo.getDescription()))
				repositoryElement.addElement("description").setText(repo.getDescription());
			
			repositoryElement.addElement("quietPeriod")
					.setText(String.valueOf(repo.getQuietPeriod()));
			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");

			repositoryElement.addElement("userName").setText(repo.getUser());
			// Blank passwords are left out entirely; others are stored encrypted.
			if (StringUtils.isNotBlank(repo.getPassword()))
				repositoryElement.addElement("password").setText(StringUtils.encrypt(repo.getPassword()));
			repositoryElement.addElement("userMappingScript").setText(getUserMappingScript(
					configuration, repo.getLoginMappingName()));
			
			if (build == null && isDynamic(repo.getProjectLocation())) {
				logger.warn("Can not migrate property 'Project Location' of repository '" + moduleName 
						+ "' of configuration '" + groupName 
						+ "', please rewrite the enclosed expression according to the new expression format.");
			}
			repositoryElement.addElement("projectLocation").setText(repo.getProjectLocation());
			String module2Label = module.getLabel();
			if (StringUtils.isNotBlank(module2Label)) {
				repositoryElement.addElement("labelName").setText(module2Label);
				if (build == null && isDynamic(module2Label)) {
					logger.warn("Can not migrate property 'Label Name' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}
			}
			String modulePath = module.getSrcPath();
			// A source path of just "/" (after trimming) is treated as the root and no srcPath
			// element is written.
			if (!modulePath.trim().equals("/")) {
				repositoryElement.addElement("srcPath").setText(modulePath);
				if (build == null && isDynamic(modulePath)) {
					logger.warn("Can not migrate property 'Source Path' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}

			}
			repositoryElement
					.addElement("recursive")
					.setText(String.valueOf(module.isRecursively()));
			String destPath = module.getDestPath();
			if (StringUtils.isNotBlank(destPath)) {
				repositoryElement.addElement("destPath").setText(destPath);
				
				if (build == null && isDynamic(destPath)) {
					logger.warn("Can not migrate property 'Destination Path' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}
			}

			if (build == null && StringUtils.isNotBlank(module.getFilePatterns())) {
				logger.warn("Checking out based on patterns is no longer supported for repository " 
						+ "'" + moduleName + "' of configuration '" + groupName + "'.");
			}
			
			if (StringUtils.isNotBlank(module.getStarteamView())) {
				repositoryElement.addElement("viewName").setText(module.getStarteamView());
				if (build == null && isDynamic(module.getStarteamView())) {
					logger.warn("Can not migrate property 'View Name' of repository '" + moduleName 
							+ "' of configuration '" + groupName 
							+ "', please rewrite the enclosed expression according to the new expression format.");
				}
			} else if (isDynamic(repo.getProjectLocation())){
				if (build == null)
					logger.warn("Property 'View Name' needs to be specified for repository " 
							+ "'" + moduleName + "' of configuration '" + groupName + "'.");
			} else {
				// The view is the text after the last "/": "host:49201/Proj/Main" gives "Main".
				repositoryElement.addElement("viewName").setText(StringUtils.substringAfterLast(repo.getProjectLocation(), "/"));
			}
			
			// A revision is written only for a build, and only when there is a label or a checkout
			// date. The label is trimmed here but written untrimmed as labelName above.
			if (build != null && (StringUtils.isNotBlank(module2Label) || repo.getCheckoutDate() != null)) {
				Element revisionElement = repositoryElement.addElement("revision")
						.addAttribute("class", "com.welremex.quickbuild.plugin.scm.starteam.StarTeamRevision");
				if (StringUtils.isNotBlank(module2Label))
					revisionElement.addElement("label").setText(module2Label.trim());
				if (repo.getCheckoutDate() != null)
					revisionElement.addElement("date").setText(
							new ISO8601DateConverter().toString(repo.getCheckoutDate()));
			} 
		}
	}
	
	private static class PerforceLabelGroup {
		private String label;
		
		private List<Pair<String, String>> mappings = new ArrayList<Pair<String, String>>();

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public List<Pair<String, String>> getMappings() {
			return mappings;
		}

		public void setMappings(List<Pair<String, String>> mappings) {
			this.mappings = mappings;
		}
	}
	
	// Groups modules by trimmed label, with a null label counted as "", keeping the order in which
	// each label first appears. Each group becomes one repository, so modules that share a label
	// share one client view.
	private static List<PerforceLabelGroup> getPerforceLabelGroups(List<PerforceModuleFacade> modules) {
		List<PerforceLabelGroup> labelGroups = new ArrayList<PerforceLabelGroup>();
		for (PerforceModuleFacade module: modules) {
			String label = module.getLabel();
			if (label == null)
				label = "";
			else
				label = label.trim();
			PerforceLabelGroup labelGroup = null;
			for (PerforceLabelGroup each: labelGroups) {
				if (label.equals(each.getLabel())) {
					labelGroup = each;
					break;
				}
			}
			if (labelGroup == null) {
				labelGroup = new PerforceLabelGroup();
				labelGroup.setLabel(label);
				labelGroups.add(labelGroup);
			}
			labelGroup.getMappings().add(new Pair<String, String>(module.getDepotPath(), module.getClientPath()));
		}
		return labelGroups;
	}
	
	private static void migratePerforceRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			PerforceRepositoryFacade repo, 
			Element repositoriesElement) {

		String groupName = getConfigurationPath(configuration.getId());
		int i=1;
		// Each label group yields its own repository element. The first keeps the plain name and
		// later ones get a suffix: a repository "src" with three label groups gives "src", "src-2"
		// and "src-3".
		for (PerforceLabelGroup labelGroup: getPerforceLabelGroups(repo.getModules())) {
			String repositoryName = correctName(repo.getName());
			String moduleName;
			if (i == 1) 
				moduleName = repositoryName; 
			else
				moduleName = repositoryName + "-" + i;
			i++;
			
			Element repositoryElement = repositoriesElement
					.addElement("com.welremex.quickbuild.plugin.scm.perforce.PerforceRepository")
					.addAttribute("version", "0");
			repositoryElement.addElement("name").setText(moduleName);
			if (StringUtils.isNotBlank(repo.getDescription()))
				repositoryElement.addElement("description").setText(repo.getDescription());
			
			repositoryElement.addElement("quietPeriod")
					.setText(String.valueOf(repo.getQuietPeriod()));
			if (build != null)
				repositoryElement.addElement("checkout").setText("true");
			else
				repositoryElement.addElement("checkout").setText("false");

			String clientName = repo.getUserSuppliedClientName();
			if (StringUtils.isNotBlank(clientName)) {
				clientName = clientName.trim();
				if (build == null && isDynamic(clientName)) {
					logger.warn("Can not migrate property 'Client Name' (configuration: {}, repository:{}). Please refer to the user guide and rewrite the encosed expression ",
							groupName, moduleName);
				}
				repositoryElement.addElement("clientName").setText(clientName);
			} else {
				repositoryElement.addElement("clientName")
						.setText("qb-${node.hostName}-${current.rootDirId}");
			}
			repositoryElement.addElement("userName").setText(repo.getUser());
			if (StringUtils.isNotBlank(repo.getPassword()))
				repositoryElement.addElement("password").setText(StringUtils.encrypt(repo.getPassword()));
			
			repositoryElement.addElement("userMappingScript").setText(getUserMappingScript(
					configuration, repo.getLoginMappingName()));
			
			// p4Path is shared across all repositories, so the last non-blank executable path
			// migrated is the one kept.
			if (StringUtils.isNotBlank(repo.getP4ExePath()))
				p4Path = repo.getP4ExePath().trim();

			if (build == null && isDynamic(repo.getPort())) {
				logger.warn("Can not migrate property 'Perforce Port' of repository '" + moduleName
						+ "' of configuration '" + groupName
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			
			repositoryElement.addElement("port").setText(repo.getPort());
			Element perforceSpec = repositoryElement.addElement("staticSpecProvider")
					.addAttribute("class", "com.welremex.quickbuild.plugin.scm.perforce.InputStaticSpecProvider");
			// An XStream relative reference: "../.." climbs from this element through
			// staticSpecProvider back to the enclosing repository element.
			perforceSpec.addElement("repository").addAttribute("reference", "../..");

			// Builds one view line per mapping, quoting either side that contains a space. Depot
			// "//depot/my app/..." with client path "/src/..." gives "\"//depot/my app/...\"
			// //client/src/..." followed by a newline.
			String view = "";
			for (Pair<String, String> mapping: labelGroup.getMappings()) {
				String depotPath = mapping.getFirst();
				if (depotPath.indexOf(' ') != -1)
					depotPath = "\"" + depotPath + "\"";
				String clientPath = "//client" + mapping.getSecond();
				if (clientPath.indexOf(' ') != -1)
					clientPath = "\"" + clientPath + "\"";
				view += depotPath + " " + clientPath + "\n"; 
			}
			
			perforceSpec.addElement("view").setText(view);
			
			// The check runs on the assembled view, so a dynamic expression in any single mapping
			// triggers the warning.
			if (build == null && isDynamic(view)) {
				logger.warn("Can not migrate property 'View' of repository '" + moduleName 
						+ "' of configuration '" + groupName 
						+ "', please rewrite the enclosed expression according to the scripting help.");
			}
			
			perforceSpec.addElement("lineEnd").setText(repo.getLineEnd());

			Element optionsElement = perforceSpec.addElement("options");
			String options = repo.getClientOptions();
			if (StringUtils.isNotBlank(options)) {
				// Only compress, modtime and rmdir are carried over; any other client option in
				// the list is dropped.
				for (String option: StringUtils.split(options)) {
					if (option.equals("compress") 
							|| option.equals("modtime") 
							|| option.equals("rmdir")) {
						optionsElement.addElement("string").setText(option);
					}
				}
			}

			// With a build, the build's checkout revision is used. Without one, the group's label
			// becomes the revision. The label is already trimmed, and an empty label writes no
			// revision.
			if (build != null) {
				if (StringUtils.isNotBlank(repo.getCheckoutRevision())) {
					repositoryElement.addElement("revision")
							.addAttribute("class", "string")
							.setText(repo.getCheckoutRevision());
				}
			} else {
				if (StringUtils.isNotBlank(labelGroup.getLabel())) {
					if (isDynamic(labelGroup.getLabel())) {
						logger.warn("Can not migrate property 'Change Number (or Label)' of repository '" + moduleName 
								+ "' of configuration '" + groupName 
								+ "'. Please rewrite the enclosed expression according to the scripting help.");
					}

					repositoryElement.addElement("revision")
				       	.addAttribute("class", "string")
				       	.setText(labelGroup.getLabel());
				}
			}
		}
	}
	
	private static void migrateTemplatedPerforceRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			TemplatedPerforceRepositoryFacade repo, 
			Element repositoryElement) {

		String groupName = getConfigurationPath(configuration.getId());

		String repositoryName = correctName(repo.getName());
		repositoryElement.addElement("name").setText(repositoryName);
		if (StringUtils.isNotBlank(repo.getDescription()))
			repositoryElement.addElement("description").setText(repo.getDescription());
		
		repositoryElement.addElement("quietPeriod")
				.setText(String.valueOf(repo.getQuietPeriod()));
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");

		String clientName = repo.getUserSuppliedClientName();
		if (StringUtils.isNotBlank(clientName)) {
			clientName = clientName.trim();
			if (build == null && isDynamic(clientName)) {
				logger.warn("Can not migrate property 'Client Name' (configuration: {}, repository:{}). Please refer to the user guide and rewrite the encosed expression ",
						groupName, repositoryName);
			}
			repositoryElement.addElement("clientName").setText(clientName);
		} else {
			repositoryElement.addElement("clientName")
					.setText("qb-${node.hostName}-${current.rootDirId}");
		}
		
		repositoryElement.addElement("userName").setText(repo.getUser());
		if (StringUtils.isNotBlank(repo.getPassword()))
			repositoryElement.addElement("password").setText(StringUtils.encrypt(repo.getPassword()));
		
		repositoryElement.addElement("userMappingScript").setText(getUserMappingScript(
				configuration, repo.getLoginMappingName()));
		
		if (StringUtils.isNotBlank(repo.getP4ExePath()))
			p4Path = repo.getP4ExePath().trim();

		if (build == null && isDynamic(repo.getPort())) {
			logger.warn("Can not migrate property 'Perforce Port' of repository '" + repositoryName
					+ "' of configuration '" + groupName
					+ "', please rewrite the enclosed expression according to the scripting help.");
		}
		
		repositoryElement.addElement("port").setText(repo.getPort());
		Element perforceSpec = repositoryElement.addElement("staticSpecProvider")
				.addAttribute("class", "com.welremex.quickbuild.plugin.scm.perforce.TemplateStaticSpecProvider");
		perforceSpec.addElement("repository").addAttribute("reference", "../..");
		perforceSpec.addElement("clientName").setText(repo.getClientTemplate());
		
		if (build == null && isDynamic(repo.getClientTemplate())) {
			logger.warn("Can not migrate template client name of repository '" + repositoryName
					+ "' of configuration '" + groupName
					+ "', please rewrite the enclosed expression according to the new expression format.");
		}

		if (build != null) {
			if (StringUtils.isNotBlank(repo.getCheckoutRevision())) {
				// Reuses a revision element already present on the passed-in element instead of
				// adding a second one.
				if (repositoryElement.element("revision") != null)
					repositoryElement.element("revision")
							.addAttribute("class", "string")
							.setText(repo.getCheckoutRevision().trim());
				else
					repositoryElement.addElement("revision")
							.addAttribute("class", "string")
							.setText(repo.getCheckoutRevision());
			}
		} else {
			if (StringUtils.isNotBlank(repo.getLabel())) {
				if (build == null && isDynamic(repo.getLabel())) {
					logger.warn("Can not migrate property 'Change Number (or Label)' of repository '" + repositoryName 
							+ "' of configuration '" + groupName 
							+ "'. Please rewrite the enclosed expression according to the scripting help.");
				}

				repositoryElement.addElement("revision")
			       	.addAttribute("class", "string")
			       	.setText(repo.getLabel());
			}
		}
	}
	
	private static void migrateFileSystemRepository(
			ConfigurationFacade configuration, 
			BuildFacade build, 
			FileSystemRepositoryFacade repo, 
			Element repositoryElement) {

		String groupName = getConfigurationPath(configuration.getId());
		String repositoryName = correctName(repo.getName());
		repositoryElement.addElement("name").setText(repositoryName);
		if (StringUtils.isNotBlank(repo.getDescription()))
			repositoryElement.addElement("description").setText(repo.getDescription());
		
		repositoryElement.addElement("quietPeriod")
				.setText(String.valueOf(repo.getQuietPeriod()));
		if (build != null)
			repositoryElement.addElement("checkout").setText("true");
		else
			repositoryElement.addElement("checkout").setText("false");
		
		// File system repositories have no login mapping, so committers are kept as they are.
		repositoryElement.addElement("userMappingScript").setText("return committer;");
		
		String srcDir = repo.getSourceDir();
		repositoryElement.addElement("srcPath").setText(srcDir);
		
		if (build == null && isDynamic(srcDir)) {
			logger.warn("Can not migrate property 'source directory' of repository '" + repositoryName 
					+ "' of configuration '" + groupName 
					+ "'. Please rewrite enclosed expression according to the new expression format.");
		}
		
		String destDir = repo.getDestDir();
		if (StringUtils.isNotBlank(destDir)) {
			repositoryElement.addElement("destPath").setText(destDir);
			
			if (build == null && isDynamic(destDir)) {
				logger.warn("Can not migrate property 'destination directory' of repository '" + repositoryName 
						+ "' of configuration '" + groupName 
						+ "'. Please rewrite enclosed expression according to the new expression format.");
			}
		}
		
		// The checkout date is written whether or not a build is present, as an ISO 8601 string on
		// a "date" revision.
		if (repo.getCheckoutDate() != null) {
			repositoryElement.addElement("revision")
		       	.addAttribute("class", "date")
		       	.setText(new ISO8601DateConverter().toString(repo.getCheckoutDate()));
		}
	}

	// Linear search over all users. Throws instead of returning null, so callers never get a
	// missing user.
	private static UserFacade getUser(Long userId) {
		for (UserFacade user: (List<UserFacade>) dataCollection.getUsers()) {
			if (user.getId().equals(userId))
				return user;
		}
		throw new RuntimeException("Can not find user with identifier: " + userId);
	}

	// Returns a script that maps a committer to a user name. It falls back to "return committer;"
	// when the mapping name is blank, when the mapping can't be found (with a warning), or when
	// the mapping has no entries.
	private static String getUserMappingScript(
			ConfigurationFacade configuration, String loginMappingName) {
		if (StringUtils.isNotBlank(loginMappingName)) {
			// The mapping is looked up along the configuration hierarchy, not just the
			// configuration itself.
			LoginMappingFacade loginMapping = getLoginMapping(getConfigurationHierarchy(configuration.getId()), loginMappingName);
			if (loginMapping != null) {
				Map<String, VariableFacade> user2Logins = loginMapping.getRepositoryLogin2UserName();
				if (user2Logins != null && !user2Logins.isEmpty()) {
					// Builds a map literal from the entries, e.g. one entry "jdoe" -> "john"
					// gives: var user=["jdoe":"john"].get(committer); return
					// user!=null?user:committer;. Unmapped committers pass through unchanged.
					String script = "var user=[";
					for (Map.Entry<String, VariableFacade> entry: user2Logins.entrySet()) {
						String committer = entry.getKey();
						// Only the mapped user names go through correctName; committer keys are
						// written as they are.
						String user = correctName(entry.getValue().getValue());
						script += "\"" + committer + "\":\"" + user + "\"";
						script += ",";
					}
					// Strips the comma left after the last entry.
					script = StringUtils.stripEnd(script, ",") 
							+ "].get(committer);\nreturn user!=null?user:committer;";
					return script;
				} else {
					return "return committer;";
				}

			} else {
				logger.warn("Can not find login mapping, using default (configuration: {}, login mapping name: {}).", 
						getConfigurationPath(configuration.getId()), loginMappingName);
				return "return committer;";
			}
		} else {
			return "return committer;";
		}
	}
	
}
