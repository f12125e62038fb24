/*
 * Renders the change id cell of a changes report row as a Wicket label. The plain text of the item
 * is the default. The row's "repository" value is looked up among the repositories of the report
 * panel, and when that repository implements ChangeFormatterSupport, its "CHANGEID" formatting of
 * the current expression context replaces the text. A configured CSS class is then appended to the
 * label.
 */
package com.welremex.quickbuild.plugin.report.changes.gadget;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.ChangeFormatterSupport;
import com.welremex.quickbuild.plugin.report.changes.renderer.ChangesReportPanel;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class ChangeIdItem extends RendererItem {

	private static final long serialVersionUID = 1L;

	public ChangeIdItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return getClass().getName();
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> itemContextModel) {
		ItemContext itemContext = itemContextModel.getObject();
		DataRow row = itemContext.getDataRow();
		String changeId = getText(itemContext);

		// The cast requires this item to be rendered inside a ChangesReportPanel; any other panel
		// type fails here with a ClassCastException.
		ChangesReportPanel reportPanel = (ChangesReportPanel)itemContext.getReportPanel();
		Map<String, Repository<?>> repositories = reportPanel.getRepositories();
		String repositoryName = row.getValueAsString("repository");
		Repository<?> repository = repositories.get(repositoryName);

		// A missing or unknown repository name gives a null lookup, so the row keeps the
		// unformatted text from getText.
		if (repository != null && repository instanceof ChangeFormatterSupport) {
			changeId = ((ChangeFormatterSupport)repository).format("CHANGEID", itemContext.getExpressionContext());
		}

		Label label = new Label(id, changeId);
		// AttributeAppender joins with a space, so a class already on the label is kept rather
		// than replaced.
		if (!Strings.isNullOrEmpty(getCss()))
			label.add(new AttributeAppender("class", Model.of(getCss()), " "));
		return label;
	}
}
