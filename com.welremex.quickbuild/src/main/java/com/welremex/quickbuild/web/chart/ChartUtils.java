/*
 * Shared chart styling and date helpers: fonts, number and date formats, marker shapes, strokes,
 * palette colors, pie defaults and week-start dates. Each getter builds a new object per call, so
 * callers may change what they get without affecting other callers.
 */
package com.welremex.quickbuild.web.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.TextTitle;

import com.welremex.quickbuild.util.TimeUtils;

public class ChartUtils {
	private static final String LONG_DATE_FORMAT = "MMMMM dd, yyyy";
	private static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";

	public static final Color DEFAULT_BLUE = new Color(0, 119, 204);
	public static final Color DEFAULT_YELLOW = new Color(255, 153, 0);

	public static final int DEFAULT_WIDTH = 750;
	public static final int DEFAULT_HEIGHT = 135;

	/**
	 * Data type names accepted by getNumberFormat; only INTEGER, FLOAT and PERCENT change the
	 * format.
	 */
	public static final String INTEGER = "INTEGER";
	public static final String FLOAT = "FLOAT";
	public static final String PERCENT = "PERCENT";
	public static final String DATE = "DATE";
	public static final String TEXT = "TEXT";
	public static final String TIMESTAMP = "TIMESTAMP";

	public static final Color[] DEFAULT_COLORS = {
			// Blue
			new Color(26, 135, 213),
			// Yellow
			new Color(255, 153, 0),
			// Green
			new Color(82, 180, 50),
			// Yellow
			new Color(237, 237, 1),

			new Color(115, 136, 10)

	};


	/**
	 * Sizes under 10 always get bold Arial, whatever bold says; larger sizes use Verdana, bold or
	 * plain.
	 */
	public static Font getFont(int size, boolean bold) {
		if (size < 10) {
			return new Font("Arial", Font.BOLD, size);
		} else {
			return new Font("Verdana", bold ? Font.BOLD : Font.PLAIN, size);
		}
	}

	/**
	 * Returns a new formatter per call, since SimpleDateFormat is not thread-safe.
	 */
	public static SimpleDateFormat getLongDateFormat() {
		return new SimpleDateFormat(LONG_DATE_FORMAT);
	}

	public static SimpleDateFormat getShortDateFormat() {
		return new SimpleDateFormat(SHORT_DATE_FORMAT);
	}

	/**
	 * dataType must be non-null. Any other name, including DATE, TEXT and TIMESTAMP, keeps the
	 * locale's default number format. PERCENT multiplies by 100 with two decimals, so 0.1234
	 * prints as 12.34% in an English locale, and FLOAT prints 2.5 as 2.500.
	 */
	public static NumberFormat getNumberFormat(String dataType) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		if (dataType.equals(INTEGER)) {
			numberFormat = NumberFormat.getIntegerInstance();
		} else if (dataType.equals(FLOAT)) {
			numberFormat.setMinimumFractionDigits(3);
			numberFormat.setMaximumFractionDigits(3);
		} else if (dataType.equals(PERCENT)) {
			numberFormat = NumberFormat.getPercentInstance();
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setMaximumFractionDigits(2);
		}
		return numberFormat;
	}

	public static void setTitle(JFreeChart chart, String title) {
		TextTitle texttitle = new TextTitle(title, getFont(14, true));
		chart.setTitle(texttitle);
	}

	public static void addSubTitle(JFreeChart chart, String subTitle) {
		TextTitle title = new TextTitle(subTitle, getFont(12, true));
		chart.addSubtitle(title);
	}

	/**
	 * A circle 8.8 units across, centred on the data point.
	 */
	public static Shape getPrimaryShape() {
		return new Ellipse2D.Float(-4.4f, -4.4f, (float) 8.8, (float) 8.8);
	}

	public static Shape getSecondaryShape() {
		return new Ellipse2D.Float(-3.0f, -3.0f, 6.0f, 6.0f);
	}

	/**
	 * Cap 2 is BasicStroke.CAP_SQUARE and join 1 is JOIN_ROUND.
	 */
	public static Stroke getPrimaryStroke() {
		return new BasicStroke(3.2f, 2, 1);
	}

	public static Stroke getSecondaryStroke() {
		return new BasicStroke(1.5f);
	}

	public static Date getMondayOfTheDay(Date theDay) {
		// Change the day to the Monday of the week
		Date monday = null;
		Calendar calendarDay = Calendar.getInstance();
		calendarDay.setTime(theDay);

		int day = calendarDay.get(Calendar.DAY_OF_WEEK);

		int distance = 0;

		if (day == Calendar.MONDAY) {
			monday = calendarDay.getTime();
		} else {
			// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so day - MONDAY counts the days
			// since Monday. Sunday gives -1 and is mapped to 6, and Wednesday (4) steps back 2
			// days.
			distance = day - Calendar.MONDAY;
			if (distance == -1)
				distance = 6;
			monday = calendarDay.getTime();
			// Subtracts whole 24-hour days, so the result keeps the input's time
			// of day.
			monday.setTime(monday.getTime() - distance * TimeUtils.DAY);
		}

		return monday;
	}

	/**
	 * Same as getMondayOfTheDay applied to the current moment, keeping the current time of day.
	 */
	public static Date getCurrentMonday() {
		Date monday = null;
		Calendar rightNow = Calendar.getInstance();
		int day = rightNow.get(Calendar.DAY_OF_WEEK);

		int distance = 0;

		if (day == Calendar.MONDAY) {
			monday = rightNow.getTime();
		} else {
			distance = day - Calendar.MONDAY;
			if (distance == -1)
				distance = 6;
			monday = rightNow.getTime();
			monday.setTime(monday.getTime() - distance * TimeUtils.DAY);
		}

		return monday;
	}

	/**
	 * Draws a circular pie with no labels and no outline. The shadow is made invisible with zero
	 * offset and white paint, and the first slice starts at 120 degrees.
	 */
	public static void initDefaultPieChart(PiePlot plot) {

		plot.setNoDataMessage("No Data Available");
		plot.setBackgroundAlpha(0.5f);
		plot.setForegroundAlpha(0.8f);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setOutlineVisible(false);
		plot.setCircular(true, false);
		plot.setLabelGenerator(null);
		plot.setShadowPaint(Color.WHITE);
		plot.setShadowXOffset(0.0);
		plot.setShadowYOffset(0.0);
		plot.setStartAngle(120);
	}

}
