/*
 * Scorecard toolbar creator bound to a table renderer; after the base constructor runs,
 * initFromClassResource loads its setup from resources tied to EMMAScorecard.
 */
package com.welremex.quickbuild.plugin.report.emma.renderer;

import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.ScorecardToolbarCreator;

public class EMMAScorecard extends ScorecardToolbarCreator {

	private static final long serialVersionUID = 1L;

	public EMMAScorecard(TableRenderer renderer) {
		super(renderer);
		initFromClassResource(EMMAScorecard.class);
	}

}
