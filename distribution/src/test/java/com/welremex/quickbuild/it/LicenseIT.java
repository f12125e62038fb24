/*
 * Integration tests of licence enforcement. One starts the server plainly and expects a build
 * request to be refused with a console message. The other fills the shared server up to 16
 * configurations, shows a build still runs, then adds a 17th and expects builds to be refused.
 * runBuild returning null marks a refused build.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The licence check: a plain start refuses builds; under the community licence the 17th configuration is refused. */
public class LicenseIT {

	@Test
	public void plainStartRefusesBuilds() throws Exception {
		TestServer server = TestServer.plain();
		// Creating the configuration still works; only the build request comes back null.
		assertNull(server.runBuild(server.createConfiguration("refused", TestServer.commandStep("echo never"))));
		assertTrue(server.console().contains("License not available or is invalid."));
	}
	
	@Test
	public void communityLicenceRefusesTheSeventeenthConfiguration() throws Exception {
		TestServer server = TestServer.get();
		List<Long> created = new ArrayList<Long>();
		try {
			created.add(server.createConfiguration("limit", TestServer.commandStep("echo within-limit")));
			// Adding one to the piece count minus one also counts the root, which is not a child
			// of itself. For example, a response with 4 configuration elements splits into 5
			// pieces, giving 1 + 5 - 1 = 5.
			int count = 1 + server.rest("GET", "/configurations?parent_id=1&recursive=true", null)
					.split("<com.welremex.quickbuild.model.Configuration>").length - 1;
			// Adds fillers until the count reaches 16, the limit, and none when it is already
			// there.
			for (; count < 16; count++)
				created.add(server.createConfiguration("filler" + count, TestServer.commandStep("echo filler")));
			// At exactly 16 configurations the first one's build must still succeed.
			assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + server.runBuild(created.get(0)) + "/status", null).trim());
			
			// The 17th is created without error; the refusal shows up only at the next build
			// request.
			created.add(server.createConfiguration("seventeenth", TestServer.commandStep("echo over-limit")));
			assertNull(server.runBuild(created.get(0)));
			assertTrue(server.console().contains("Number of configurations exceeds community license limit."));
		} finally {
			// Deletes every configuration this test added, the 17th included, so the shared server
			// is back under the limit.
			for (Long each: created)
				server.rest("DELETE", "/configurations/" + each, null);
		}
	}
	
}
