/*
 * Part of the stand-in Bugzilla and Trac servers (bugzilla.standin, trac.standin): a small XML-RPC
 * server on the JDK's HTTP server, since the real trackers cannot be run here. It decodes a
 * methodCall (int, i4, boolean, string, double, dateTime.iso8601, base64, struct, array, nil),
 * hands method name and parameters to a Handler and encodes the answer or a fault. Dates are read
 * as GMT and written as yyyyMMdd'T'HH:mm:ss in the zone set by setZone (the JVM's by default);
 * whole numbers go out as i4.
 */
package xmlrpc.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Each POST body is parsed with the JDK's DOM parser, and its params are decoded into Java values
 * (struct to an ordered map, array to a list). They go to the handler with the basic-auth user and
 * password, and the result is encoded back. A Fault gives an XML-RPC fault with its own code,
 * Unauthorized a bare 401, and any other exception fault code 1.
 */
public class XmlRpcHttpServer {

	/** A failure the caller sees as an XML-RPC fault. */
	public static class Fault extends Exception {

		private static final long serialVersionUID = 1L;

		private final int code;

		public Fault(int code, String message) {
			super(message);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public interface Handler {

		/**
		 * @param user the HTTP basic user name, or null when the request has none
		 * @param password its password, or null
		 */
		Object execute(String user, String password, String method, List<Object> params) throws Fault;
	}

	/** Thrown by a handler to answer 401 (HTTP basic authentication wanted). */
	public static class Unauthorized extends RuntimeException {

		private static final long serialVersionUID = 1L;
	}

	private final HttpServer server;

	private TimeZone zone = TimeZone.getDefault();

	/**
	 * Binds to the loopback address (port 0 picks a free one) and serves XML-RPC POSTs at path.
	 */
	public XmlRpcHttpServer(int port, String path, final Handler handler) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange, handler);
			}
		});
	}

	/** The zone that dates are written in. */
	public void setZone(TimeZone zone) {
		this.zone = zone;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void serve(HttpExchange exchange, Handler handler) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "XML-RPC wants POST");
				return;
			}
			String user = null;
			String password = null;
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && authorization.startsWith("Basic ")) {
				String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = decoded.indexOf(':');
				user = colon < 0 ? decoded : decoded.substring(0, colon);
				password = colon < 0 ? "" : decoded.substring(colon + 1);
			}
			String response;
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
				Element call = doc.getDocumentElement();
				String method = child(call, "methodName").getTextContent().trim();
				List<Object> params = new ArrayList<Object>();
				Element paramsElement = child(call, "params");
				if (paramsElement != null) {
					for (Element param: children(paramsElement, "param"))
						params.add(decode(child(param, "value")));
				}
				Object result = handler.execute(user, password, method, params);
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>");
				encode(sb, result);
				response = sb.append("</param></params></methodResponse>").toString();
			} catch (Fault e) {
				response = fault(e.getCode(), e.getMessage());
			} catch (Unauthorized e) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"standin\"");
				send(exchange, 401, "text/plain", "Authentication required");
				return;
			} catch (Exception e) {
				response = fault(1, String.valueOf(e));
			}
			send(exchange, 200, "text/xml", response);
		} finally {
			exchange.close();
		}
	}

	private String fault(int code, String message) {
		Map<String, Object> fault = new LinkedHashMap<String, Object>();
		fault.put("faultCode", code);
		fault.put("faultString", message == null ? "" : message);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault>");
		encode(sb, fault);
		return sb.append("</fault></methodResponse>").toString();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getNodeName())))
				list.add((Element) n);
		}
		return list;
	}

	private static SimpleDateFormat dateFormat(TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'H:m:s");
		format.setTimeZone(zone);
		return format;
	}

	private static Object decode(Element value) throws Fault {
		List<Element> typed = children(value, null);
		if (typed.isEmpty())
			return value.getTextContent();
		Element e = typed.get(0);
		String type = e.getNodeName();
		String text = e.getTextContent();
		if (type.equals("int") || type.equals("i4"))
			return Integer.valueOf(text.trim());
		if (type.equals("i8") || type.equals("ex:i8"))
			return Long.valueOf(text.trim());
		if (type.equals("boolean"))
			return "1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim());
		if (type.equals("string"))
			return text;
		if (type.equals("double"))
			return Double.valueOf(text.trim());
		if (type.equals("nil") || type.equals("ex:nil"))
			return null;
		if (type.equals("base64"))
			return Base64.getMimeDecoder().decode(text.trim());
		if (type.equals("dateTime.iso8601")) {
			try {
				return dateFormat(TimeZone.getTimeZone("GMT")).parse(text.trim());
			} catch (ParseException ex) {
				throw new Fault(2, "Bad date: " + text);
			}
		}
		if (type.equals("struct")) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Element member: children(e, "member"))
				map.put(child(member, "name").getTextContent(), decode(child(member, "value")));
			return map;
		}
		if (type.equals("array")) {
			List<Object> list = new ArrayList<Object>();
			Element data = child(e, "data");
			if (data != null) {
				for (Element each: children(data, "value"))
					list.add(decode(each));
			}
			return list;
		}
		throw new Fault(2, "Unknown XML-RPC type: " + type);
	}

	@SuppressWarnings("unchecked")
	private void encode(StringBuilder sb, Object value) {
		sb.append("<value>");
		if (value == null) {
			// XML-RPC has no null; where a server with the nil extension answers nil, a null here
			// goes out as an empty string, and a struct member whose value is null is left out
			// entirely.
			sb.append("<string></string>");
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			sb.append("<i4>").append(value).append("</i4>");
		} else if (value instanceof Long) {
			// Unlike the i8 extension, a Long always goes out as i4; outside the int range
			// toIntExact throws, and serve turns that into fault 1 instead of an answer.
			sb.append("<i4>").append(Math.toIntExact((Long) value)).append("</i4>");
		} else if (value instanceof Boolean) {
			sb.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
		} else if (value instanceof Number) {
			sb.append("<double>").append(((Number) value).doubleValue()).append("</double>");
		} else if (value instanceof Date) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
			format.setTimeZone(zone);
			sb.append("<dateTime.iso8601>").append(format.format((Date) value)).append("</dateTime.iso8601>");
		} else if (value instanceof byte[]) {
			sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
		} else if (value instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<String, Object> entry: ((Map<String, Object>) value).entrySet()) {
				if (entry.getValue() == null)
					continue;
				sb.append("<member><name>").append(escape(entry.getKey())).append("</name>");
				encode(sb, entry.getValue());
				sb.append("</member>");
			}
			sb.append("</struct>");
		} else if (value instanceof Collection || value instanceof Object[]) {
			Collection<Object> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<Object>) value;
			sb.append("<array><data>");
			for (Object each: items)
				encode(sb, each);
			sb.append("</data></array>");
		} else {
			sb.append("<string>").append(escape(value.toString())).append("</string>");
		}
		sb.append("</value>");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
