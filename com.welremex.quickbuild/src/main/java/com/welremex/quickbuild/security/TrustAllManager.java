/*
 * X509 trust manager whose client and server checks only write a trace log line and never throw,
 * so any certificate chain passes them.
 */
package com.welremex.quickbuild.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustAllManager implements X509TrustManager {

	private static final Logger logger = LoggerFactory.getLogger(TrustAllManager.class);
	
	public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
		logger.trace("Checking client certificates...");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    	logger.trace("Checking server certificates...");
    }

    /**
     * Returns null rather than an array of issuers, so any caller reading the accepted issuers
     * gets null.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
