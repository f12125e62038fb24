package com.welremex.quickbuild.plugin.report.engine.renderer.reportstats;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RendererItem;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

/**
 * An item used only as data for stats charts. It never renders itself: canRender is false and
 * createComponent returns null. Its title becomes the slice title, while PieChartPanel reads the
 * inherited value expression and colour.
 */
public class StatsDataItem extends RendererItem {

	private static final long serialVersionUID = 1L;
	
	@Alias(name="title")
	private String title;

	public StatsDataItem(AbstractRenderer renderer) {
		super(renderer);
	}

	public String getType() {
		return "STATS_DATA_ITME";
	}

	@Override
	public boolean canRender() {
		return false;
	}

	@Override
	public Component createComponent(String id, IModel model) {
		// Returns null; callers should check canRender before asking for a component.
		return null;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
