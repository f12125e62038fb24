/*
 * Wraps another SourceViewSupport so that its path and source lookups run on the grid node of the
 * build's master step. Each of the three overridden methods finds that node and ships the wrapped
 * support, a method name and the arguments as a SourceViewJob, then returns the job's result. If
 * the node cannot be found, the method throws QuickbuildException. On the node, SourceViewJob
 * pushes the build into Context, calls the wrapped method chosen by name, and pops the context
 * afterwards. The inherited readSource methods also go remote, because they call
 * readSourceByRevision.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.NodeJob;
import com.welremex.quickbuild.model.Build;

import java.io.Serializable;
import java.util.List;

public class WorkingDirLocator<T extends Revision> extends SourceViewSupport<T> {

	private SourceViewSupport<T> sourceViewSupport;
	
	public WorkingDirLocator(SourceViewSupport<T> sourceViewSupport) {
		// The wrapper reports the same repository as the support it wraps.
		super(sourceViewSupport.getRepository());
		this.sourceViewSupport = sourceViewSupport;
	}

	@Override
	public String getRepositoryPath(String checkoutPath) {
		Build build = sourceViewSupport.getRepository().getBuild();
		GridNode node = build.getMasterStep().getNode();
		// A null node means the master step's node address no longer resolves to a grid node.
		if (node != null) {
			// The method name string must match one of the names that SourceViewJob.execute tests.
			return (String) node.executeJob(SourceViewJob.class, sourceViewSupport, "getRepositoryPath", checkoutPath);
		} else {
			throw new QuickbuildException("Can not locate node '" + build.getMasterStep().getNodeAddress() 
					+ "' to read source from. The host name might has been changed recently.");
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<String> readSourceByRevision(String repositoryPath, T revision) {
		Build build = sourceViewSupport.getRepository().getBuild();
		GridNode node = build.getMasterStep().getNode();
		if (node != null) {
			return (List<String>) node.executeJob(SourceViewJob.class, sourceViewSupport, 
					"readSourceByRevision", 
					repositoryPath, revision);
		} else {
			throw new QuickbuildException("Can not locate node '" + build.getMasterStep().getNodeAddress() 
					+ "' to read source from. The host name might has been changed recently.");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> readSourceByEdition(String repositoryPath, String edition) {
		Build build = sourceViewSupport.getRepository().getBuild();
		GridNode node = build.getMasterStep().getNode();
		if (node != null) {
			return (List<String>) node.executeJob(SourceViewJob.class, sourceViewSupport, 
					"readSourceByEdition", 
					repositoryPath, edition);
		} else {
			throw new QuickbuildException("Can not locate node '" + build.getMasterStep().getNodeAddress() 
					+ "' to read source from. The host name might has been changed recently.");
		}
	}
	
	@SuppressWarnings("serial")
	public static class SourceViewJob<T extends Revision> implements NodeJob {

		@SuppressWarnings("unchecked")
		@Override
		public Serializable execute(Serializable... params) {
			// Parameter layout: [0] is the wrapped support, [1] the method name, [2] the path, and
			// [3] the revision or edition for the two read methods.
			SourceViewSupport<T> delegate = (SourceViewSupport<T>) params[0];
			Context.push(delegate.getRepository().getBuild());
			try {
				String methodName = (String) params[1];
				// Any name other than the first two falls through to readSourceByEdition.
				if (methodName.equals("getRepositoryPath")) {
					return delegate.getRepositoryPath((String)params[2]);
				} else if (methodName.equals("readSourceByRevision")) {
					// The returned list is cast to Serializable so it can travel back as the job
					// result; the cast throws ClassCastException if the list type is not
					// serializable.
					return (Serializable) delegate.readSourceByRevision((String)params[2], (T)params[3]);
				} else {
					return (Serializable) delegate.readSourceByEdition((String)params[2], (String)params[3]);
				}
			} finally {
				// Popping in finally keeps the Context stack balanced even when the delegate
				// throws.
				Context.pop();
			}
		}
		
	}

}
