/*
 * Holds the options a user edits to import configuration settings from an exported zip data file
 * into a target configuration, and checks them before the import runs. The getters carry the
 * editor annotations and constraints. validate receives the set of property names to check and
 * reports problems through the error context. It inspects the target path and the uploaded file
 * only when their names are in that set.
 */
package com.welremex.quickbuild.util;

import com.welremex.quickbuild.annotation.ConfigurationPath;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.FileInput;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.validation.ErrorContext;
import com.welremex.quickbuild.validation.Validatable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

public class ConfigurationImportOption implements Validatable, Serializable {

	private static final long serialVersionUID = 1L;

	private String fileInput;
	
	private String configurationPath;
	
	private Long srcConfigurationId;
	
	/**
	 * The recursive and both child-sync options start enabled, so a fresh option object imports
	 * the whole subtree and mirrors additions and deletions.
	 */
	private boolean recursive = true;
	
	private boolean syncAdditions = true;
	
	private boolean syncDeletions = true;
	
	@Editable(order=50, description="Specify data file to import configuration settings from.")
    @FileInput(fileTypes=".zip")
	@NotEmpty
	public String getFileInput() {
		return fileInput;
	}

	public void setFileInput(String fileInput) {
		this.fileInput = fileInput;
	}

	@Editable(name="Target Configuration", order=100, description="Specify target configuration for importing")
	@ConfigurationPath
	@NotEmpty
	public String getConfigurationPath() {
		return configurationPath;
	}

	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	@Editable(name="Source Configuration Id", order=200, description="Specify id of source configuration to import from. "
			+ "Leave empty to use root configuration in import file")
	public Long getSrcConfigurationId() {
		return srcConfigurationId;
	}

	public void setSrcConfigurationId(Long srcConfigurationId) {
		this.srcConfigurationId = srcConfigurationId;
	}

	@Editable(order=300, description="Whether or not to import from source configuration recursively")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	@Editable(name="Sync Children Additions", order=700, description="If enabled, child configurations exist in "
			+ "imported data file but not in destination configuration will be added. Effective only when recursive "
			+ "option is enabled above")
	public boolean isSyncAdditions() {
		return syncAdditions;
	}

	public void setSyncAdditions(boolean syncAdditions) {
		this.syncAdditions = syncAdditions;
	}

	@Editable(name="Sync Children Deletions", order=800, description="If enabled, child configurations exist in "
			+ "destination configuration but not in imported data file will be deleted. Effective only when recursive "
			+ "option is enabled above")
	public boolean isSyncDeletions() {
		return syncDeletions;
	}

	public void setSyncDeletions(boolean syncDeletions) {
		this.syncDeletions = syncDeletions;
	}

	@Override
	public void validate(Set<String> properties, ErrorContext errorContext) {
		// The root check runs only when the path does not already name an existing configuration.
		// It then requires the first path segment to equal the root configuration's name. For
		// example, with a root named "root", "root/new" passes even though "new" does not exist
		// yet.
		if (properties.contains("configurationPath") 
				&& ConfigurationManager.instance.get(getConfigurationPath()) == null) {
			// Commons-lang split drops empty tokens, so a leading slash does not matter: "/root/a"
			// gives ["root", "a"].
			String[] names = StringUtils.split(getConfigurationPath(), '/');
			Configuration destConfiguration = ConfigurationManager.instance.load(Configuration.ROOT_ID);
			if (!destConfiguration.getName().equals(names[0].trim()))
				errorContext.setError("configurationPath", "Invalid target configuration for import");
		}
		if (properties.contains("fileInput")) {
			// ZipFile needs a file on disk, so the decoded upload is written to a temporary file.
			// The finally block below removes that file whether validation passes, records an
			// error or throws.
			File tempFile = FileUtils.createTempFile("uploaded");
			try {
				// Only the text after the upload marker is Base64 content; that part is decoded
				// into the temporary file.
				FileUtils.writeFile(tempFile, Base64.decodeBase64(StringUtils.substringAfter(getFileInput(), 
						"$qbfileupload$")));
				try (ZipFile zipFile = new ZipFile(tempFile)) {
					ZipEntry propsEntry = null;
					// Scans the entries one by one and stops at the first one named
					// export.properties.
					for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
						ZipEntry entry = entries.nextElement();
						if (entry.getName().equals("export.properties")) {
							propsEntry = entry;
							break;
						}
					}
					if (propsEntry != null) {
						try (InputStream is = zipFile.getInputStream(propsEntry)) {
							Properties props = new Properties();
							props.load(is);
							// The file's version property must equal the running build version
							// exactly. If the property is missing, getProperty returns null, the
							// comparison fails and the file is rejected.
							if (!Bootstrap.buildVersion.equals(props.getProperty("version")))
								errorContext.setError("fileInput", "This data file is exported with a different QuickBuild version");
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					} else {
						errorContext.setError("fileInput", "Invalid data file, please upload data file created "
								+ "by configuration export");
					}
				} catch (IOException e) {
					// A file that cannot be opened as a zip raises ZipException, a subclass of
					// IOException. It surfaces here as a RuntimeException rather than as a
					// validation error.
					throw new RuntimeException(e);
				}
			} finally {
				FileUtils.deleteFile(tempFile);
			}
		}
	}
	
}
