package com.welremex.quickbuild.web.component.icon;

/**
 * Product logos.
 * Symbol ids in the sprite are the constant names with '_' replaced by '-'.
 */
public enum LogoIcon implements SvgIconType {

	quickbuild;

	@Override
	public String getSprite() {
		return "/images/icons/logo.svg";
	}

	@Override
	public String getSymbol() {
		return name().replace('_', '-');
	}
	
}
