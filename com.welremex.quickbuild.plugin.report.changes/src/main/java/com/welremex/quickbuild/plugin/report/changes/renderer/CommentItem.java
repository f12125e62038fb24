/*
 * A table column item that renders a commit comment as HTML. It wraps the text as multi-line HTML,
 * then passes it through each applicable CommentTransformer extension in the order the plugin
 * manager returns them. Transformers receive the report panel's shared data map, where the item
 * context is stored under CONTEXT, so they can see the row being rendered.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.changes.extensionpoint.CommentTransformer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TextItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class CommentItem extends TextItem {

	/**
	 * The key for the current ItemContext in the panel's data map; it is overwritten for each
	 * comment rendered.
	 */
	public static final String CONTEXT = "commentitem.context";
	
	public CommentItem(TableRenderer renderer) {
		super(renderer);
	}

	@Override
	public Component createComponent(String id, final IModel<ItemContext> model) {
		final ItemContext context = model.getObject();
		// The text is read once when the component is created, while the transformers run on every
		// render.
		final String value = getText(context);
		Label commentLabel = new Label(id, new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				// A null or empty comment renders as an empty string, with no transformers and no
				// span.
				if (StringUtils.isEmpty(value))
					return "";
				
				List<CommentTransformer> transformers = Quickbuild.getInstance(PluginManager.class).
						getExtensions(CommentTransformer.class);
				
				TableReportPanel reportPanel = (TableReportPanel) context.getReportPanel();
				Map<String, Object> data = reportPanel.getData();

				data.put(CONTEXT, context);
				String comment = ReportUtils.wrapAsHtmlMultiline(value, 0);
				for (CommentTransformer each: transformers) {
					if (each.isApplicable()) {
						comment = each.transform(comment, data);
					}
				}
				return "<span class='commit-comment'>" + comment + "</span>";
			}
			
		});
		// Escaping is off because the value is HTML, and only the body is rendered, so the label's
		// own tag does not appear.
		commentLabel.setEscapeModelStrings(false).setRenderBodyOnly(true);
		
		return commentLabel;
	}

}
