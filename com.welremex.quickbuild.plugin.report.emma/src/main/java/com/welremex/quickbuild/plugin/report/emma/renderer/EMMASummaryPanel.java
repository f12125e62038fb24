/*
 * Stats-table panel that only narrows the renderer parameter to EMMASummaryRenderer, then passes
 * the component id, renderer and context model unchanged to the base panel.
 */
package com.welremex.quickbuild.plugin.report.emma.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTablePanel;

import org.apache.wicket.model.IModel;

public class EMMASummaryPanel extends StatsTablePanel {

	private static final long serialVersionUID = 1L;

	public EMMASummaryPanel(String id, EMMASummaryRenderer renderer,  
			IModel<RendererContext> contextModel) {
		super(id, renderer, contextModel);
	}

}
