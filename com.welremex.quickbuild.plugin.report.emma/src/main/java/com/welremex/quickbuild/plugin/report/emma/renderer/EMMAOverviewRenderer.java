/*
 * Stats-table renderer that only loads its setup through initFromClassResource with the literal
 * class, so any subclass would reuse this class's resources.
 */
package com.welremex.quickbuild.plugin.report.emma.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class EMMAOverviewRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public EMMAOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(EMMAOverviewRenderer.class);
	}

}
