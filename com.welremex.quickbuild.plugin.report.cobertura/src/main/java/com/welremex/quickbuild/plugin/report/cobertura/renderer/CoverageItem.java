/*
 * Overrides the engine's coverage item, which shares its simple name, so that colors come from the
 * Cobertura setting and always begin with a hash.
 */
package com.welremex.quickbuild.plugin.report.cobertura.renderer;

import com.welremex.quickbuild.plugin.report.cobertura.setting.CoberturaPluginSetting;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

public class CoverageItem extends com.welremex.quickbuild.plugin.report.engine.renderer.item.CoverageItem {
	private static final long serialVersionUID = 1L;

	public CoverageItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getCoverageColor(double coverage, ItemContext context) {
		String color = CoberturaPluginSetting.getColor(coverage); 
		// Stored colors may lack the hash, so "FF7400" becomes "#FF7400" while "#008C00" is
		// returned unchanged; the color string must be non-empty for charAt(0).
		if (color.charAt(0) == '#')
			return color;
		else
			return "#" + color;
	}
}
