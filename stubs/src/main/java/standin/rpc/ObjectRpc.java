/*
 * Stand-in transport for the SOAP clients of trackers that cannot be had here (JIRA): a call on
 * the client interface is sent over HTTP as a Java-serialized method name, parameter types and
 * arguments to a stand-in server process, which runs it on its in-memory tracker and answers the
 * serialized result or exception. Lets a server under test and the test share one tracker.
 */
package standin.rpc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ObjectRpc {

	/** A client of the interface whose calls run on the target served at the URL. */
	@SuppressWarnings("unchecked")
	public static <T> T client(final Class<T> type, final String url) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class)
					return method.invoke(this, args);
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
				out.writeObject(method.getName());
				out.writeObject(method.getParameterTypes());
				out.writeObject(args);
				out.close();
				ObjectInputStream in = new LoaderInputStream(connection.getInputStream(), type.getClassLoader());
				try {
					boolean failed = in.readBoolean();
					Object result = in.readObject();
					if (failed)
						throw (Throwable) result;
					return result;
				} finally {
					in.close();
				}
			}
		});
	}

	/** Serves the target's methods at the path on the loopback address; port 0 picks a free port. */
	public static HttpServer serve(int port, String path, final Object target) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, new HttpHandler() {

			public void handle(HttpExchange exchange) throws IOException {
				Object result;
				boolean failed = false;
				try {
					ObjectInputStream in = new LoaderInputStream(exchange.getRequestBody(), target.getClass().getClassLoader());
					String name = (String) in.readObject();
					Class<?>[] types = (Class<?>[]) in.readObject();
					Object[] args = (Object[]) in.readObject();
					result = target.getClass().getMethod(name, types).invoke(target, args);
				} catch (InvocationTargetException e) {
					result = e.getCause();
					failed = true;
				} catch (Exception e) {
					result = e;
					failed = true;
				}
				exchange.sendResponseHeaders(200, 0);
				ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
				out.writeBoolean(failed);
				out.writeObject(result);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/** Resolves classes through the given loader, which knows the interface's types. */
	private static class LoaderInputStream extends ObjectInputStream {

		private final ClassLoader loader;

		LoaderInputStream(java.io.InputStream in, ClassLoader loader) throws IOException {
			super(in);
			this.loader = loader;
		}

		@Override
		protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}
}
