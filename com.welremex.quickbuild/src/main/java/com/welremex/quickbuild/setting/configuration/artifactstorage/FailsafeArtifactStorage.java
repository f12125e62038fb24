/*
 * Artifact storage that refuses every operation: each overridden method throws QuickbuildException
 * with the stored error message. This covers URL building, download, upload, cleanup and publish
 * deletion. The inherited single-file upload calls the bulk upload, so it throws too. Batch
 * support is left at the base class null.
 */
package com.welremex.quickbuild.setting.configuration.artifactstorage;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ErrorMessage;
import com.welremex.quickbuild.model.Build;

import java.io.File;

public class FailsafeArtifactStorage extends ArtifactStorage {
	
	private static final long serialVersionUID = 1L;

	private String errorMessage;
	
	/**
	 * Leaves errorMessage null, so the exceptions are created with a null message.
	 */
	public FailsafeArtifactStorage() {
	}
	
	public FailsafeArtifactStorage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Read-only in the editor; the field has no setter, so only the constructor can set it.
	 */
	@Editable
	@ErrorMessage
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getUrl(Build build, String artifactFile) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public void download(Build build, String artifactDir, String artifactPatterns, 
			File destDir, boolean compress) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public void upload(File srcDir, String srcPatterns, Build build,
			String artifactDir, boolean compress, boolean failUponDuplication) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public String getUrl(Build build, String artifactDir, String artifactPatterns,
			boolean compress) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public void cleanupArtifacts(Build build, String filePatterns) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public void deletePublishes(Build build) {
		throw new QuickbuildException(errorMessage);
	}

}
