/*
 * Turns Perforce client view text into a list of Mapping objects, one per line. Each Mapping holds
 * a depot path, an exclude or overlay flag, and a client path rewritten to the current client
 * name. The static parser reads that name from the repository's ClientNameProvider, so its result
 * depends on that provider when it is called.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class Mapping {
	
	private boolean exclude;
	
	private boolean overlay;
	
	private String depotPath;
	
	private String clientPath;

	public boolean isExclude() {
		return exclude;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}

	public String getDepotPath() {
		return depotPath;
	}

	public void setDepotPath(String depotPath) {
		this.depotPath = depotPath;
	}

	public String getClientPath() {
		return clientPath;
	}

	public void setClientPath(String clientPath) {
		this.clientPath = clientPath;
	}

	/**
	 * Any line that does not split into exactly two tokens throws QuickbuildException, as does one
	 * with an empty path or a path not starting with //. For example, '-//depot/a/... //old/a/...'
	 * gives exclude=true, depot path //depot/a/... and client path //<client>/a/..., where
	 * <client> is the provider's current name.
	 */
	public static List<Mapping> parseView(PerforceRepository repository, String view) {
		Validate.notNull(view);
		
		List<Mapping> mappings = new ArrayList<Mapping>();
		for (String line: StringUtils.split(view, "\n")) {
			line = StringUtils.replace(line.trim(), "\t", " ");
			
			String[] parts = StringUtils.parseQuoteTokens(line);
			if (parts.length != 2)
				throw new QuickbuildException("Invalid mapping line: " + line);
			
			String depotPath = parts[0].trim();;
			if (depotPath.length() == 0)
				throw new QuickbuildException("Invalid mapping line: " + line);
			
			Mapping mapping = new Mapping();
			
			if (depotPath.startsWith("+")) 
				mapping.setOverlay(true);
			else if (depotPath.startsWith("-")) 
				mapping.setExclude(true);
			
			// Removes every leading +, - and space, so '+ //depot/x' also passes the // check
			// below.
			depotPath = StringUtils.stripStart(depotPath, "+- ");
			if (!depotPath.startsWith("//"))
				throw new QuickbuildException("Invalid mapping line: " + line);
			
			mapping.setDepotPath(depotPath);
			
			String clientPath = parts[1].trim();
			if (clientPath.length() == 0)
				throw new QuickbuildException("Invalid mapping line: " + line);
			
			if (!clientPath.startsWith("//"))
				throw new QuickbuildException("Invalid mapping line: " + line);
			
			// The client name written in the view is dropped: after removing the leading //,
			// everything before the first slash is replaced by the provider's name.
			clientPath = clientPath.substring(2);
			int index = clientPath.indexOf('/');
			if (index == -1)
				throw new QuickbuildException("Invalid mapping line: " + line);
			
			mapping.setClientPath("//" + repository.getClientNameProvider().getClientName() + clientPath.substring(index));
			
			mappings.add(mapping);
		}
		return mappings;
	}

}
