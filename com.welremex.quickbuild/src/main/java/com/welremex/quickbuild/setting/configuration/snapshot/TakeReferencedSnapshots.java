/*
 * Takes a snapshot of every repository referenced by the configuration held in the context, one
 * repository at a time in list order.
 */
package com.welremex.quickbuild.setting.configuration.snapshot;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.repositorysupport.Repository;

@Editable(name="Take snapshots for all referenced repositories", order=10)
public class TakeReferencedSnapshots implements SnapshotTaking {

	private static final long serialVersionUID = 1L;

	@Override
	public void takeSnapshot(Configuration current) {
		// The repository list comes from the context's configuration, and the current argument is
		// not used.
		for (Repository<?> repository: Context.getConfiguration().getReferencedRepositories())
			repository.takeSnapshot();
	}

}
