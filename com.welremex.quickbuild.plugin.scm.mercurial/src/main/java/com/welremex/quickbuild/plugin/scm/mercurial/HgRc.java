package com.welremex.quickbuild.plugin.scm.mercurial;

import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The .hg/hgrc file of the local repository. Only the [paths] section is written here: "default"
 * is the pull url and "default-push" the push url, both with the user name and password. Other
 * sections of an existing file are kept.
 */
public class HgRc {

	private static final String PATHS_SECTION = "[paths]";
	
	private final HgRepository repository;
	
	private final List<String> lines = new ArrayList<String>();
	
	public HgRc(HgRepository repository) {
		this.repository = repository;
		File file = getFile();
		if (file.exists())
			lines.addAll(FileUtils.readFileAsLines(file, "UTF-8"));
	}

	public File getFile() {
		return new File(repository.dotHg(), "hgrc");
	}
	
	/**
	 * Replaces the [paths] section with the current pull and push urls.
	 */
	public HgRc updatePaths() {
		List<String> result = new ArrayList<String>();
		boolean inPaths = false;
		for (String line: lines) {
			String trimmed = line.trim();
			if (trimmed.startsWith("[")) 
				inPaths = trimmed.equals(PATHS_SECTION);
			if (!inPaths)
				result.add(line);
		}
		result.add(PATHS_SECTION);
		result.add("default = " + repository.getActualPullUrl(false));
		result.add("default-push = " + repository.getActualPushUrl(false));
		lines.clear();
		lines.addAll(result);
		return this;
	}
	
	public void save() {
		FileUtils.writeFile(getFile(), lines, "UTF-8");
	}
	
}
