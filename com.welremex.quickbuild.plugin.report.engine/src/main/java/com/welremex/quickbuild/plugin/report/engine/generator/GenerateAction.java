/*
 * Common lifecycle of generators, processors and rules: execute calls beforeExecute, doExecute and
 * afterExecute in that order, and afterExecute is skipped when an earlier step throws. Each action
 * reaches shared state only through the GeneratorContext from GeneratorContext.getContext().
 * Logging goes to the current build's logger when one exists.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ActionListener;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the report generate actions such as generators, processors and rules.
 */
public abstract class GenerateAction extends AbstractCategoryItem implements ActionListener {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(GenerateAction.class);

	@Alias(name = "id")
	private String id;
	
	@Alias(name = "order")
	private int order = 9999;
	
	/**
	 * No separator is added: buildKey("X") returns
	 * "com.welremex.quickbuild.plugin.report.engine.generator.GenerateActionX".
	 */
	public static String buildKey(String shortKey) {
		return GenerateAction.class.getName() + shortKey;
	}

	public GenerateAction(ReportCategory category) {
		super(category);
	}

	public void execute() {
		beforeExecute();
		doExecute();
		afterExecute();
	}

	protected abstract void doExecute();
	
	public Logger getLogger() {
		Build build = getContext().getCurrentBuild();
		Logger logger;
		// The assignment inside the condition fetches the build's logger once; the static class
		// logger is used when there is no build or the build has no logger.
		if (build != null && (logger=build.getLogger())!=null)
			return logger;
		else
			return GenerateAction.logger;
	}
	
	protected GeneratorContext getContext() {
		return GeneratorContext.getContext();
	}

	public void beforeExecute() {
	}

	public void afterExecute() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
}
