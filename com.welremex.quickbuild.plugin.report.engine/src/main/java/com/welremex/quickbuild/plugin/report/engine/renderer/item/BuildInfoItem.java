/*
 * Turns an item value into a build panel. A build fragment is shown directly, a numeric value is
 * taken as a build id and looked up, and anything else gives the panel a null fragment.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.report.engine.web.BuildWithInfoPanel;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

/**
 * Shows the build that is the item value, or whose id it is (e.g. a "buildId" column), as a link with its date.
 */
public class BuildInfoItem extends RendererItem {

	private static final long serialVersionUID = 1L;

	public BuildInfoItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "BUILD_INFO";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		Object value = getValue(model.getObject());
		if (value instanceof BuildFragment)
			return new BuildWithInfoPanel(id, (BuildFragment) value);
		// Any Number works, e.g. an Integer 42 becomes build id 42L; a null, a string or any other
		// value leaves the id null, so no lookup happens.
		Long buildId = value instanceof Number ? ((Number) value).longValue() : null;
		return new BuildWithInfoPanel(id, buildId == null ? null : BuildUtils.getBuildFragment(buildId));
	}

}
