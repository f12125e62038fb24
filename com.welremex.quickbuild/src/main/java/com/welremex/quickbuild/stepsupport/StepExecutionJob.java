/*
 * Runs one step's execution on whatever node it was sent to, then reports the step's final runtime
 * back. The step's own execute call runs inside a catch-all that turns any throwable into an error
 * message and a CANCELLED, TIMEOUT or FAILED status instead of letting it escape. Either way the
 * duration is recorded. The runtime is then pushed to the build engine when running on the server,
 * or sent through the server service from any other node.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.StepRuntime.Status;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.util.concurrent.TimeoutException;

public class StepExecutionJob extends StepAwareJob {

	private static final long serialVersionUID = 1L;

	public StepExecutionJob(String taskId, Build build, StepPath stepPath) {
		super(taskId, build, stepPath);
	}

	@Override
	protected void executeStepAwareJob() {
		// Ensures the build's workspace directory exists before the step executes.
		FileUtils.createDir(getBuild().getConfiguration().getWorkspaceDir());
		
    	long beginTime = System.currentTimeMillis();
		try {
	    	try {
				getStep().setBeginTime(beginTime);
	    		getStep().execute();
	  		} catch (Throwable t) {
				// Errors in execution are obfuscated before being recorded
				getStep().setErrorMessage(getBuild().obfuscateSecrets(ExceptionUtils.extractImportantMessage(t)));
				// Checked in order: interruption is tested before timeout, and anything else
				// counts as FAILED.
				if (ExceptionUtils.extractException(t, InterruptedException.class) != null) {
					getStep().setStatus(Status.CANCELLED);
				} else if (ExceptionUtils.extractException(t, TimeoutException.class) != null) {
					getStep().setStatus(Status.TIMEOUT);
				} else {
					getStep().setStatus(Status.FAILED);
				}
				
				// Failures carrying a QuickbuildException log only its message, with the stack
				// trace written at trace level; any other throwable is logged with its full trace.
				QuickbuildException qbEx = ExceptionUtils.extractQuickbuildException(t);
				if (qbEx != null) {
					Context.getLogger().error("Step '" + getStep().getPath() + "' is failed: " + qbEx.getMessage());
					if (Context.getLogger().isTraceEnabled())
						Context.getLogger().trace("Stack trace for the failure", t);
				} else {
					Context.getLogger().error("Step '" + getStep().getPath() + "' is failed.", t);
				}
	  		}     				
		} catch (Throwable e) {
			// Reached only if recording the failure itself throws, since the inner catch takes
			// every throwable; the runtime is still reported before the error is rethrown.
			getStep().setDuration(System.currentTimeMillis()-beginTime);
	    	StepPath stepPath = getStep().getPath();
	    	StepRuntime runtime = getStep().getRuntime();
			if (Bootstrap.isServer()) { 
				BuildEngine.instance.stepUpdated(Context.getBuild().getId(), stepPath, runtime);
			} else {
				runtime = ScriptEngine.instance.uninstallInterpolator(runtime);
				Quickbuild.getServerService().stepUpdated(Context.getBuild().getId(), stepPath, runtime);
			}
			throw e;
		}
    	getStep().setDuration(System.currentTimeMillis()-beginTime);
    	
    	StepPath stepPath = getStep().getPath();
    	StepRuntime runtime = getStep().getRuntime();
		if (Bootstrap.isServer()) { 
			BuildEngine.instance.stepUpdated(Context.getBuild().getId(), stepPath, runtime);
		} else {
			// Off the server, the interpolator is removed from the runtime before it is sent
			// through the server service.
			runtime = ScriptEngine.instance.uninstallInterpolator(runtime);
			Quickbuild.getServerService().stepUpdated(Context.getBuild().getId(), stepPath, runtime);
		}
	}
}
