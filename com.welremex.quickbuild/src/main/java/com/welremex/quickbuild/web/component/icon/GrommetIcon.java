package com.welremex.quickbuild.web.component.icon;

/**
 * Icons of the Grommet icon set.
 * Symbol ids in the sprite are the constant names with '_' replaced by '-'.
 */
public enum GrommetIcon implements SvgIconType {

	add, blades_vertical, circle_information, close, configure, console, copy, dashboard, drag,
	edit, play_fill, search, settings_option, stop_circle, user_worker;

	@Override
	public String getSprite() {
		return "/images/icons/grommet.svg";
	}

	@Override
	public String getSymbol() {
		return name().replace('_', '-');
	}
	
}
