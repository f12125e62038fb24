/*
 * Artifact cleanup strategy that keeps the artifacts of a given number of builds and names the
 * files to clean with patterns under the artifact directory. The count is stored as text and
 * checked by the numeric, range and not-empty annotations. getCount turns that text into the
 * integer the base class asks for. The build-log flag stays in the base class.
 */
package com.welremex.quickbuild.setting.configuration.artifactcleanup;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Numeric;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

@Editable(name="Reserve artifacts for specified number of builds", order=200)
public class ReserveArtifactsByBuilds extends ArtifactCleanupStrategy {

	private static final long serialVersionUID = 1L;

	/**
	 * Default keeps artifacts of 30 builds; validation accepts any whole number of at least 0.
	 */
	private String builds = "30";

	private String cleanupPatterns = "**";
	
	@Editable(name="Builds", order=100, description="Specify how many builds to reserve artifacts for. "
			+ "Use 0 to retain artifacts for all builds.")
	@Scriptable
	@Numeric
	@Range(min=0)
	@NotEmpty
	public String getBuilds() {
		return builds;
	}

	public void setBuilds(String builds) {
		this.builds = builds;
	}

	@Override
	public int getCount() {
		// Parses the stored text on every call, so "30" gives 30; text that is not a plain integer
		// makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(getBuilds());
	}

	@Editable(name="Cleanup Patterns", order=200, description="Specify file patterns under "
			+ "build artifact directory for cleanup<br>" 
			+ "<strong>NOTE:</strong> refer to <a href=\"$docroot/File+Pattern+Reference\" target=\"_blank\">"
			+ "the file patterns reference</a> for details of the file patterns.")
	@Scriptable
	@NotEmpty
	public String getCleanupPatterns() {
		return cleanupPatterns;
	}

	public void setCleanupPatterns(String cleanupPatterns) {
		this.cleanupPatterns = cleanupPatterns;
	}

	/**
	 * Overridden only so the flag carries its own editor annotation, placed third after Builds and
	 * Cleanup Patterns; the value still lives in the base class field.
	 */
	@Editable(order=300, description="Check to also cleanup build log")
	@Override
	public boolean isCleanupBuildLog() {
		return super.isCleanupBuildLog();
	}

	@Override
	public void setCleanupBuildLog(boolean cleanupBuildLog) {
		super.setCleanupBuildLog(cleanupBuildLog);
	}

}
