package com.welremex.quickbuild.plugin.report.tap.generator;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.PassthroughReader;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads Test Anything Protocol output (one file per test set, e.g. the output of a Perl test
 * script) into the generator's destination report: "tests" gets one row per test line
 * ("ok 3 - name # SKIP reason"), "testsets" one row per file with its plan and counts. A test
 * is PASS, FAIL, SKIP (directive SKIP) or TODO (directive TODO); the indented YAML block and the
 * "#" comment lines after a test line are kept as its diagnostics. A file holding neither a plan
 * nor a test line is not TAP and is listed as unprocessed.
 */
public class TapProcessor extends AbstractProcessor {

	private static final long serialVersionUID = 1L;

	private static final Pattern TEST_LINE = Pattern.compile(
			"^(not )?ok\\b\\s*(\\d+)?\\s*(?:-\\s*)?([^#]*?)\\s*(?:#\\s*(SKIP|TODO)\\S*\\s*(.*))?$",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern PLAN_LINE = Pattern.compile("^1\\.\\.(\\d+)\\s*(?:#\\s*(.*))?$");

	private static final Pattern BAIL_OUT = Pattern.compile("^Bail out!\\s*(.*)$");

	public TapProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected AbstractRule createDefaultRule() {
		return new ExpressionRule(category);
	}

	@Override
	protected ResourceReader<?> createDefaultReader() {
		return new PassthroughReader<Object>();
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		File file = resource.getFile();
		if (file == null)
			return;

		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}

		String testSet = FilenameUtils.getBaseName(file.getName());
		TestSet set = parse(testSet, lines);
		if (set.planned < 0 && set.tests.isEmpty()) {
			processMalFormedReport(file, new IllegalArgumentException("No TAP plan or test line found in " + file.getName()));
			return;
		}

		DataReport report = getContext().getDestReport();
		String reportName = report.getReportName();
		if ("tests".equalsIgnoreCase(reportName)) {
			for (DataRow each : set.tests) {
				DataRow row = report.addRow();
				row.fromMap(each.toMap());
			}
		} else if ("testsets".equalsIgnoreCase(reportName)) {
			DataRow row = report.addRow();
			row.setValue("testSet", testSet);
			row.setValue("planned", Math.max(set.planned, 0));
			row.setValue("tests", set.tests.size());
			row.setValue("passes", set.count("PASS"));
			row.setValue("failures", set.count("FAIL"));
			row.setValue("skips", set.count("SKIP"));
			row.setValue("todos", set.count("TODO"));
			// Planned tests that never ran.
			row.setValue("missing", Math.max(set.planned - set.tests.size(), 0));
			row.setValue("bailOut", set.bailOut);
		} else {
			throw new ReportException("TAP report '" + reportName + "' is not known to the processor.");
		}
	}

	private TestSet parse(String testSet, List<String> lines) {
		TestSet set = new TestSet();
		DataReport scratch = getCategory().createReport("tests");
		DataRow current = null;
		List<String> diagnostics = Lists.newArrayList();
		int number = 0;
		for (String line : lines) {
			// Indented test lines belong to subtests, whose summary line follows them.
			Matcher m = TEST_LINE.matcher(line.isEmpty() || Character.isWhitespace(line.charAt(0)) ? "" : line.trim());
			if (m.matches()) {
				closeTest(current, diagnostics);
				number = m.group(2) != null ? Integer.parseInt(m.group(2)) : number + 1;
				current = scratch.addRow();
				current.setValue("testSet", testSet);
				current.setValue("testNumber", number);
				current.setValue("testName", m.group(3));
				String directive = m.group(4) == null ? null : m.group(4).toUpperCase();
				String status;
				if ("SKIP".equals(directive))
					status = "SKIP";
				else if ("TODO".equals(directive))
					status = "TODO";
				else
					status = m.group(1) == null ? "PASS" : "FAIL";
				current.setValue("status", status);
				current.setValue("directive", m.group(5));
				set.tests.add(current);
				continue;
			}
			m = PLAN_LINE.matcher(line.isEmpty() || Character.isWhitespace(line.charAt(0)) ? "" : line.trim());
			if (m.matches()) {
				set.planned = Integer.parseInt(m.group(1));
				continue;
			}
			m = BAIL_OUT.matcher(line.trim());
			if (m.matches()) {
				set.bailOut = m.group(1);
				continue;
			}
			// Indented YAML blocks and comment lines belong to the test line before them.
			if (current != null && (line.startsWith(" ") || line.startsWith("\t") || line.trim().startsWith("#")))
				diagnostics.add(line);
		}
		closeTest(current, diagnostics);
		return set;
	}

	private static void closeTest(DataRow test, List<String> diagnostics) {
		if (test != null && !diagnostics.isEmpty())
			test.setValue("diagnostics", Joiner.on("\n").join(diagnostics));
		diagnostics.clear();
	}

	private static class TestSet {
		int planned = -1;
		String bailOut;
		List<DataRow> tests = Lists.newArrayList();

		int count(String status) {
			int count = 0;
			for (DataRow each : tests) {
				if (status.equals(each.getValueAsString("status")))
					count++;
			}
			return count;
		}
	}

	@Override
	public String getType() {
		return "TAP";
	}
}
