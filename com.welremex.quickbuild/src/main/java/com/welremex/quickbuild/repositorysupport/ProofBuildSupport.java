package com.welremex.quickbuild.repositorysupport;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.setting.repository.proofcondition.AlwaysProof;
import com.welremex.quickbuild.setting.repository.proofcondition.ProofCondition;

import java.io.File;
import java.io.Serializable;

import javax.validation.constraints.NotNull;

/**
 * Repository-specific proof build hooks. T is the local change type this repository produces.
 */
@ScriptApi
public abstract class ProofBuildSupport<T extends LocalChange> implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private ProofCondition proofCondition = new AlwaysProof();
	
	/**
	 * Get proof build condition used to determine whether 
	 * to run proof build or not. 
	 */
	@Editable(name="Proof Build Condition", order=10, description="This condition determines whether "
			+ "or not to run proof build for this repository.")
	@NotNull
	public ProofCondition getProofCondition() {
		return proofCondition;
	}

	public void setProofCondition(ProofCondition proofCondition) {
		this.proofCondition = proofCondition;
	}
	
	/**
	 * Get all local changes contained in specified directory. Local changes mean generated 
	 * changes after checked out repository files, such as checked out file is deleted 
	 * or content/permission of the file has changed. Results will be used to create proof build.
	 * 
	 * @param sourceDir here we use the term source directory as the directory itself is
	 * not a checked out file or directory. Instead it is a directory which contains checked 
	 * out files
	 * @return
	 * 			local changes to source directory.
	 */
	public abstract T getLocalChange(File sourceDir);
	
	/**
	 * Called from ProofBuildFinishJob on the requester's agent node while holding the
	 * ProofBuildSupport class lock, so calls there never overlap.
	 */
	public abstract void buildFinished();
	
	public abstract File getCheckoutFile(String path);
}
