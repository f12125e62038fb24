/*
 * A RawChangeset that also carries the BuildFragment of the build it belongs to; the build starts
 * null and is set only through setBuild after construction.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.welremex.quickbuild.plugin.report.changes.rest.RawChangeset;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;

public class IssueChangeset extends RawChangeset {

	private static final long serialVersionUID = 1L;

	private BuildFragment build;
	
	public IssueChangeset(String repository) {
		super(repository);
	}
	
	public IssueChangeset (RawChangeset raw) {
		super(raw);
	}

	public BuildFragment getBuild() {
		return build;
	}

	public void setBuild(BuildFragment build) {
		this.build = build;
	}

}
