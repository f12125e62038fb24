package com.welremex.quickbuild.web.component.icon;

/**
 * Icons of the iconfont set.
 * Symbol ids in the sprite are the constant names with '_' replaced by '-'.
 */
public enum IconFontIcon implements SvgIconType {

	arrow_right_o, collapse, collapse_h, expand, expand_h, insert_left_r, insert_right_r,
	layout_1_col, layout_2_col, layout_2_col_l_w, layout_2_col_r_w, layout_3_col, pencil, widget;

	@Override
	public String getSprite() {
		return "/images/icons/iconfont.svg";
	}

	@Override
	public String getSymbol() {
		return name().replace('_', '-');
	}
	
}
