package com.welremex.quickbuild.license;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of all licences. A licence reaches the server as a signed key (see {@link #fromKey(String)}).
 */
public abstract class License implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid = UUID.randomUUID().toString();
	
	public String getUuid() {
		return uuid;
	}

	/**
	 * Gets the licence a key stands for.
	 * 
	 * A key holds a licence together with a signature over it, and is accepted only when the
	 * signature verifies against the vendor's public key. This project holds no such public key,
	 * so no key can be verified and none is accepted.
	 * 
	 * @param key
	 * 			the licence key
	 * @return
	 * 			the licence of a key that verifies; null here for every key, as none can be 
	 * 			verified
	 */
	public static License fromKey(String key) {
		return null;
	}
	
}
