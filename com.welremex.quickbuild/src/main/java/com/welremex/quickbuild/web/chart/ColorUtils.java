package com.welremex.quickbuild.web.chart;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.util.List;

public class ColorUtils {
	/**
	 * 100 colors with hue 120 - 1.2*i degrees for index i: green at 0, reaching 1.2 degrees at 99,
	 * with saturation 0.83. getHSBColor takes hue as a fraction, hence the /360.
	 */
	static List<Color> COLOR_WHEEL;
	
	static {
		List<Color> list = Lists.newArrayList();
		
		float h = 120;
		float s = (float) .83; 
		float b = 1;

		for (int i=0; i<100; i++) {
			list.add(Color.getHSBColor((h-(h*i/100))/360, s, b));
		}
		COLOR_WHEEL = ImmutableList.copyOf(list);
	}
	
	/**
	 * Get a color from green to red, as specified by the parameter.
	 * 
	 * @param d The heat parameter. Though specified as an integer, it takes value from 0 to 
	 * 100, inclusive.
	 * @return A color representing the heat degree: 0 from green, through yellow to red, 100.
	 */
	public static Color getHeatColor(int d) {
		// Only the upper bound is clamped. d=0 gives hue 120 degrees (green), d=50 gives 60
		// (yellow), d=100 gives 0 (red).
		if (d>100) d=100;
		
		return Color.getHSBColor((120 - d*1.2f) / 360, 1, 1);
	}

	/**
	 * Get the color from green to red, as specified by the parameter.
	 * 
	 * @param d The heat parameter. Though specified as an integer, it takes value from 0 to 
	 * 100, inclusive.
	 * @return A CSS color string representing the heat degree: 0 from green, through yellow to 
	 * red, 100.
	 */
	public static String getCssHeatColor(int d) {
		Color heatColor = getHeatColor(d);
		return toCssColor(heatColor);
	}
	

	public static String toCssColor(Color color) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
	
		// Two lowercase hex digits per channel, e.g. (0, 119, 204) -> "#0077cc".
		return String.format("#%02x%02x%02x", r, g, b);
	}
	
	/**
	 * Same order as LIGHT_COLORS, so index i gives the strong and light shade of one hue.
	 */
	public static final Color[] DEFAULT_COLORS = { 
			// Blue
			new Color(26, 135, 213),
			
			// Orange
			new Color(246, 122, 54),
			
			// Green
			new Color(0, 140, 80),
			
			// Purple
			new Color(104, 45, 140),
			
			// Purplish Red
			new Color(164, 22, 35),
			
			// Red
			new Color(241, 35, 51),
			
			// Dark Yellow
			new Color(202, 193, 65),

			// Violet
			new Color(183, 53, 144),

			// Azure
			new Color(71, 107, 214),

			// Brownish
			new Color(191, 153, 48)
	}; 	
	
	public static final Color[] LIGHT_COLORS = {
			// Blue
			new Color(184, 211, 234),
									
			// Orange
			new Color(244, 208, 179),
			
			// Green
			new Color(216, 228, 176),
			
			// Purple
			new Color(214, 178, 210),
			
			// Purplish Red
			new Color(222, 184, 171),
			
			// Red
			new Color(244, 174, 174),
			
			// Dark Yellow
			new Color(220, 214, 167),

			// Violet
			new Color(236, 192, 216),

			// Azure
			new Color(199, 202, 210),

			// Brownish
			new Color(200, 196, 186)
			
	};
	
}
