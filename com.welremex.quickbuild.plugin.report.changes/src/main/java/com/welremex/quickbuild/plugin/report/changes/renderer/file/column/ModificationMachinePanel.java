/*
 * Builds the machine-facing cell for one modification row. It shows the repository, the change id,
 * View and Diff links to the source pages, and a build link. Each source link is a real
 * bookmarkable link when ChangesHelper allows the operation and a greyed-out span when it does
 * not. Whether the build link appears depends on the renderer mode. Every markup id ("repository",
 * "changeId", "viewLink", "diffLink", "build") is always added in some form, so the panel markup
 * always resolves.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer.file.column;

import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.changes.rest.RawModification;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.web.page.source.SourceDiffPage;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class ModificationMachinePanel extends Panel {
	
	private static final long serialVersionUID = 1L;

	public ModificationMachinePanel(String id, ModificationMachineColumn column, IModel<ItemContext> contextModel) {
		super(id, contextModel);
		
		ItemContext context = contextModel.getObject();
		DataRow row = context.getDataRow();

		@SuppressWarnings("unchecked")
		Map<String, Repository<?>> repositories = (Map<String, Repository<?>>) context.get("_REPOSITORIES");
		String repositoryName = row.getValueAsString("repository");
		
		// A repository filter is only offered when the report spans several repositories; with a
		// single one the name is shown as plain text.
		if (repositories.size() > 1) {
			add(column.repositoryItem.createComponent("repository", contextModel).setRenderBodyOnly(true));
		} else {
			add(new Label("repository", repositoryName));
		}
		
		// setRenderBodyOnly drops the item's wrapper tag, leaving only its content in the cell.
		add(column.changeIdItem.createComponent("changeId", contextModel).setRenderBodyOnly(true));
		
		String label;
		// Wraps the row so ChangesHelper can decide whether viewing or diffing this edition is
		// allowed.
		RawModification m = new RawModification(row);
		if (ChangesHelper.canViewSource(m)) {
			StringBuffer sb = new StringBuffer();
			sb.append("<a class='edition-link' target='_default' href='")
			  .append(SourceViewPage.url4Edition(row.getLong("buildId"), 
					 							 row.getString("repository"), 
					 							 row.getString("fileName"), 
					 							 row.getString("edition")))
			  .append("'>View</a>");
			label = sb.toString();
			// The view page is addressed by build id, repository, file name and edition, in that
			// order.
			add(createPageLink("viewLink", SourceViewPage.class, 
					SourceViewPage.paramsFor(
							row.getLong("buildId"), 
							row.getString("repository"), 
							row.getString("fileName"), 
							row.getString("edition")), 
					"View"));
		} else {
			// A disabled span under the same "viewLink" id keeps the layout; escaping is off so
			// the span renders.
			label = "<span class='disabled-link'>View</span>";
			add(new Label("viewLink", label).setEscapeModelStrings(false));
		}
		
		if (ChangesHelper.canDiffSource(m)) {
			StringBuffer sb = new StringBuffer();
			sb.append("<a class='edition-link' target='_default' href='")
			  .append(SourceDiffPage.url4Edition(
					  row.getLong("buildId"),
					  row.getString("fileName"),
					  row.getString("repository"),
					  row.getString("edition"),
					  row.getString("previousEdition")))
			  .append("'>Diff</a>");
			label = sb.toString();
			// SourceDiffPage.paramsFor takes file name before repository, the reverse of
			// SourceViewPage, and adds the previous edition to compare against.
			add(createPageLink("diffLink", SourceDiffPage.class, SourceDiffPage.paramsFor(
							  row.getLong("buildId"),
					 		  row.getString("fileName"),
					 		  row.getString("repository"),
					 		  row.getString("edition"),
					          row.getString("previousEdition")), "Diff"));
		} else {
			label = "<span class='disabled-link'>Diff</span>";
			add(new Label("diffLink", label).setEscapeModelStrings(false));
		}
		
		// The build link appears in BUILD mode only when there is a comparing build, and always in
		// STATISTICS mode. Otherwise an invisible container fills the "build" id.
		if (column.getRenderer().getMode() == RendererMode.BUILD 
				&& ChangesHelper.hasComparingBuild()) {
			add(new Label("build", BuildUtils.hyperlinkBuild(row.getLong("buildId"))).setEscapeModelStrings(false));
		} else if (column.getRenderer().getMode() == RendererMode.STATISTICS) {
			add(new Label("build", BuildUtils.hyperlinkBuild(row.getLong("buildId"))).setEscapeModelStrings(false));
		} else {
			add(new WebMarkupContainer("build").setVisible(false));
		}
	}
	
	/**
	 * Fills the "pageLink" fragment from this panel's markup with a bookmarkable link to pageClass
	 * whose body is a "label" Label.
	 */
	Component createPageLink(String id, Class<? extends WebPage> pageClass, PageParameters params, String label) {
		Fragment frag = new Fragment(id, "pageLink", this);
		frag.add(new BookmarkablePageLink<Void>("link", pageClass, params)
					.add(new Label("label", label)));
		return frag;
	}
}
