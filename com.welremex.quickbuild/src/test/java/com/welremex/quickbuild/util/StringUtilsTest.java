/*
 * Round-trips a password through encrypt and decrypt, with an explicit key and with the
 * one-argument forms. Also checks that a wrong key does not yield the password, and how quoted
 * options are split.
 */
package com.welremex.quickbuild.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Passwords in the property files and cookies are stored encrypted; tool options are split into arguments.
 */
public class StringUtilsTest {

	@Test
	public void encryptedPasswordsDecryptOnlyWithTheirKey() {
		String secret = StringUtils.encrypt("s3cret pass", "node key");
		assertNotEquals("s3cret pass", secret);
		assertEquals("s3cret pass", StringUtils.decrypt(secret, "node key"));
		assertEquals("s3cret pass", StringUtils.decrypt(StringUtils.encrypt("s3cret pass")));
	}

	@Test
	public void aWrongKeyDoesNotGiveThePassword() {
		String secret = StringUtils.encrypt("s3cret pass", "node key");
		try {
			// With a wrong key, either a RuntimeException or any text other than the password
			// passes.
			assertNotEquals("s3cret pass", StringUtils.decrypt(secret, "other key"));
		} catch (RuntimeException e) {
			// refused
		}
	}

	@Test
	public void quotedOptionsStayOneArgument() {
		// Double and single quotes both group and are dropped, and the double space yields no
		// empty token.
		assertArrayEquals(new String[] {"-tag", "my view", "-stgloc", "-auto"},
				StringUtils.parseQuoteTokens("-tag \"my view\"  -stgloc '-auto'"));
	}

}
