/*
 * Shares one SWT Font per FontData, created on the default display at first request and kept in a
 * static map until dispose frees them all.
 */
package com.welremex.quickbuild.monitor.cache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Fonts made once per font data on the default display and kept until dispose.
 */
public class FontCache {

	private static final Map<FontData, Font> fonts = new HashMap<FontData, Font>();
	
	private FontCache() {
	}
	
	public static synchronized Font getFont(FontData fontData) {
		Font font = fonts.get(fontData);
		if (font == null) {
			font = new Font(Display.getDefault(), fontData);
			fonts.put(fontData, font);
		}
		return font;
	}
	
	/**
	 * The map is cleared after disposing, so a later getFont call creates a new font rather than
	 * returning a disposed one.
	 */
	public static synchronized void dispose() {
		for (Font each: fonts.values())
			each.dispose();
		fonts.clear();
	}
	
}
