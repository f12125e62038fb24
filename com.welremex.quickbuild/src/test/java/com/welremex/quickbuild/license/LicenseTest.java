package com.welremex.quickbuild.license;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The project holds no key that verifies: the built-in community key is refused, and so is anything else.
 */
public class LicenseTest {

	@Test
	public void noKeyIsAccepted() {
		assertNull(License.fromKey(CommunityLicense.LICENSE_KEY));
		assertNull(License.fromKey("garbage"));
	}

}
