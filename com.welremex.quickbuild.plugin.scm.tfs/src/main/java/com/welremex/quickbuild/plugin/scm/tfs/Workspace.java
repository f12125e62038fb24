/*
 * Holds a TFS workspace's name, server, owner and working folders. It is built either from
 * repository settings or empty, for a listing parser to fill. equals decides whether an existing
 * workspace matches the expected one: names are compared without case, servers ignore case and
 * trailing slashes, owners are normalised first, and folders must match one for one by server
 * path.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * TFS work space. Show what workspace contains, not about what it is now. For example,
 * the status of WorkingFolder. If a folder is declared as cloaked, we don't have to
 * deal with its local path.
 */
public class Workspace implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String name;
	
	private String server;
	
	private String owner;
	
	/**
	 * Keyed by server path with case-sensitive keys and kept in insertion order; adding a second
	 * folder with the same server path replaces the first.
	 */
	private Map<String, WorkingFolder> folders = Maps.newLinkedHashMap();

	public Workspace() {
		
	}
	
	public Workspace(TfsRepository repository) {
		setName(repository.getWorkspaceName());
		setServer(StringUtils.stripEnd(repository.getServerUrl(), "/"));
		setOwner(repository.getUsername());
		List<WorkingFolder> folders = repository.getEvaluatedFolders();
		for (WorkingFolder each : folders) {
			addFolder(each);
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void addFolder(WorkingFolder folder) {
		folders.put(folder.getServerPath(), folder);
	}
	
	public Collection<WorkingFolder> getFolders() {
		// Returns an immutable snapshot of the values, so callers cannot change the map through
		// it.
		return ImmutableList.copyOf(folders.values());
	}

	public boolean hasLocalFolder(String localFolder) {
		for (WorkingFolder each : folders.values()) {
			if (each.isMapped(localFolder))
				return true;
		}
		
		return false;
	}
	
	private static String formatOwner(String owner) {
		if (StringUtils.isEmpty(owner))
			return "";
		if (owner.contains("@"))
			return owner;
		
		int pos = owner.indexOf('\\');
		if (pos > 0) {
			String computer = owner.substring(0, pos);
			String user = owner.substring(pos + 1);
			return user + '@' + computer;
		} else {
			return owner;
		}
	}
	
	@Override
	public boolean equals(Object other) {
		if (other != null && other instanceof Workspace) {
			Workspace rhs = (Workspace) other;
			boolean b = Objects.equal(name.toLowerCase(), rhs.name.toLowerCase())
					&& Objects.equal(StringUtils.stripEnd(server, "/").toLowerCase(), StringUtils.stripEnd(rhs.server, "/").toLowerCase())
					&& Objects.equal(formatOwner(owner).toLowerCase(), formatOwner(rhs.owner).toLowerCase())
					&& Objects.equal(folders.size(), rhs.folders.size());
			if (!b)
				return false;
			
			// The sizes already match, so checking every key of this map covers both sides. The
			// lookup uses the exact key, so server paths that differ only in case do not match
			// here.
			for (String each : folders.keySet()) {
				WorkingFolder rFolder = rhs.folders.get(each);
				if (!Objects.equal(folders.get(each), rFolder))
					return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(StringUtils.lowerCase(name),
				StringUtils.lowerCase(StringUtils.stripEnd(server, "/")),
				formatOwner(owner).toLowerCase(), folders);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append(", ").append(server);
		sb.append("\nOwner: ").append(owner);
		sb.append("\nWorking Folder:\n");
		sb.append("-------------------------------------------------------------\n");
		for (WorkingFolder folder : folders.values()) {
			sb.append(folder).append("\n");
		}
		return sb.toString();
	}

	
}
