/*
 * Serves the stored log of one build, or of one step within it, as a text or HTML stream. Each
 * call reloads the build by id and requires the ACCESS_BUILD_LOG permission on the build's
 * configuration, throwing AccessDeniedException otherwise. It then hands the build and the
 * resolved step to BuildLogTextStream or BuildLogHtmlStream, which read the log file themselves.
 * With no step path the whole build log is streamed; a step path that no longer resolves to a step
 * yields an empty stream.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepPath;

import java.io.IOException;
import java.io.InputStream;

public class BuildLog extends Log {

	private static final long serialVersionUID = 1L;
	
	private Long buildId;
	
	/**
	 * Null means the whole build; otherwise output is filtered to this step.
	 */
	private StepPath stepPath;
	
	public BuildLog(Long buildId) {
		this(buildId, null);
	}
	
	public BuildLog(Long buildId, StepPath stepPath) {
		this.buildId = buildId;
		this.stepPath = stepPath;
	}

	@Override
	public String getName() {
		if (stepPath != null)
			return "Step Log (" + stepPath + ")";
		else
			return "Build Log";
	}

	@Override
	public InputStream getTextInputStream(String lineSeparator, boolean showExtraInfo) {
		Build build = Quickbuild.getInstance(BuildManager.class).load(buildId);

		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_LOG.name()))
			throw new AccessDeniedException("Access denied for this build log.");

		if (stepPath != null) {
			Step step = build.getStep(stepPath);
			if (step != null) {
				return new BuildLogTextStream(build, step, lineSeparator, showExtraInfo);
			} else {
				// A step path with no matching step in the freshly loaded build gives an empty
				// stream at once, instead of falling back to the unfiltered log.
				return new InputStream() {

					@Override
					public int read() throws IOException {
						return -1;
					}
					
				};	
			}
		} else {
			return new BuildLogTextStream(build, null, lineSeparator, showExtraInfo);
		}
	}

	@Override
	public InputStream getHtmlInputStream(boolean showExtraInfo) {
		Build build = Quickbuild.getInstance(BuildManager.class).load(buildId);
		
		if (!SecurityHelper.hasPermission(build.getConfiguration(), ConfigurationPermission.ACCESS_BUILD_LOG.name()))
			throw new AccessDeniedException("Access denied for this build log.");
		
		if (stepPath != null) {
			Step step = build.getStep(stepPath);
			
			if (step != null) {
				return new BuildLogHtmlStream(build, step, showExtraInfo);
			} else {
				return new InputStream() {

					@Override
					public int read() throws IOException {
						return -1;
					}
					
				};
			}
		} else {
			return new BuildLogHtmlStream(build, null, showExtraInfo);
		}
	}

}
