/*
 * Report item that compares a row's value with the same key in the previous statistics and shows
 * an up or down triangle. getTrend reads the current number through the value expression and
 * classifies the difference with calcTrend. createTrendComponent hides UNKNOWN trends and colours
 * the rest. The colour comes from the shared trend colour, else from the up or down colour, with
 * grey for everything else.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.velocity.runtime.parser.node.MathUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * Special rendered item to display trend value.
 */
@SuppressWarnings("serial")
public class TrendItem extends RendererItem {
	
	/**
	 * Only UP and DOWN have visible glyphs. EQUAL renders an empty label, while UNKNOWN renders
	 * nothing.
	 */
	static String UP_TRIANGLE = "\u25B2";
	static String DOWN_TRIANGLE = "\u25BC";
	static String EMPTY_TRIANGLE = "";
	
	@Alias
	private String upColor;
	
	@Alias
	private String downColor;
	
	/**
	 * When defined, this color is used for every trend instead of
	 * the up and down colors.
	 */
	@Alias
	private String trendColor;
	
	public enum Trend {
		EQUAL(EMPTY_TRIANGLE), UP(UP_TRIANGLE), DOWN(DOWN_TRIANGLE), UNKNOWN(EMPTY_TRIANGLE);
		
		final String label;
		
		private Trend(String label) {
			this.label = label;
		}
		
		public String getLabel() {
			return label;
		}
	}

	public TrendItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "TREND";
	}

	@Override
	public Component createComponent(String id, IModel<ItemContext> model) {
		return createTrendComponent(id, model);
	}
	
	/**
	 * The CSS class is always "trend-item" plus any configured CSS. A null CSS gives "trend-item "
	 * with a trailing space.
	 */
	protected Component createTrendComponent(String id, IModel<ItemContext> model) {
		ItemContext context = model.getObject();
		
		Trend trend = getTrend(context);
		if (trend == Trend.UNKNOWN)
			return new WebMarkupContainer(id).setVisible(false);
		
		Label label = new Label(id, trend.getLabel());
		String color = getTrendColor(trend, context);
		if (!Strings.isNullOrEmpty(color))
			label.add(new AttributeAppender("style", Model.of("color:" + color), ";"));
		
		String css = getCss();
		if (css == null)
			css = "";
		label.add(new AttributeAppender("class", Model.of("trend-item " + css), " "));
		return label;
	}

	/**
	 * The sign of the difference decides the trend. For example, current 12 and previous 10 give r
	 * = 2, which is UP, while 10 and 12 give DOWN.
	 */
	protected static Trend calcTrend(Number current, Number previous) {
		double r = current.doubleValue() - previous.doubleValue();
		if (MathUtils.isZero(r)) {
			return Trend.EQUAL;
		} else if (r > 0) {
			return Trend.UP;
		} else {
			return Trend.DOWN;
		}
	}
	
	/**
	 * The current value must be a Number or null, because a cast failure throws. A null value, or
	 * absent or empty previous stats, gives UNKNOWN.
	 */
	public Trend getTrend(ItemContext context) {
		String valueExp = getValueExpression();
		DataRow currentRow = context.getDataRow();
		Number current = (Number) currentRow.getValue(valueExp);
		Map<String, Object> previousStats = context.getPrevStats();
		
		Trend trend;
		if (current == null || previousStats == null || previousStats.isEmpty()) {
			// No current or previous value is found, set to UNKNOWN
			trend = Trend.UNKNOWN;
		} else {
			// If the stats are non-empty but lack this key, the previous value counts as 0. So a
			// current value of 5 shows UP.
			Number previous = MapUtils.getNumber(previousStats, valueExp, 0);
			trend = calcTrend(current, previous);
		}
		
		return trend;
	}
	
	/**
	 * A non-empty trendColor overrides the per-direction colours. EQUAL and UNKNOWN fall through
	 * to fixed grey.
	 */
	protected String getTrendColor(Trend trend, ItemContext context) {
		String colorExp = getTrendColor();
		if (!Strings.isNullOrEmpty(colorExp)) {
			return getColor(colorExp, context);
		}
		
		switch(trend) {
		case UP:
			return getColor(getUpColor(), context);
		case DOWN:
			return getColor(getDownColor(), context);
		default:
			return "#666666";
		}
	}
	
	/**
	 * A missing expression yields black. A value starting with '#' is a literal colour, and
	 * anything else is evaluated and must return a String.
	 */
	protected String getColor(String colorExp, ItemContext context) {
		if (Strings.isNullOrEmpty(colorExp))
			return "#000000";

		if (colorExp.charAt(0) == '#')
			return colorExp;
		
		return (String) ReportHelper.evaluate(colorExp, buildExpressionContext(context));
	}

	public String getUpColor() {
		return upColor;
	}

	public void setUpColor(String upColor) {
		this.upColor = upColor;
	}

	public String getDownColor() {
		return downColor;
	}

	public void setDownColor(String downColor) {
		this.downColor = downColor;
	}

	public String getTrendColor() {
		return trendColor;
	}

	public void setTrendColor(String trendColor) {
		this.trendColor = trendColor;
	}

}
