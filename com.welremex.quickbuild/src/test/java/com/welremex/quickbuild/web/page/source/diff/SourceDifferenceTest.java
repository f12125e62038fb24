package com.welremex.quickbuild.web.page.source.diff;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A modification replacing more lines than it inserts gives rows whose status the view reads.
 */
public class SourceDifferenceTest {

	@Test
	public void threeLinesReplacedByOneGiveModifiedRows() {
		SourceDifference difference = new SourceDifference(new String[]{"a", "b", "c", "d", "e"}, 
				new String[]{"a", "x", "e"});
		difference.generateLineInfos();
		assertEquals(5, difference.reviseds.size());
		for (int i=1; i<4; i++) {
			assertEquals("MDELETE", difference.originals.get(i).getStatus());
			assertEquals("MINSERT", difference.reviseds.get(i).getStatus());
		}
	}

}
