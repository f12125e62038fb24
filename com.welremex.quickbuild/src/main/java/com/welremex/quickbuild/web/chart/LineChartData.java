/*
 * Holds one dataset together with the styling LineChart applies to it: color, stroke, marker
 * shape, range tick unit and tooltip generator. The two- and three-argument constructors set only
 * the dataset, color and tooltip generator, and the two-argument one defaults to
 * StandardXYToolTipGenerator. The stroke, shape and tick unit are set only through setters.
 */
package com.welremex.quickbuild.web.chart;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class LineChartData {

	private XYDataset dataset;

	private Color color;

	/**
	 * When null, LineChart falls back to a StandardXYToolTipGenerator.
	 */
	private XYToolTipGenerator tooltipGenerator;
	
	private NumberTickUnit numberTickUnit;
	
	private Stroke stroke;
	
	/**
	 * Drawn at each point of series 0, but only when LineChart decides to show markers.
	 */
	private Shape shape;

	public LineChartData() {
	}
	
	public LineChartData(XYDataset dataset, Color color) {
		this.dataset = dataset;
		this.color = color;
		this.tooltipGenerator = new StandardXYToolTipGenerator();
	}

	public LineChartData(XYDataset dataset, Color color, XYToolTipGenerator generator) {
		this.dataset = dataset;
		this.color = color;
		this.tooltipGenerator = generator;
	}

	public XYDataset getDataset() {
		return dataset;
	}

	public void setDataset(XYDataset dataset) {
		this.dataset = dataset;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public XYToolTipGenerator getTooltipGenerator() {
		return tooltipGenerator;
	}

	public void setTooltipGenerator(XYToolTipGenerator tooltipGenerator) {
		this.tooltipGenerator = tooltipGenerator;
	}

	public NumberTickUnit getNumberTickUnit() {
		return numberTickUnit;
	}

	public void setNumberTickUnit(NumberTickUnit numberTickUnit) {
		this.numberTickUnit = numberTickUnit;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

}
