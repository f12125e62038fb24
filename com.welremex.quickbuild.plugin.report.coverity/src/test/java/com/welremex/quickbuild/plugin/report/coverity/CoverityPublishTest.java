/*
 * Publishes one valid and one unparsable Coverity JSON file through the Coverity category, then
 * counts values in the stored issueinfo and unprocessed reports to check that occurrences sharing
 * a merge key are stored once.
 */
package com.welremex.quickbuild.plugin.report.coverity;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class CoverityPublishTest {

	@Test
	public void publishStoresIssuesOncePerMergeKey() throws Exception {
		ReportCategory category = new CoverityPlugin().getReportCategory();
		// Merge key k1 has two occurrences, numbered 1 and 2, and k2 has one. The second k1 entry
		// has no file or checker properties, because it is skipped anyway.
		File db = ReportTests.publish(category, "*.json", "coverity.json",
				"{\"header\":{\"version\":1},\"issues\":["
						+ "{\"mergeKey\":\"k1\",\"occurrenceCountForMK\":2,\"occurrenceNumberInMK\":1,\"checkerName\":\"NULL_RETURNS\",\"strippedMainEventFilePathname\":\"src/a.c\",\"mainEventLineNumber\":12,"
						+ "\"functionDisplayName\":\"run\",\"checkerProperties\":{\"category\":\"Null pointer dereferences\",\"impact\":\"High\"},\"stateOnServer\":{\"cid\":101,\"presentInReferenceSnapshot\":true}},"
						+ "{\"mergeKey\":\"k1\",\"occurrenceCountForMK\":2,\"occurrenceNumberInMK\":2,\"checkerName\":\"NULL_RETURNS\",\"mainEventLineNumber\":20},"
						+ "{\"mergeKey\":\"k2\",\"occurrenceCountForMK\":1,\"occurrenceNumberInMK\":1,\"checkerName\":\"RESOURCE_LEAK\",\"mainEventFilePathname\":\"/w/src/b.c\",\"mainEventLineNumber\":3,"
						+ "\"checkerProperties\":{\"category\":\"Resource leaks\",\"impact\":\"Medium\"}}]}",
				"broken.json", "{not json");
		// Two rows, not three: the second k1 occurrence is dropped, which leaves one High and one
		// Medium issue.
		assertEquals("{High=1, Medium=1}", ReportTests.count(category, db, "issueinfo", "impact"));
		// The stored k1 row keeps the group count 2 from occurrenceCountForMK, and k2 keeps 1.
		assertEquals("{1=1, 2=1}", ReportTests.count(category, db, "issueinfo", "occurrences"));
		// The file that fails JSON parsing is recorded by name in the unprocessed report, and the
		// publish continues.
		assertEquals("{broken.json=1}", ReportTests.count(category, db, "unprocessed", "FILE_NAME"));
	}
}
