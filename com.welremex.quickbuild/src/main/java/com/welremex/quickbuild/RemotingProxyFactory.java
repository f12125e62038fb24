/*
 * Builds Hessian client proxies that send an optional HTTP Basic token, allow overloaded remote
 * methods, use long timeouts and a RemotingSerializerFactory. Each create overload joins a root
 * URL and servlet path, then rethrows checked exceptions unchecked.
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
		// With overloading on, Hessian tells same-named remote methods apart by their argument
		// types.
		setOverloadEnabled(true);
		// Timeouts are in milliseconds: 120 s to connect and 300 s to read.
		setConnectTimeout(120 * 1000);
		setReadTimeout(300 * 1000);
	}
	
	public RemotingProxyFactory(String userName, String password) {
		// The token becomes "user:password" and is sent as HTTP Basic credentials.
		this(userName + ":" + password);
	}
	
	public RemotingProxyFactory() {
		this(null);
	}
	
	public Object create(Class<?> api, String rootUrl, String servletPath, ClassLoader loader) {
		try {
			return create(api, StringUtils.stripEnd(rootUrl, "/\\") + servletPath, loader);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T create(Class<T> api, String rootUrl, String servletPath) {
		try {
			return (T) create(api, StringUtils.stripEnd(rootUrl, "/\\") + servletPath);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object create(String rootUrl, String servletPath) {
		try {
			return create(StringUtils.stripEnd(rootUrl, "/\\") + servletPath);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) { 
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String getBasicAuth() {
		// A null token means no Basic credentials are sent.
		if (token != null) {
			byte[] data = Base64.encodeBase64(token.getBytes());
			return "Basic " + new String(data);
		} else {
			return null;
		}
		
	}

	@Override
	public SerializerFactory getSerializerFactory() {
		// A new RemotingSerializerFactory is returned on every call.
		return new RemotingSerializerFactory();
	}
	
}
