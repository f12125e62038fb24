package com.welremex.quickbuild.monitor.cache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colors of the notification popups, made once per RGB on the default display and kept until
 * dispose.
 */
public class ColorCache {

	public static final ColorCache INSTANCE = new ColorCache();
	
	private final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	
	private ColorCache() {
	}
	
	public synchronized Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getDefault(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}
	
	/**
	 * Light gray for message text on the dark popup background.
	 */
	public Color getSmoke() {
		return getColor(new RGB(220, 220, 220));
	}
	
	public Color getWhite() {
		return getColor(new RGB(255, 255, 255));
	}
	
	public Color getTitleColor() {
		return getColor(new RGB(160, 200, 255));
	}
	
	public synchronized void dispose() {
		for (Color each: colors.values())
			each.dispose();
		colors.clear();
	}
	
}
