/*
 * Dashboard gadget that shows its configuration's build pipeline through PipelinePanel. It passes
 * on whether to show the build filter and page navigator, and how many builds fit on a page.
 * migrate1 adds these three settings to older stored documents, using values that match the field
 * defaults.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.extensionpoint.support.ConfigurationBasedGadget;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.web.page.configuration.pipeline.PipelinePanel;

import java.util.Stack;

import javax.validation.constraints.Min;

import org.apache.wicket.markup.html.panel.Panel;

@Editable(name="Build Pipeline", order=15, category="Configuration and Build")
public class PipelineGadget extends ConfigurationBasedGadget {

	/**
	 * These defaults, false, true and 5, match the text migrate1 writes, so upgraded and newly
	 * created gadgets start alike.
	 */
	private boolean showBuildFilter;
	
	private boolean showPageNavigator = true;
	
	private int pageSize = 5;
	
	@Editable(order=200, description="Whether or not to show build filter.")
	public boolean isShowBuildFilter() {
		return showBuildFilter;
	}

	public void setShowBuildFilter(boolean showBuildFilter) {
		this.showBuildFilter = showBuildFilter;
	}

	@Editable(order=300, description="Whether or not to show page navigator.")
	public boolean isShowPageNavigator() {
		return showPageNavigator;
	}

	public void setShowPageNavigator(boolean showPageNavigator) {
		this.showPageNavigator = showPageNavigator;
	}

	/**
	 * Min(1) makes validation reject a page size below one.
	 */
	@Editable(order=400, description="Specify how many builds to show in a page.")
	@Min(1)
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	protected Panel renderBodyForConfiguration(String panelId) {
		return new PipelinePanel(panelId, showBuildFilter, showPageNavigator, pageSize);
	}

	public String getCssClass() {
		return "pipeline-gadget";
	}
	
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Appends the three elements unconditionally, without checking for existing ones, and
		// leaves the version stack untouched.
		dom.getRootElement().addElement("pageSize").setText("5");
		dom.getRootElement().addElement("showBuildFilter").setText("false");
		dom.getRootElement().addElement("showPageNavigator").setText("true");
	}
	
}
