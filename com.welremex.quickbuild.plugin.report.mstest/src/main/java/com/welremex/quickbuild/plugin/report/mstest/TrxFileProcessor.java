/*
 * Turns one MSTest TRX result element into a report row. It looks up the element's UnitTest by
 * testId for the method and class names. It then writes duration, output, a PASS/FAIL/SKIP status,
 * the test list name and per-run counters into the context's destination row.
 */
package com.welremex.quickbuild.plugin.report.mstest;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TrxFileProcessor extends XPathProcessor {
	private static final long serialVersionUID = 1L;

	public TrxFileProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processCurrentElement() {
		GeneratorContext context = getContext(); 
		Element element = context.getCurrentElement();
		if (element == null) 
			return;

		Document doc = element.getDocument();
		DataRow currentRow = context.getDestRow();
		
		// find the unitTest first
		String testId = element.attributeValue("testId");
		// A result whose testId has no UnitTest definition aborts processing with an unchecked
		// exception.
		Element node = (Element) doc.selectSingleNode("//UnitTest[@id='" + testId + "']");
		if (node == null)
			throw ExceptionUtils.wrapAsUnchecked(new DocumentException("Unable to find the specified UnitTest node with id: " + testId));
		
		currentRow.setValue("testName", node.valueOf("./TestMethod/@name"));

		String className = node.valueOf("./TestMethod/@className");
		String nsName = "";
		// Only a value containing a comma is split further, using the part before the first comma;
		// otherwise the whole value is kept and nsName stays empty.
		String[] tokens = StringUtils.split(className, ',');
		
		if (tokens.length > 1) {
			className = tokens[0];
			
			tokens = ReportUtils.splitClassName(className);
			className = tokens[0];
			if (tokens.length > 1)
				nsName = tokens[1];
		}
		
		currentRow.setValue("nsName", className);
		currentRow.setValue("className", nsName);
		
		String str = element.attributeValue("duration");
		long duration = parseDuration(str);
		currentRow.setValue("duration", duration);
		// Only the XPath string value is kept, wrapped in a one-element list.
		currentRow.setValue("errorMessage", Lists.newArrayList(element.valueOf("./Output//Message")));
		currentRow.setValue("stacktrace", Lists.newArrayList(element.valueOf("./Output//StackTrace")));
		
		String outcome = element.attributeValue("outcome");
		String status = outcomeToStatus(outcome);
		currentRow.setValue("status", status);
		
		String testListId = element.attributeValue("testListId");
		node = (Element) doc.selectSingleNode("//TestList[@id='" + testListId + "']");
		
		// If no TestList matches, the row gets no testList value.
		if (node != null)
			currentRow.setValue("testList", node.attributeValue("name"));
		
		// Each result counts as one run, and exactly one of the passed, failed or skipped counters
		// is set, chosen by status.
		currentRow.setValue("totalRuns", 1);
		if ("PASS".equals(status)) {
			currentRow.setValue("passedRuns", 1);
		} else if ("FAIL".equals(status)) {
			currentRow.setValue("failedRuns", 1);
		} else {
			currentRow.setValue("skippedRuns", 1);
		}
	}

	private static long parseDuration(String str) {
		if (StringUtils.isEmpty(str))
			return 0;
		
		int posDot = str.lastIndexOf('.');
		int posCol = str.indexOf(':');
		
		// a dot after the first colon starts the fractional seconds
		long mils = 0;
		// In "1.01:00:01" the dot at index 1 precedes the colon at index 4, so it is the day
		// separator. In "00:00:00.5971063" the fraction ".5971063" is rounded to 597 ms, and
		// "00:00:00" adds 0.
		if (posDot > posCol) {
			Double d = (Double) DataTypes.DOUBLE.fromString(str.substring(posDot), null, Locale.US);
			mils = Math.round(d * 1000);
			str = str.substring(0, posDot);
		}
		
		long duration = durationFormatter.withLocale(Locale.US).parsePeriod(str).toStandardDuration().getMillis();
		return duration + mils;
	}

	private String outcomeToStatus(String outcome) {
		// A missing outcome, or any outcome other than Passed, Failed or Timeout (ignoring case),
		// maps to SKIP.
		if (StringUtils.isEmpty(outcome))
			return "SKIP";
		
		if (outcome.equalsIgnoreCase("PASSED")) {
			return "PASS";
		} else if (outcome.equalsIgnoreCase("FAILED") || outcome.equalsIgnoreCase("TIMEOUT")) {
			return "FAIL";
		} else {
			return "SKIP";
		}
	}

	/**
	 * Reads an optional day count ending in ".", then colon-separated hours, minutes and seconds;
	 * parseDuration strips the fraction first.
	 */
	static PeriodFormatter durationFormatter = new PeriodFormatterBuilder()
		.printZeroNever()
		.appendDays().appendSuffix(".")
		.printZeroAlways()
		.appendHours().minimumPrintedDigits(2).appendSeparator(":")
    	.printZeroAlways()
        .appendMinutes().minimumPrintedDigits(2).appendSeparator(":")
        .printZeroAlways()
        .appendSeconds().minimumPrintedDigits(2)
        .toFormatter();
	
	/**
	 * Prints the two sample durations after parsing.
	 */
	public static void main(String[] args) {
		String str = "1.01:00:01";
		System.out.println(DataTypes.DURATION.asString(parseDuration(str)));

		str = "00:00:00.5971063";
		System.out.println(DataTypes.DURATION.asString(parseDuration(str), "WORD"));
	}
}
