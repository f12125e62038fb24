/*
 * Runs on a grid node and tells the named repository's proof build support that the build has
 * finished. The class-level lock serializes these calls within one JVM. Validate.notNull throws
 * IllegalArgumentException if the repository or its proof build support is missing.
 */
package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.BuildAwareJob;
import com.welremex.quickbuild.model.Build;

import org.apache.commons.lang.Validate;

public class ProofBuildFinishJob extends BuildAwareJob {

	private static final long serialVersionUID = 1L;

	private String repositoryName;
	
	public ProofBuildFinishJob(String taskId, Build build, String repositoryName) {
		super(taskId, build);
		
		this.repositoryName = repositoryName;
	}

	@Override
	protected void executeBuildAwareJob() {
		synchronized (ProofBuildSupport.class) {
			Repository<?> repository = getBuild().getRepository(repositoryName);
			Validate.notNull(repository);
			ProofBuildSupport<?> proofBuildSupport = repository.getProofBuildSupport();
			Validate.notNull(proofBuildSupport);
			proofBuildSupport.buildFinished();
		}
	}

}
