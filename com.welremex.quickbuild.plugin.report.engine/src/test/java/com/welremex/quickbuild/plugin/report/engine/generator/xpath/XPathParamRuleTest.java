/*
 * Checks that a LIST param with item type LONG reads "@ids" from the current element and stores
 * Long items: "3,12" becomes [3L, 12L] under "ids" in the context params.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.xpath;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.Arrays;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class XPathParamRuleTest {

	@Test
	public void listParamItemsHaveTheItemType() throws Exception {
		XPathParamRule rule = new XPathParamRule(ReportCategory.NULL_CATEGORY);
		rule.fromXML(DocumentHelper.parseText("<param name=\"ids\" value=\"@ids\" dataType=\"LIST\" itemType=\"LONG\"/>").getRootElement());
		GeneratorContext context = GeneratorContext.getContext();
		try {
			context.setLocale(Locale.US);
			context.setCurrentElement(DocumentHelper.parseText("<report ids=\"3,12\"/>").getRootElement());
			rule.execute();
			assertEquals(Arrays.asList(3L, 12L), context.getParams().get("ids"));
		} finally {
			// Clears the shared context so the element and params do not reach later tests.
			GeneratorContext.setContext(null);
		}
	}
}
