/*
 * Checks that 190000 milliseconds, 190 seconds, formats with HH:mm:ss as "00:03:10".
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationTypeTest {

	@Test
	public void chartAxisLabelsDurationsAsClockTimes() {
		// the duration charts' tick labels
		assertEquals("00:03:10", DataTypes.DURATION.asString(190000d, "HH:mm:ss"));
	}
}
