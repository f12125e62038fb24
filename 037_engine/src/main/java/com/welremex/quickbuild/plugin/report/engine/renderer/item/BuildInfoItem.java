package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.BuildUtils;
import com.welremex.quickbuild.plugin.report.engine.web.BuildWithInfoPanel;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

/**
 * Shows the build whose id is the item value (e.g. a "buildId" column) as a link with its date.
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
		Long buildId = value instanceof Number ? ((Number) value).longValue() : null;
		return new BuildWithInfoPanel(id, buildId == null ? null : BuildUtils.getBuildFragment(buildId));
	}

}
