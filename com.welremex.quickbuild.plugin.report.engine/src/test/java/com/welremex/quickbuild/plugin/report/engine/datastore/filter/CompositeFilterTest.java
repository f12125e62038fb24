/*
 * Checks that a criterion with a null value is dropped: criteria A, B and C give "(B = ? AND C >
 * ?)" and params {1, 2}, with no leading AND and no parameter for A.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Funcs.NumberFunc;

import java.util.Arrays;

import org.junit.Test;

public class CompositeFilterTest {

	@Test
	public void invalidCriterionAddsNoConnectiveAndNoParam() {
		CompositeFilter filter = new CompositeFilter(Arrays.asList(
				new SearchCriterion("A", NumberFunc.EQUAL, null),
				new SearchCriterion("B", NumberFunc.EQUAL, 1),
				new SearchCriterion("C", NumberFunc.GREATER_THAN, 2)));
		assertEquals("(B = ? AND C > ?)", filter.toSqlString());
		assertArrayEquals(new Object[] {1, 2}, filter.getParams());
	}
}
