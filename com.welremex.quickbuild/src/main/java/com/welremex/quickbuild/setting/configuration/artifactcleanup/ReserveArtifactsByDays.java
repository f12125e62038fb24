/*
 * Artifact cleanup strategy that keeps artifacts for a number of days and names the files to clean
 * with patterns under the artifact directory. The day count is held as text, validated as a
 * numeric value of at least 0, and parsed by getCount into the integer the base class exposes. The
 * inherited build-log flag is overridden only to attach its editor annotation.
 */
package com.welremex.quickbuild.setting.configuration.artifactcleanup;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Numeric;
import com.welremex.quickbuild.annotation.Scriptable;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

@Editable(name="Reserve artifacts for specified number of days", order=100)
public class ReserveArtifactsByDays extends ArtifactCleanupStrategy {

	private static final long serialVersionUID = 1L;

	/**
	 * Default of 30 days; 0 also passes validation because the range minimum is 0.
	 */
	private String days = "30";

	private String cleanupPatterns = "**";
	
	@Editable(name="Days", order=100, description="Specify how many days to reserve artifacts. "
			+ "Use 0 to retain all artifacts.")
	@Scriptable
	@Numeric
	@Range(min=0)
	@NotEmpty
	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	@Override
	public int getCount() {
		// The text is parsed on each call, so "7" yields 7; non-integer text makes
		// Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(getDays());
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
	 * Only adds the editor annotation, order 300, after Days and Cleanup Patterns; the value is
	 * kept by the base class.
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
