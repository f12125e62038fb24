package com.welremex.quickbuild.web.component.icon;

/**
 * GitHub Octicons; the trailing number is the pixel size of the design.
 * Symbol ids in the sprite are the constant names with '_' replaced by '-'.
 */
public enum OctIcon implements SvgIconType {

	check_circle_fill_16, chevron_down_16, chevron_right_16, file_diff_16, hourglass_16, info_16,
	plus_16, question_16, rss_16, skip_16, stopwatch_16, thumbsdown_16, thumbsup_16, versions_24,
	x_16, x_circle_fill_16;

	@Override
	public String getSprite() {
		return "/images/icons/octicons.svg";
	}

	@Override
	public String getSymbol() {
		return name().replace('_', '-');
	}
	
}
