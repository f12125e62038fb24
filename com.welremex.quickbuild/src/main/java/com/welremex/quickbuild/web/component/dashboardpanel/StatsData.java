/*
 * Holds one chart entry made of a title, a color string and a value, with equality over all three
 * fields. The color is stored raw and normalized on read, either as a CSS color for HTML or as an
 * AWT Color for JFreeChart.
 */
package com.welremex.quickbuild.web.component.dashboardpanel;

import com.google.common.base.Objects;
import com.welremex.quickbuild.util.StringUtils;

import java.awt.Color;
import java.io.Serializable;
import java.text.NumberFormat;

@SuppressWarnings("serial")
public class StatsData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;
	
	private String color;
	
	private String title;
	
	public StatsData() {
		
	}
	
	public StatsData(String title, String color, double data) {
		this.title = title;
		this.color = color;
		value = data;
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object data) {
		this.value = data;
	}
	
	public String getColor() {
		if (StringUtils.isEmpty(color))
			return null;
		if (color.startsWith("var(") || color.startsWith("#"))
			return color;
		// Example: "ff0000" becomes "#ff0000"; strings starting with "#" or "var(" pass through
		// unchanged, and an empty color gives null.
		return "#" + color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Formats with the default locale, so 1234.5 reads "1,234.5" in an English locale; a
	 * non-Number value makes format throw.
	 */
	public String formatData() {
		NumberFormat format = NumberFormat.getInstance();
		return format.format(value);
	}
	
	public Color getAWTColor() {
		// A CSS variable cannot be resolved here, so it yields null like an empty color.
		if (StringUtils.isEmpty(color) || color.startsWith("var("))
			return null;
		
		String nm = color;
		if (nm.startsWith("#")) {
			nm = nm.substring(1);
		}        
		// Example: "#00ff00" becomes "0x00ff00", which Color.decode reads as hexadecimal; a
		// non-hex string makes decode throw NumberFormatException.
		nm = "0x" + nm;
		
		return Color.decode(nm);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(title, color, value);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		
		if (obj == null || !(obj instanceof StatsData))
			return false;
		
		StatsData rhs = (StatsData) obj;
		
		return Objects.equal(this.title, rhs.title) &&
				Objects.equal(this.color, rhs.color) &&
				Objects.equal(this.value, rhs.value);
	}
}
