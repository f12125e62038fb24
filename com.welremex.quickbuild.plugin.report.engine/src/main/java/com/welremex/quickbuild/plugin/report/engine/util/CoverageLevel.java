/*
 * Maps a coverage ratio to a named level with a display color. A static list holds four default
 * levels in descending threshold order. fromNumber walks that list and returns the first level
 * whose threshold the number reaches, so the order of the adds decides the result. The getters
 * carry editor annotations that limit the threshold to 0..1 and require a color.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.base.Objects;
import com.welremex.quickbuild.annotation.Color;
import com.welremex.quickbuild.annotation.Editable;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

public class CoverageLevel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String levelName;
	
	private double threshold;
	
	private String color;
	
	/**
	 * Shared by all instances and marked to be left out of XStream output.
	 */
	@XStreamOmitField
	private static List<CoverageLevel> levels = new ArrayList<CoverageLevel>();
	
	static {
		// The order must stay descending: 0.75 skips HIGH (0.9) and stops at MEDIUM (0.7).
		levels.add(new CoverageLevel("HIGH", 0.9, "#008C00"));
		levels.add(new CoverageLevel("MEDIUM", 0.7, "#999966"));
		levels.add(new CoverageLevel("NORMAL", 0.5, "#FF7400"));
		levels.add(new CoverageLevel("LOW", 0, "#FF1A00"));
	}
	
	public CoverageLevel() {
		
	}
	
	public CoverageLevel(String name, double threshold, String color) {
		this.levelName = name;
		this.threshold = threshold;
		this.color = color;
	}
	
	@Editable(name="Coverage Threshold", description="Specify the threshold of the coverage.")
	@Range(min=0, max=1)
	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	@Editable(name = "Display Color", description="Input the color in CSS format, for example: #FF0000")
	@Color
	@NotEmpty
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}		
	
	public static CoverageLevel fromNumber(Number number) {
		// Null, or a value below every threshold such as a negative one, falls to the last level,
		// LOW.
		if(number == null) return levels.get(levels.size()-1);
		
		for(CoverageLevel level: levels) {
			if(number.doubleValue()>=level.getThreshold()) return level;
		}
		
		return levels.get(levels.size()-1);
	}
	
	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("Name", levelName).add("Threshold", threshold).add("Color", color).toString();
	}

}
