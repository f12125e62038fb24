/*
 * Base for steps that run other steps. getChildPaths resolves each child name in the build's
 * configuration and expands its repetitions into one StepPath per combination of parameter values,
 * placed below this step's own path. getChildren maps those paths to the build's step instances,
 * and the status queries and visitChildren all work from that list. run passes the paths to a
 * subclass's runChildren; the parallel and sequential subclasses dispatch them to the grid through
 * processChildren. Afterwards run fails the step if the success condition rejects it.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.setting.step.repetition.Repetition;
import com.welremex.quickbuild.setting.step.successcondition.AllChildStepsSuccessful;
import com.welremex.quickbuild.setting.step.successcondition.SuccessCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Step composed of child steps. A child step with repetitions is expanded into one path per 
 * combination of its parameter values.
 */
public abstract class CompositeStep extends Step {

	private static final long serialVersionUID = 1L;

	private List<String> childStepNames = new ArrayList<String>();
	
	/**
	 * Defaults to an AllChildStepsSuccessful instance, which run evaluates once after all children
	 * have been run.
	 */
	private SuccessCondition successCondition = new AllChildStepsSuccessful();
	
	private List<Property> environments = new ArrayList<Property>();
	
	@ScriptApi("Get names of child steps.")
	public List<String> getChildStepNames() {
		return childStepNames;
	}

	public void setChildStepNames(List<String> childStepNames) {
		this.childStepNames = childStepNames;
	}

	@Editable(order=1000, name="Success Condition", description="Specify condition to determine "
			+ "whether this step is successful after its child steps are executed.")
	@NotNull
	public SuccessCondition getSuccessCondition() {
		return successCondition;
	}

	public void setSuccessCondition(SuccessCondition successCondition) {
		this.successCondition = successCondition;
	}

	@ScriptApi("Get environment variables defined by this step for its child steps.")
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}
	
	/**
	 * Get paths of child steps, with repetitions expanded. 
	 */
	public List<StepPath> getChildPaths() {
		// Paths are grouped by child in childStepNames order, and within each child they follow
		// the expansion order below.
		List<StepPath> childPaths = new ArrayList<StepPath>();
		for (String childStepName: getChildStepNames()) {
			// The name must resolve in the build's configuration hierarchy. An unknown name aborts
			// the whole call instead of being skipped.
			Step childStep = getBuild().getConfiguration().findStep(childStepName);
			if (childStep == null)
				throw new QuickbuildException("Step '" + childStepName + "' is not found in configuration hierarchy.");
			
			List<Map<String, String>> paramsList = new ArrayList<Map<String, String>>();
			// Seeded with one empty map, so a child without repetitions still yields exactly one
			// path with no parameters.
			paramsList.add(new HashMap<String, String>());
			for (Repetition repetition: childStep.getRepetitions()) {
				// Parameter values are stored per step. Their order decides the order of the
				// resulting paths.
				List<String> values = repetition.getParamValues().get(childStep);
				List<Map<String, String>> expanded = new ArrayList<Map<String, String>>();
				// Builds a cartesian product. For example, repetition A with values x and y
				// followed by B with values 1, 2 and 3 gives 2 maps and then 2*3 = 6 maps, running
				// from {A=x,B=1} to {A=y,B=3}. Each map is copied, so earlier combinations are not
				// altered. A repetition with no values leaves the list empty, and the child then
				// gets no paths.
				for (Map<String, String> params: paramsList) {
					for (String value: values) {
						Map<String, String> newParams = new HashMap<String, String>(params);
						newParams.put(repetition.getParamName(), value);
						expanded.add(newParams);
					}
				}
				paramsList = expanded;
			}
			
			for (Map<String, String> params: paramsList) {
				StepPath childPath = new StepPath();
				// The child path is this step's elements followed by one new element, so each
				// level of nesting adds one element.
				childPath.getElements().addAll(getPath().getElements());
				childPath.getElements().add(new StepPath.Element(childStepName, params));
				childPaths.add(childPath);
			}
		}
		return childPaths;
	}
	
	@ScriptApi("Get child steps, with repetitions expanded.")
	public List<Step> getChildren() {
		List<Step> children = new ArrayList<Step>();
		for (StepPath childPath: getChildPaths()) {
			// A path with no step in the build is silently dropped, so the result can be shorter
			// than getChildPaths.
			Step child = getBuild().getStep(childPath);
			if (child != null)
				children.add(child);
		}
		return children;
	}
	
	/**
	 * Visit child steps recursively, depth first. Steps returned by the visitor are ignored.
	 */
	public void visitChildren(StepVisitor visitor) {
		// Pre-order traversal: each child is visited before its own descendants.
		for (Step child: getChildren()) {
			visitor.visit(child);
			if (child instanceof CompositeStep)
				((CompositeStep) child).visitChildren(visitor);
		}
	}
	
	@ScriptApi("Whether any child step is failed.")
	public boolean isAnyChildFailed() {
		// Passing null excludes no child.
		return isAnyChildFailedExcept(null);
	}
	
	@ScriptApi("Whether any child step other than specified one is failed.")
	public boolean isAnyChildFailedExcept(Step step) {
		for (Step child: getChildren()) {
			// The excluded step is matched by path, not identity. A timed-out child counts as
			// failed here.
			if ((step == null || !child.getPath().equals(step.getPath())) && (child.isFailed() || child.isTimeout()))
				return true;
		}
		return false;
	}
	
	@ScriptApi("Whether any child step is cancelled.")
	public boolean isAnyChildCancelled() {
		return isAnyChildCancelledExcept(null);
	}
	
	@ScriptApi("Whether any child step other than specified one is cancelled.")
	public boolean isAnyChildCancelledExcept(Step step) {
		for (Step child: getChildren()) {
			if ((step == null || !child.getPath().equals(step.getPath())) && child.isCancelled())
				return true;
		}
		return false;
	}
	
	@ScriptApi("Whether any child step is successful.")
	public boolean isAnyChildSuccessful() {
		// Returns true at the first successful child, and false when there are no children.
		for (Step child: getChildren()) {
			if (child.isSuccessful())
				return true;
		}
		return false;
	}
	
	/**
	 * Process specified child paths in one step process task, and wait for its finish.
	 */
	protected void processChildren(Collection<StepPath> childPaths) {
		// get() blocks the calling thread until the single task covering all the given paths
		// completes.
		Grid.instance.execute(new StepProcessTask(Context.getBuild()), childPaths).get();
	}
	
	/**
	 * Run child steps, then check the success condition.
	 */
	protected abstract void runChildren(List<StepPath> childPaths);
	
	@Override
	public void run() {
		// All children finish running before the success condition is checked. The condition
		// receives this step, so it can use the child queries above.
		runChildren(getChildPaths());
		if (!getSuccessCondition().satisfied(this))
			throw new QuickbuildException("Success condition of step '" + getName() + "' is not satisfied.");
	}
	
}
