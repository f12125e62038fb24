/*
 * Abstract table renderer for failed commands that places an issue column, linked by the subclass,
 * ahead of the other columns. The constructor calls onInitialize, which loads settings from the
 * FailedCommandsRenderer class resource and then rebuilds the column list. isApplicable shows the
 * renderer only for a current build whose report database has rows in the failedcommands table.
 */
package com.welremex.quickbuild.plugin.tracker.core.renderer;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TextItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;

import java.io.File;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;

public abstract class FailedCommandsRenderer extends TableRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public FailedCommandsRenderer(ReportCategory category) {
		super(category);
		// onInitialize is called from the constructor, so any subclass override runs before the
		// subclass's own fields are initialized.
		onInitialize();
	}
	
	/**
	 * Receives the key already markup-escaped, or null, and must return HTML, which is rendered
	 * without escaping.
	 */
	protected abstract String getIssueKeyLink(String issueKey);

	protected void onInitialize() {
		initFromClassResource(FailedCommandsRenderer.class);
		List<TableColumn> columns = Lists.newArrayList();
		columns.add(createIssueKeyColumn());
		// The issue column goes first, followed by whatever columns the renderer already holds at
		// this point.
		columns.addAll(getColumns());
		setColumns(columns);
	}

	protected TableColumn createIssueKeyColumn() {
		TableColumn column = new TableColumn(this);
		column.setCss("nowrap-text");
		column.setTitle("Issue");		
		column.setOrderBy("issueKey");

		RendererItem item = new TextItem(this) {

			private static final long serialVersionUID = 1L;
			
			@Override
			public Component createComponent(String id,
					IModel<ItemContext> model) {
				ItemContext context = model.getObject();
				String issueKey = getText(context);
				if (issueKey != null) {
					issueKey = Strings.escapeMarkup(issueKey).toString();
				}
				String link = getIssueKeyLink(issueKey);
				// Escaping is turned off because the link is HTML; the key was escaped above
				// before being passed in.
				return new Label(id, link).setEscapeModelStrings(false);
			}

		};
		item.setValueExpression("issueKey");
		column.addItem(item);
		
		return column;
	}

	@Override
	public boolean isApplicable() {
		Build build = Context.getBuild();
		if (build == null)
			return false;

		File dbDir = category.getReportDirOfBuild(build, "DEFAULT");
		long count = category.getRowsCount(dbDir, "failedcommands");
		return count > 0;
	}
	
}
