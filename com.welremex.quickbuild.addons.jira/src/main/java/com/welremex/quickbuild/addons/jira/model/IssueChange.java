/*
 * Pairs one changeset with the builds that contain it, and builds links into QuickBuild for those
 * builds and for the changeset's files. Builds are added without duplicates, judged by
 * BuildFragment.equals, which means by id. The view and diff URL builders use the first
 * non-deleted build as their build context and return null when there is none. Ordering is taken
 * from Changeset.compareTo.
 */
package com.welremex.quickbuild.addons.jira.model;

import com.welremex.quickbuild.addons.jira.utils.ExceptionUtils;
import com.welremex.quickbuild.addons.jira.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A changeset of an issue along with the builds containing it
 */
public class IssueChange implements Comparable<IssueChange> {
	private final Changeset changeset;
	/**
	 * Keeps insertion order, which decides which build getValidBuild picks.
	 */
	private List<BuildFragment> builds = new ArrayList<BuildFragment>();

	// //////// simulate parameters passed to resources /////////////
	public static final String BUILD_ID = "build";
	public static final String PREVIOUS_BUILD_ID = "previous_build";
	public static final String REPOSITORY = "repository";
	public static final String FILE_PATH = "file";
	public static final String FILE_EDITION = "edition";
	/**
	 * Only the diff URL adds this parameter; the view URL stops at the edition.
	 */
	public static final String PREVIOUS_EDITION = "previous_edition";

	public IssueChange(Changeset changeset) {
		this.changeset = changeset;
	}

	public List<BuildFragment> getBuilds() {
		return builds;
	}

	public void addBuild(BuildFragment build) {
		// Null is ignored, and a build whose id is already in the list is not added again.
		if (build != null && !builds.contains(build)) {
			this.builds.add(build);
		}
	}

	public Changeset getChangeset() {
		return changeset;
	}

	public String getId() {
		return changeset.getChangesetId();
	}
	
	public int compareTo(IssueChange other) {
		// A null argument counts as smaller, so this change sorts after it.
		if (other == null) {
			return 1;
		}
		return changeset.compareTo(other.changeset);
	}

	public BuildFragment getValidBuild() {
		// Returns the first build in insertion order that is not deleted, or null when the list is
		// empty or every build is deleted.
		for (BuildFragment each : builds) {
			if (!each.isDeleted()) {
				return each;
			}
		}

		return null;
	}

	public String formatBuildLinks() {
		StringBuffer sb = new StringBuffer();

		// Separates links with ", ". A deleted build adds its N/A placeholder, and an empty list
		// gives an empty string.
		for (int i = 0; i < builds.size(); i++) {
			sb.append(builds.get(i).formatAsLink());
			if (i + 1 < builds.size()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * Only the value is form-encoded, and the key is used as given, so key "file" with value
	 * "src/a b.java" gives "file=src%2Fa+b.java". Java platforms must support UTF-8.
	 */
	static String appendUrl(String key, String value) {
		try {
			return new StringBuffer()
					.append(key)
					.append("=")
					.append(URLEncoder.encode(value, "UTF-8"))
					.toString();
		} catch (UnsupportedEncodingException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	public String getViewSourceUrl(Modification modification) {
		BuildFragment build = getValidBuild();
		if (build == null) {
			// All builds belong to this changeset are deleted
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// The result has the form <normalized
		// host>/source/view?build=<id>&repository=..&file=..&edition=.., with each repository,
		// path and edition value URL-encoded.
		sb.append(Utils.normalizeUrl(build.getServer().getHost()))
				.append("/source/view?").append(BUILD_ID).append("=")
				.append(build.getId()).append("&")
				.append(appendUrl(REPOSITORY, changeset.getRepositoryName()))
				.append("&")
				.append(appendUrl(FILE_PATH, modification.getPath()))
				.append("&")
				.append(appendUrl(FILE_EDITION, modification.getEdition()));
		return sb.toString();
	}

	public String getDiffSourceUrl(Modification modification) {
		BuildFragment build = getValidBuild();
		if (build == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// The same shape as the view URL but under /source/diff, with previous_edition added at
		// the end for the comparison base.
		sb.append(Utils.normalizeUrl(build.getServer().getHost()))
				.append("/source/diff?").append(BUILD_ID).append("=")
				.append(build.getId()).append("&")
				.append(appendUrl(REPOSITORY, changeset.getRepositoryName()))
				.append("&")
				.append(appendUrl(FILE_PATH, modification.getPath()))
				.append("&")
				.append(appendUrl(FILE_EDITION, modification.getEdition()))
				.append("&")
				.append(appendUrl(PREVIOUS_EDITION, modification.getPreviousEdition()));		
		return sb.toString();
	}
}
