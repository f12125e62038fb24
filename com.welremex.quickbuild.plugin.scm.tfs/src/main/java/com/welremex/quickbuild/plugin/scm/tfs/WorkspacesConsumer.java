/*
 * Parses the text of a workspace listing, held in the inherited lines, into Workspace objects.
 * Lines starting with "==========" separate blocks, and each block is parsed on its own, including
 * the one before the first separator and the one after the last. Details sit at fixed positions as
 * "key: value" lines: name on the first line, owner on the second and server on the fifth. Folder
 * lines follow a header that ends in a colon.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.google.common.base.Strings;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WorkspacesConsumer extends AbstractWorkspacesConsumer {

	public WorkspacesConsumer() {
		super(Log.LogLevel.DEBUG, null);
	}
	
	@Override
	public boolean hasWorkspace(Workspace expected) {
		if (expected == null)
			throw new IllegalArgumentException("Expected workspace should not be null");
		// Returns at the first block that equals expected; blocks that fail to parse give null and
		// never match.
		List<String> block = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith("==========")) {
				Workspace workspace = parseWorkspace(block);
				if (expected.equals(workspace))
					return true;
				
				block = new ArrayList<String>();
				continue;
			} 
			block.add(line);
		}
		
		Workspace workspace = parseWorkspace(block);
		if (expected.equals(workspace))
			return true;
		return false;
	}
	

	@Override
	public List<Workspace> getWorkspaces() {
		List<Workspace> workspaces = new ArrayList<Workspace>();
		List<String> block = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith("==========")) {
				Workspace workspace = parseWorkspace(block);
				if (workspace != null)
					workspaces.add(workspace);
				
				block = new ArrayList<String>();
				continue;
			} 
			block.add(line);
		}
		
		Workspace workspace = parseWorkspace(block);
		if (workspace != null)
			workspaces.add(workspace);
		return workspaces;
	}

	private Workspace parseWorkspace(List<String> block) {
		// A block of fewer than seven lines, such as the empty one before a leading separator,
		// gives null.
		if (block.isEmpty() || block.size() < 7) {
			return null;
		}

		Workspace workspace = new Workspace();
		workspace.setName(split(block.get(0)).getSecond());
		workspace.setOwner(split(block.get(1)).getSecond());
		workspace.setServer(split(block.get(4)).getSecond());
		boolean isFolder = false;
		for (int i = 5; i < block.size(); i++) {
			String line = block.get(i);
			if (Strings.isNullOrEmpty(line)) 
				continue;
			
			if (!isFolder) {
				int pos = line.indexOf(':');
				// The header is the first line whose first colon is also its last character and
				// not its first, for example "Working folders:".
				if (pos > 0 && pos == line.length() - 1) {
					isFolder = true;
				}
			} else {
				// After the header, only indented lines are read as folders; unindented lines are
				// skipped.
				if (Character.isWhitespace(line.charAt(0))) {
					WorkingFolder folder = WorkingFolder.fromString(line);
					if (folder != null)
						workspace.addFolder(folder);
				}
			}
		}
		return workspace;
	}
	
	/**
	 * Splits at the first colon and trims both sides, so "Owner : builder" gives ("Owner",
	 * "builder"). A blank line, or one with no colon after its first character, leaves the pair
	 * unset.
	 */
	private static Pair<String, String> split(String line) {
		Pair<String, String> result = new Pair<String, String>();
		if (StringUtils.isBlank(line))
			return result;
		
		int pos = line.indexOf(':');
		if (pos > 0) {
			result.setFirst(line.substring(0, pos).trim());
			result.setSecond(line.substring(pos + 1).trim());
		}
		return result;
	}
	
}
