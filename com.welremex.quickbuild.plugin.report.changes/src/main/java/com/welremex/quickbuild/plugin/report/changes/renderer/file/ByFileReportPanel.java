package com.welremex.quickbuild.plugin.report.changes.renderer.file;

import com.welremex.quickbuild.plugin.report.changes.renderer.ChangesReportPanel;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;

import org.apache.wicket.model.IModel;

/**
 * Report panel listing the modifications of the changes by file; each modification row carries
 * the comment, committer and date of its changeset, so the inherited filters (comparison build,
 * date range of subclasses) apply to it directly.
 */
public class ByFileReportPanel extends ChangesReportPanel {

	private static final long serialVersionUID = 1L;

	public ByFileReportPanel(String id, ByFileRenderer renderer, IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

	/**
	 * The file columns read the configuration's repositories from the item context.
	 */
	@Override
	public ItemContext createItemContext(DataRow row) {
		ItemContext context = super.createItemContext(row);
		context.put("_REPOSITORIES", getRepositories());
		return context;
	}

	@Override
	public ByFileRenderer getRenderer() {
		return (ByFileRenderer) super.getRenderer();
	}
}
