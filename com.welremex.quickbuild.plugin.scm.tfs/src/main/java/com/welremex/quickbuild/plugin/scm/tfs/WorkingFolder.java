/*
 * Maps one TFS server path to a local path with an Active or Cloaked status, both as users
 * configure it and as read back from workspace listings by fromString. equals and hashCode compare
 * server path, local path and status without regard to case, and treat a missing local path as
 * empty, so configured and parsed folders can be matched.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.google.common.base.Objects;
import com.welremex.quickbuild.annotation.Choices;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.util.FileUtils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;

public class WorkingFolder implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String serverPath;
	
	private String localPath;
	
	/**
	 * Stored as the enum constant's name so the UI can offer it as a choice; it must match a
	 * Status name exactly.
	 */
	private String status = Status.Active.name();
		
	@Editable(name="Status", order=100)
	@NotEmpty
	@Choices({"Active", "Cloaked"})
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Status.valueOf is case-sensitive, so a status of "cloaked" or null throws instead of mapping
	 * to a constant.
	 */
	public Status getFolderStatus() {
		return Status.valueOf(getStatus());
	}
	
	public boolean isCloaked() {
		return getFolderStatus() == Status.Cloaked;
	}
	
	@Editable(name="Source Control Folder", order=200)
	@NotEmpty
	@Scriptable
	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	@Editable(name="Local Path", order=300, description="Specifies the local folder to which " +
			"the contents under source control folder will be retrieved into. This path is " +
			"relative to the dest path defined previously. If left empty, " +
			"the dest path itself will be used. Please note that for cloaked folders, " +
			"this field does not need to be specified.")
	@Scriptable
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public enum Status {
		Active, Cloaked
	}
	
	/**
	 * An empty local path, as cloaked folders have, never maps. Otherwise the path maps when
	 * FileUtils.getRelativePath returns non-null in either direction between path and the local
	 * path.
	 */
	public boolean isMapped(String path) {
		if (StringUtils.isEmpty(getLocalPath()))
			return false;
		else
			return FileUtils.getRelativePath(path, getLocalPath()) != null || FileUtils.getRelativePath(getLocalPath(), path) != null;
	}
	
	/**
	 * Parses a line such as "  $/Proj: C:\src" into server "$/Proj" and local "C:\src" with status
	 * Active, because it splits at the first colon. A line such as "(cloaked) $/Proj/docs:" loses
	 * its parenthesised prefix and gives server "$/Proj/docs", an empty local path and status
	 * Cloaked. Blank lines, lines with no colon and lines starting with a colon give null.
	 */
	public static WorkingFolder fromString(String line) {
		boolean cloaked = false;
		line = line.trim();
		if (StringUtils.isEmpty(line))
			return null;

		if (line.startsWith("(")) {
			cloaked = true;
			int pos = line.indexOf(')');
			line = line.substring(pos + 1).trim();
		}
		
		int pos = line.indexOf(':');
		if (pos <= 0)
			return null;
		
		WorkingFolder folder = new WorkingFolder();
		folder.setServerPath(line.substring(0, pos).trim());
		folder.setLocalPath(line.substring(pos + 1).trim());
		if (cloaked) 
			folder.setStatus(Status.Cloaked.name());
		else 
			folder.setStatus(Status.Active.name());
		
		return folder;
	}
	
	/**
	 * Only "$/" and "$" count as the root, compared exactly.
	 */
	public boolean isRootFolder() {
		return getServerPath().equals("$/") || getServerPath().equals("$");
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null
				|| !(other instanceof WorkingFolder)) 
			return false;
		
		WorkingFolder rhs = (WorkingFolder) other;
		String path1 = getLocalPath();
		String path2 = rhs.getLocalPath();
		if (path1 == null)
			path1 = "";
		if (path2 == null)
			path2 = "";
		
		return Objects.equal(getServerPath().toLowerCase(), rhs.getServerPath().toLowerCase())
				&& Objects.equal(path1.toLowerCase(), path2.toLowerCase())
				&& Objects.equal(getStatus().toLowerCase(), rhs.getStatus().toLowerCase());
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(StringUtils.lowerCase(getServerPath()),
				StringUtils.lowerCase(StringUtils.defaultString(getLocalPath())),
				StringUtils.lowerCase(getStatus()));
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('(').append(getStatus()).append(")\t")
			.append(getServerPath()).append(":  ");
		if (!StringUtils.isEmpty(getLocalPath())) {
			sb.append(getLocalPath());
		}
			
		return sb.toString();
	}
}
