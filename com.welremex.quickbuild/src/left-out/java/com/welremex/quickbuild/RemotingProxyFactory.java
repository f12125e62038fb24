/*
 * Builds Hessian client proxies that join a base URL with a context path, send a Basic
 * authorization header built from a stored token, and use RemotingSerializerFactory for
 * serialization.
 */
package com.welremex.quickbuild;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.SerializerFactory;

import java.net.MalformedURLException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class RemotingProxyFactory extends HessianProxyFactory {

	private String token;
	
	public RemotingProxyFactory(String token) {
		this.token = token;
		
		setOverloadEnabled(true);
		setConnectTimeout(120000L);
		// 1 * 60 * 60 * 1000 ms is one hour for reads; connecting is capped at 120000 ms, two
		// minutes.
		setReadTimeout(1 * 60 * 60 * 1000L);
	}
	
	public RemotingProxyFactory(String userName, String password) {
		this(userName + ":" + password);
	}
	
	public RemotingProxyFactory() {
		// A null token makes getBasicAuth return null.
		this(null);
	}
	
	public Object create(Class<?> api, String url, String contextPath, ClassLoader loader) {
		try {
			return create(api, StringUtils.stripEnd(url, "/\\") + contextPath, loader);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object create(Class<?> api, String url, String contextPath) {
		try {
			return create(api, StringUtils.stripEnd(url, "/\\") + contextPath);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object create(String url, String contextPath) {
		try {
			return create(StringUtils.stripEnd(url, "/\\") + contextPath);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String getBasicAuth() {
		if (token != null) {
			// The token is encoded with the platform default charset.
			byte[] encoded = Base64.encodeBase64(token.getBytes());
			return "Basic " + new String(encoded);
		} else
			return null;
	}

	@Override
	public SerializerFactory getSerializerFactory() {
		// A new serializer factory is returned on every call.
		return new RemotingSerializerFactory();
	}
	
}
