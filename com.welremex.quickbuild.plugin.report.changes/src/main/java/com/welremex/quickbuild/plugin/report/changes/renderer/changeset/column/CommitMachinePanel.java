/*
 * Builds the machine-facing cell for one changeset row: the repository, the change id and,
 * depending on the renderer mode, a link to the row's build. Repositories come from the enclosing
 * report panel, so the item context's report panel must be a ChangesReportPanel.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.changeset.column;

import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.ChangeFormatterSupport;
import com.welremex.quickbuild.plugin.report.changes.renderer.ChangesReportPanel;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class CommitMachinePanel extends Panel {

	private static final long serialVersionUID = 1L;

	public CommitMachinePanel(String id, IModel<ItemContext> model, CommitMachineColumn column) {
		super(id, model);
		ItemContext context = model.getObject();
		DataRow row = context.getDataRow();
		
		// The raw changeId is the fallback. A repository that supports change formatting replaces
		// it with its own CHANGEID rendering.
		String changeId = row.getValueAsString("changeId");
		
		ChangesReportPanel reportPanel = (ChangesReportPanel) context.getReportPanel();
		Map<String, Repository<?>> repositories = reportPanel.getRepositories();
		String repositoryName = row.getValueAsString("repository");
		Repository<?> repository = repositories.get(repositoryName);
		// A repository name missing from the map yields null, so the raw id is kept.
		if(repository != null && repository instanceof ChangeFormatterSupport) {
			changeId = ((ChangeFormatterSupport) repository).format("CHANGEID", context.getExpressionContext());
		}
		
		// With one repository or none, every row shares it, so a plain label takes the place of
		// the filter link.
		if(repositories.size() > 1) {
			add(column.repositoryItem.createComponent("repository", model).setRenderBodyOnly(true));	
		} else {
			add(new Label("repository", " " + repositoryName));
		}
		
		//changeId 
		add(new Label("changeId", changeId));
		
		// Build mode with a comparing build links the build directly. Statistics mode writes its
		// own link to the build's scm_changes page, styled by status, or a red notice when no
		// build is found. Every other mode hides the build slot so its markup id still exists.
		RendererMode mode = column.getRenderer().getMode();
		if(mode == RendererMode.BUILD && ChangesHelper.hasComparingBuild()) {
			add(new Component[]{new Label("build", BuildUtils.hyperlinkBuild(row.getLong("buildId")))
				.setEscapeModelStrings(false)});
		} else if(mode == RendererMode.STATISTICS) {
			String link;
			BuildFragment b = BuildUtils.getBuildFragment(row.getLong("buildId"));
			if(b == null) {
				link = "<span class='red'>Non-exist build: #" + row.getValueAsString("buildId") + "</span>";
			} else {
				link = BuildUtils.getBuildUrl(b);
				link = new StringBuffer("<a href='").append(link).append("/scm_changes")
						.append("' class='build-status ").append(b.getStatus().name().toLowerCase())
						.append("'>").append(b.getVersion())
						.append("</a>")
						.toString();
			}
			add(new Component[]{new Label("build", link)
				.setEscapeModelStrings(false)});
		} else {
			add(new Component[]{new WebMarkupContainer("build").setVisible(false)});
		}
	}

}
