/*
 * Computes a keyed hash of a string and returns it as lowercase hex. The SHA-1 variant delegates
 * to the general method with a fixed algorithm name.
 */
package com.welremex.quickbuild.util;

import com.google.common.base.Strings;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSignature {
	
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1"; 

    private static String toHexString(byte[] bytes) {
        try (Formatter formatter = new Formatter()) {
            // Each byte becomes two hex digits, with negative bytes taken as unsigned. So -1 gives
            // "ff", and a 20-byte SHA-1 result gives 40 characters.
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }
            return formatter.toString();
        }
    }

    public static String calculateRFC2104HMAC(String data, String key) {
    	return calculateHMAC(data, key, HMAC_SHA1_ALGORITHM);
    }
    
    public static String calculateHMAC(String data, String key, String algorithm) {
    	// A null or empty key yields null rather than a signature.
    	if (Strings.isNullOrEmpty(key))
    		return null;
    	
		// Both the key and the data are turned into bytes with the platform default charset.
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), algorithm);
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(signingKey);
			
	    	return toHexString(mac.doFinal(data.getBytes()));
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException(e);
		}
    }
}
