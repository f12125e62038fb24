package com.welremex.quickbuild.web.component.icon;

/**
 * Font Awesome icons; names start with fa (solid) or far (regular).
 * Symbol ids in the sprite are the constant names with '_' replaced by '-'.
 */
public enum FontAwesomeIcon implements SvgIconType {

	empty_placeholder, fa_ban, fa_caret_down, fa_check_circle, fa_cog, fa_download, fa_eye,
	fa_eye_slash, fa_folder_open, fa_plus, fa_question_circle, fa_sort_amount_up_alt, fa_spinner,
	far_edit, far_stop_circle;

	@Override
	public String getSprite() {
		return "/images/icons/font-awesome.svg";
	}

	@Override
	public String getSymbol() {
		return name().replace('_', '-');
	}
	
}
