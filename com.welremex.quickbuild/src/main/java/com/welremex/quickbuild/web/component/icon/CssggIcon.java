package com.welremex.quickbuild.web.component.icon;

/**
 * Icons of the css.gg set.
 * Symbol ids in the sprite are the constant names with '_' replaced by '-'.
 */
public enum CssggIcon implements SvgIconType {

	chevron_double_left, chevron_double_right, chevron_left, chevron_right, clipboard,
	insert_after_r, insert_before_r;

	@Override
	public String getSprite() {
		return "/images/icons/css-gg.svg";
	}

	@Override
	public String getSymbol() {
		return name().replace('_', '-');
	}
	
}
