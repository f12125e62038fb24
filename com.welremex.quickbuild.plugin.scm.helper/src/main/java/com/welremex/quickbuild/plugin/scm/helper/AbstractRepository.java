package com.welremex.quickbuild.plugin.scm.helper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.ChangeFormatterSupport;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Base of the repositories driven by a command line client working in a local directory. The
 * settings that decide the content of that directory (see {@link #getCurrentRC()}) are saved
 * beside the workspace after each sync, so a later sync can tell whether they changed.
 */
@SuppressWarnings("serial")
public abstract class AbstractRepository<T extends Revision> extends Repository<T> implements ChangeFormatterSupport {

	public enum FormatType {CHANGEID, EDITION};
	
	private static final String RC_DIR = ".scmrc";
	
	/**
	 * Destination path relative to the workspace; empty or null means the workspace itself.
	 */
	public abstract String getDestPath();
	
	/**
	 * The settings which, when changed, make the local directory invalid.
	 */
	public abstract Properties getCurrentRC();
	
	@JsonIgnore
	public File getWorkingDir() {
		return FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), StringUtils.trimToNull(getDestPath()));
	}
	
	@Override
	public File getDestDir() {
		return getWorkingDir();
	}
	
	@JsonIgnore
	public Logger getLogger() {
		return Context.getLogger();
	}
	
	/**
	 * File holding the settings saved by the last sync.
	 */
	@JsonIgnore
	public File getRCFile() {
		return new File(new File(Context.getConfiguration().getWorkspaceDir(), RC_DIR), getName() + ".properties");
	}
	
	public void saveRC() {
		File rcFile = getRCFile();
		FileUtils.createDir(rcFile.getParentFile());
		FileUtils.saveProps(rcFile, getCurrentRC(), "Settings of repository " + getName());
	}
	
	protected Properties getSavedRC() {
		File rcFile = getRCFile();
		if (rcFile.exists())
			return FileUtils.loadProps(rcFile);
		else
			return new Properties();
	}
	
	public boolean hasSettingChanged() {
		return !getChangedSettings().isEmpty();
	}
	
	/**
	 * Settings whose current value differs from the saved one, by name. Without saved settings
	 * every current setting counts as changed.
	 */
	@JsonIgnore
	public Map<String, Property> getChangedSettings() {
		Properties saved = getSavedRC();
		Properties current = getCurrentRC();
		Set<String> names = new TreeSet<String>();
		for (Object each: saved.keySet())
			names.add((String) each);
		for (Object each: current.keySet())
			names.add((String) each);
		
		Map<String, Property> changed = new LinkedHashMap<String, Property>();
		Set<String> savedNames = new HashSet<String>(saved.stringPropertyNames());
		for (String name: names) {
			String oldValue = savedNames.contains(name)? saved.getProperty(name): null;
			String newValue = (String) current.get(name);
			if (!ObjectUtils.equals(oldValue, newValue))
				changed.put(name, new Property(name, oldValue, newValue));
		}
		return changed;
	}
	
	/**
	 * Formats the change id or edition for display: the "changeId" or "edition" value of the
	 * given variables as it is.
	 */
	@Override
	public String format(String type, Map<String, Object> variables) {
		FormatType formatType = FormatType.valueOf(type.toUpperCase());
		switch (formatType) {
		case CHANGEID:
			return ObjectUtils.toString(variables.get("changeId"), null);
		case EDITION:
			return ObjectUtils.toString(variables.get("edition"), null);
		default:
			throw new IllegalArgumentException("Unknown format type: " + type);
		}
	}
	
	public static class Property implements Serializable {
		
		private final String name;
		
		private final String oldValue;
		
		private final String newValue;

		public Property(String name, String oldValue, String newValue) {
			this.name = name;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		public String getName() {
			return name;
		}

		public String getOldValue() {
			return oldValue;
		}

		public String getNewValue() {
			return newValue;
		}
		
		@Override
		public String toString() {
			return name + ": " + oldValue + " -> " + newValue;
		}
		
	}
	
}
