/*
 * Checks that after remove(0) on builds 1 to 3 and adding build 4, getBuild finds builds by id
 * rather than by position, so ids 3 and 4 still return their own builds.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildsTest {

	@Test
	public void idsFollowTheirBuildsAfterARemoval() {
		Builds builds = new Builds();
		for (long id = 1; id <= 3; id++)
			builds.add(fragment(id));
		builds.remove(0);
		builds.add(fragment(4L));
		assertEquals(Long.valueOf(3L), builds.getBuild(3L).getId());
		assertEquals(Long.valueOf(4L), builds.getBuild(4L).getId());
	}

	private static BuildFragment fragment(long id) {
		BuildFragment build = new BuildFragment();
		build.setId(id);
		return build;
	}
}
