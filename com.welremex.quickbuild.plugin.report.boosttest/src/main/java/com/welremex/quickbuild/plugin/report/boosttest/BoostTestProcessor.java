package com.welremex.quickbuild.plugin.report.boosttest;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.xunit.generator.AbstractTestProcessor;
import com.welremex.quickbuild.plugin.report.xunit.generator.TestStatus;

import java.util.List;

import org.dom4j.Element;

/**
 * Reads the test cases of a Boost.Test XML log (root TestLog) or XML report (root TestResult).
 * A log test case holds its failed assertions as Error, FatalError and Exception children, its
 * passed checks and messages as Info, Message and Warning children and its time in TestingTime
 * (microseconds); a report test case carries a result attribute (passed, failed, aborted,
 * skipped). Suites nest, so the suite name is the path of the enclosing TestSuite names.
 */
public class BoostTestProcessor extends AbstractTestProcessor {

	private static final long serialVersionUID = 1L;

	private static final String[] ERROR_ELEMENTS = {"Error", "FatalError", "Exception"};

	private static final String[] MESSAGE_ELEMENTS = {"Message", "Info", "Warning"};

	public BoostTestProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected String getXPathOfTestCase() {
		return "//TestCase";
	}

	@Override
	protected String getSuiteName(Element node) {
		List<String> names = Lists.newArrayList();
		for (Element parent = node.getParent(); parent != null; parent = parent.getParent()) {
			if ("TestSuite".equals(parent.getName()))
				names.add(0, parent.attributeValue("name", ""));
		}
		return names.isEmpty() ? "default" : Joiner.on("/").join(names);
	}

	@Override
	protected String getTestName(Element node) {
		return node.attributeValue("name");
	}

	@Override
	protected TestStatus getStatus(Element node) {
		String result = node.attributeValue("result");
		if ("yes".equalsIgnoreCase(node.attributeValue("skipped")) || "skipped".equalsIgnoreCase(result))
			return TestStatus.SKIP;
		if ("failed".equalsIgnoreCase(result) || "aborted".equalsIgnoreCase(result))
			return TestStatus.FAIL;
		for (String each : ERROR_ELEMENTS) {
			if (node.element(each) != null)
				return TestStatus.FAIL;
		}
		return TestStatus.PASS;
	}

	/**
	 * In milliseconds; Boost writes TestingTime in microseconds.
	 */
	@Override
	protected long getDuration(Element node) {
		String time = node.elementTextTrim("TestingTime");
		if (time == null || time.length() == 0)
			return 0;
		try {
			return Long.parseLong(time) / 1000;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected List<String> getErrorTypes(Element node) {
		List<String> types = Lists.newArrayList();
		for (Object child : node.elements()) {
			String name = ((Element) child).getName();
			for (String each : ERROR_ELEMENTS) {
				if (each.equals(name))
					types.add(name);
			}
		}
		return types;
	}

	@Override
	protected List<String> getErrorMessages(Element node) {
		return getTexts(node, ERROR_ELEMENTS);
	}

	@Override
	protected List<String> getMessages(Element node) {
		return getTexts(node, MESSAGE_ELEMENTS);
	}

	/**
	 * The text of each child with one of the names, followed by its source location when given,
	 * e.g. "check a == b has failed [test.cpp:12]".
	 */
	private List<String> getTexts(Element node, String[] names) {
		List<String> texts = Lists.newArrayList();
		for (Object child : node.elements()) {
			Element element = (Element) child;
			for (String name : names) {
				if (name.equals(element.getName())) {
					String text = element.getTextTrim();
					String file = element.attributeValue("file");
					if (file != null)
						text = text + " [" + file + ":" + element.attributeValue("line", "?") + "]";
					texts.add(text);
				}
			}
		}
		return texts;
	}
}
