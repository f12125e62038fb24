package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.dropdown;

import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;

/**
 * Drop-down listing the files of a changeset row that were changed with one action (ADD, MODIFY
 * or DELETE). Its text is the row's count field for that action, such as "added".
 */
public class ByActionDropDownItem extends ModificationDropDownItem {

	private static final long serialVersionUID = 1L;

	private final String action;

	public ByActionDropDownItem(AbstractRenderer renderer, String action, String countField) {
		super(renderer, "buildId, repository, changeId");
		this.action = action;

		SimpleFilterDef actionFilter = new SimpleFilterDef("modifications.action", action);
		actionFilter.setNeedEvaluate(false);
		addFilter(actionFilter);

		setValueExpression(countField);
		setTitle(action + " files");
	}

	public String getAction() {
		return action;
	}
}
