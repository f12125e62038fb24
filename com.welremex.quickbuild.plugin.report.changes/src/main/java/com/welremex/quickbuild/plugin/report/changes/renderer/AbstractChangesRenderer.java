/*
 * A table renderer for change reports that gives its table the "commits" CSS class and builds a
 * DefaultChangesPanel as its default panel, passing itself in so the panel can reach this
 * renderer. It also holds an aliased, settable label text for the build-choice prompt.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class AbstractChangesRenderer extends TableRenderer {

	@Alias
	private String buildChoiceLabel = "View changes since:";
	
	public AbstractChangesRenderer(ReportCategory category) {
		super(category);
		
		setCss("commits");
	}
	
	@Override
	public Panel createDefaultPanel(String id, IModel<RendererContext> model) {
		return new DefaultChangesPanel(id, this, model);
	}

	public String getBuildChoiceLabel() {
		return buildChoiceLabel;
	}

	public void setBuildChoiceLabel(String buildChoiceLabel) {
		this.buildChoiceLabel = buildChoiceLabel;
	}

}
