/*
 * Groups build fragments from one QuickBuild server by configuration path in an insertion-ordered
 * map, so configurations come back in the order they were added. sort reorders each list in place
 * by build id, and the link and URL helpers pass through to the fragment or to the server host.
 */
package com.welremex.quickbuild.addons.jira.model;

import com.welremex.quickbuild.addons.jira.service.QuickBuild;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Representing a set of builds grouped by configuration
 */
public class BuildSet {
	private final QuickBuild server;
	private Map<String, List<BuildFragment>> builds = new LinkedHashMap<String, List<BuildFragment>>();

	public BuildSet(QuickBuild server) {
		this.server = server;
	}

	public QuickBuild getServer() {
		return server;
	}
	
	public Map<String, List<BuildFragment>> getBuilds() {
		return builds;
	}

	public void setBuilds(Map<String, List<BuildFragment>> builds) {
		this.builds = builds;
	}
	
	public Collection<String> getConfigurations() {
		return builds.keySet();
	}
	
	/**
	 * Returns null for a configuration that was never put into the map.
	 */
	public List<BuildFragment> getBuilds(String configuration) {
		return builds.get(configuration);
	}
	
	public void sort(final boolean asc) {
		for (List<BuildFragment> values: builds.values()) {
			// Sorts each list in place. asc true multiplies compareTo by 1 for ascending ids, and
			// false flips the sign, so ids 3, 1, 2 become 3, 2, 1.
			Collections.sort(values, new Comparator<BuildFragment>() {

				public int compare(BuildFragment o1, BuildFragment o2) {
					int x = asc? 1: -1;
					return o1.compareTo(o2) * x;
				}
			});
		}
	}
	
	public String getBuildLink(BuildFragment b) {
		return b.formatAsLink();
	}
	
	public String getBuildUrl(BuildFragment b) {
		// Unlike getBuildLink, the result is a plain, unescaped URL built from the normalized
		// host.
		return server.getHost() + "/build/" + b.getId();
	}
}
