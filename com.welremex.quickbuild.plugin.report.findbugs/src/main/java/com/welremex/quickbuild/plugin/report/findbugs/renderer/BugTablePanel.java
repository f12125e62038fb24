/*
 * A table report panel that passes its component id, table renderer and renderer context model
 * unchanged to TableReportPanel.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;

import org.apache.wicket.model.IModel;

public class BugTablePanel extends TableReportPanel {

	private static final long serialVersionUID = 1L;

	public BugTablePanel(String componentId, 
			TableRenderer tableRenderer, 
			IModel<RendererContext> context) {
		super(componentId, tableRenderer, context);
	}
}
