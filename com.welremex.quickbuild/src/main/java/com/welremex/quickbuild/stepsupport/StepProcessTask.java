/*
 * Fans a set of step paths out as StepProcessJobs, all on the local grid node, and merges each
 * job's build back into this build. Jobs are processed in order under the build request lock.
 * Reports are merged by shape, and variables and repositories are taken when new or marked dirty.
 * The job's step, plus the descendants of a composite step, is copied in without letting IDLE
 * overwrite progress. A failed job does not stop the others from merging; the last failure seen is
 * rethrown afterwards.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.BuildAwareJob;
import com.welremex.quickbuild.BuildAwareTask;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.stepsupport.StepRuntime.Status;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

@SuppressWarnings("serial")
public class StepProcessTask extends BuildAwareTask<Collection<StepPath>, Void> {

	public StepProcessTask(Build build) {
		super(build);
	}

	@Override
	protected Void reduce(Collection<GridJob> jobs) {
		Build build = getBuild();
		
		// Holds only the most recent job failure; earlier ones are overwritten.
		Throwable e = null;
		for (GridJob job: jobs) {
			if (job.getException() != null) {
				e = job.getException();
			} else { 
				StepAwareJob stepAwareJob = (StepAwareJob) job;
	
				Build jobBuild = stepAwareJob.getBuild();
				
				/*
				 * Merge reports, variables, repositories and steps collected from the job while
				 * holding the lock of the build request.
				 */
				synchronized(build.getRequest()) {
					// Merge reports
					for (Map.Entry<String, Object> entry: jobBuild.getReports().entrySet()) {
						Object oldData = build.getReports().get(entry.getKey());
						Object newData = entry.getValue();
						// Map reports are merged in place with new values winning; collections
						// gain only elements they lack, e.g. [a,b] plus [b,c] gives [a,b,c];
						// anything else, including a missing old entry, is replaced.
						if (oldData instanceof Map && newData instanceof Map) {
							Map oldMap = (Map) oldData;
							Map newMap = (Map) newData;
							oldMap.putAll(newMap);
						} else if (oldData instanceof Collection && newData instanceof Collection) {
							Collection oldCollection = (Collection) oldData;
							Collection newCollection = (Collection) newData;
							for (Object element: newCollection) {
								if (!oldCollection.contains(element))
									oldCollection.add(element);
							}
						} else {
				    		build.getReports().put(entry.getKey(), entry.getValue());
						}
					}
	
					// Merge variables
					for (Map.Entry<String, VariableWrapper> entry: jobBuild.getVariables().entrySet()) {
						String varName = entry.getKey();
						VariableWrapper var = entry.getValue();
						// An existing variable is replaced only when the job marked it dirty;
						// variables this build lacks are always added.
						if (build.getVariables().get(varName) != null) {
							if (var.isDirty())
								build.getVariables().put(varName, var);
						} else {
							build.getVariables().put(varName, var);
						}
					}
					
					// Merge repositories
					Map<String, Repository<?>> repositories = build.getRepositoryCache();
					
					for (Repository repository: jobBuild.getRepositoryCache().values()) {
						if (repository != null) {
							// Repositories are matched by name; an existing one is replaced,
							// together with its runtime, only when dirty, and each adopted
							// repository is rebound to this build.
							Repository oldRepository = repositories.get(repository.getName());
												
							if (oldRepository != null) {
								if (repository.isDirty()) {
									repositories.put(repository.getName(), repository);
									build.getRepositoryRuntimes().put(repository.getName(), repository.getRuntime());
									repository.setBuild(build);
								}
			 				} else {
								repositories.put(repository.getName(), repository);
								build.getRepositoryRuntimes().put(repository.getName(), repository.getRuntime());
			 					repository.setBuild(build);
			 				}
	 					}
					}
					
					StepPath stepPath = stepAwareJob.getStepPath();
					Step jobStep = jobBuild.getStep(stepPath);
					Validate.notNull(jobStep);
					
					// The job's own step and runtime are stored unconditionally; the IDLE guard
					// below applies only to descendants of a composite step.
					build.getStepCache().put(stepPath, jobStep);
					build.getStepRuntimes().put(stepPath.toString(), jobStep.getRuntime());
					
					if (jobStep instanceof CompositeStep) {
						StepVisitor stepVisitor = new StepVisitor() {
	
							@Override
							public Step visit(Step step) {
								/*
								 * Do not override an existing step or runtime status that is not idle
								 * with an idle one
								 */
								Step originalStep = build.getStepCache().get(step.getPath());
								// e.g. a child already FAILED here and IDLE in the job is kept,
								// while an IDLE local child is replaced by the job's copy whatever
								// its status.
								if (originalStep == null 
										|| originalStep.getStatus() == Status.IDLE
										|| step.getStatus() != Status.IDLE) {
									build.getStepCache().put(step.getPath(), step);
								}
								
								StepRuntime originalStepRuntime = build.getStepRuntimes().get(step.getPath().toString());
								if (originalStepRuntime == null
										|| originalStepRuntime.getStatus() == Status.IDLE
										|| step.getRuntime().getStatus() != Status.IDLE) {
									build.getStepRuntimes().put(step.getPath().toString(), step.getRuntime());
								}
								return null;
							}
							
						};
						((CompositeStep)jobStep).visitChildren(stepVisitor);
						
					}
					
					// Every cached step is rebound, not only those merged from this job.
					for (Step cachedStep: build.getStepCache().values()) {
						if (cachedStep != null)
							cachedStep.setBuild(build);
					}
				}
			}
		}
		
		/*
		 * If some of the jobs fail, throw exception here
		 */
		if (e != null)
			throw new RuntimeException("Error executing step process job.", e);
		return null;
	}

	@Override
	protected Map<BuildAwareJob, GridNode> map(Collection<StepPath> arg) {
		// LinkedHashMap keeps the jobs in the order the paths were given.
		Map<BuildAwareJob, GridNode> map = new LinkedHashMap<>();
		for (StepPath each: arg) {
			// Each process job runs on the local node; the step's actual work is placed on an
			// allocated node by StepExecutionTask.
			map.put(new StepProcessJob(getId(), getBuild(), each), Grid.instance.getLocalNode());
		}
		return map;
	}

}
