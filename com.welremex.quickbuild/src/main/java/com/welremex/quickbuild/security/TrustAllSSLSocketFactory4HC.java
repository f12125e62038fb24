/*
 * Creates one TLS socket factory, from a context whose only trust manager is TrustAllManager, and
 * passes every socket request from commons-httpclient to it through a single shared instance. The
 * timeout-aware createSocket is the only path that makes an unconnected socket and binds and
 * connects it itself; the others pass straight through. All instances compare equal by class.
 */
package com.welremex.quickbuild.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL socket factory for commons-httpclient 3 that trusts every server certificate 
 * (see {@link TrustAllManager}).
 */
public class TrustAllSSLSocketFactory4HC implements SecureProtocolSocketFactory {

	private static final TrustAllSSLSocketFactory4HC instance = new TrustAllSSLSocketFactory4HC();
	
	private final SSLSocketFactory factory;
	
	private TrustAllSSLSocketFactory4HC() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// A null random source makes the context use the default SecureRandom.
			context.init(null, new TrustManager[]{new TrustAllManager()}, null);
			factory = context.getSocketFactory();
		} catch (Exception e) {
			// This is thrown while the static instance is created, so it surfaces when the class
			// is first initialized.
			throw new RuntimeException(e);
		}
	}
	
	public static TrustAllSSLSocketFactory4HC getDefault() {
		return instance;
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) 
			throws IOException, UnknownHostException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, 
			HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// A timeout of 0, which is also used when params is null, means no limit, so the plain
		// overload is used. Example: a 5000 ms timeout instead connects with a five second limit.
		int timeout = params != null? params.getConnectionTimeout(): 0;
		if (timeout == 0)
			return createSocket(host, port, localAddress, localPort);
		SocketFactory socketFactory = factory;
		Socket socket = socketFactory.createSocket();
		SocketAddress localSocketAddress = new InetSocketAddress(localAddress, localPort);
		// The socket is bound before connecting so that the requested local address and port apply
		// to the new unconnected socket; port 0 lets the system pick one.
		socket.bind(localSocketAddress);
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) 
			throws IOException, UnknownHostException {
		return factory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
	
}
