/*
 * Stand-in for a Kubernetes cluster's API server (a cluster cannot be had here), enough for the
 * Kubernetes node launcher: POST /api/v1/namespaces/{ns}/pods records a pod (named from its
 * generateName), GET .../pods/{name} returns it with status.phase, DELETE .../pods/{name} removes
 * it. Instead of scheduling a container it starts a local agent process for each pod, if an agent
 * command is set, with the pod container's env variables (so the agent gets its launch data); the
 * phase is Running while that process lives and Succeeded/Failed after it ends; the processes end
 * with the stand-in. Run alone:
 * java standin.kubernetes.KubernetesApiServer <port> [agent command ...]
 */
package standin.kubernetes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class KubernetesApiServer {

	/**
	 * A pod the server was asked for.
	 */
	public static class Pod {
		
		private final String namespace;
		
		private final String name;
		
		private final String image;
		
		private final Map<String, String> env;
		
		private Process process;
		
		Pod(String namespace, String name, String image, Map<String, String> env) {
			this.namespace = namespace;
			this.name = name;
			this.image = image;
			this.env = env;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getName() {
			return name;
		}

		public String getImage() {
			return image;
		}

		public Map<String, String> getEnv() {
			return env;
		}
		
		/**
		 * A pod started without an agent command reports Running at once and never changes. A pod
		 * whose process has ended stays Succeeded or Failed. A real cluster reports Pending until
		 * the containers start, and under the default restart policy Always it restarts a
		 * container that exits.
		 */
		public synchronized String getPhase() {
			if (process == null || process.isAlive())
				return "Running";
			return process.exitValue() == 0? "Succeeded": "Failed";
		}
		
	}
	
	private final HttpServer server;
	
	private final Map<String, Pod> pods = new LinkedHashMap<String, Pod>();
	
	private final List<Pod> createdPods = new ArrayList<Pod>();
	
	private volatile List<String> agentCommand;
	
	private volatile File agentLogDir;
	
	/**
	 * Binds to the loopback address; port 0 picks a free port.
	 */
	public KubernetesApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v1/namespaces/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
			
		});
	}
	
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	/**
	 * Command started for each created pod; its output goes to <pod name>.log in the log dir if
	 * one is set.
	 */
	public void setAgentCommand(List<String> agentCommand, File agentLogDir) {
		this.agentCommand = agentCommand;
		this.agentLogDir = agentLogDir;
	}
	
	public synchronized List<Pod> getCreatedPods() {
		return new ArrayList<Pod>(createdPods);
	}
	
	public synchronized List<Pod> getPods() {
		return new ArrayList<Pod>(pods.values());
	}
	
	public void start() {
		server.start();
	}
	
	public void stop() {
		server.stop(0);
		for (Pod pod: getPods()) {
			if (pod.process != null)
				pod.process.destroy();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void serve(HttpExchange exchange) throws IOException {
		// /api/v1/namespaces/{ns}/pods[/{name}]
		String[] path = exchange.getRequestURI().getPath().substring("/api/v1/namespaces/".length()).split("/");
		String method = exchange.getRequestMethod();
		int status;
		String body;
		if (path.length < 2 || !path[1].equals("pods")) {
			status = 404;
			body = status("Unknown resource");
		} else if (path.length == 2 && method.equals("POST")) {
			Map<String, Object> spec = (Map<String, Object>) new Json(read(exchange.getRequestBody())).parse();
			Map<String, Object> metadata = (Map<String, Object>) spec.get("metadata");
			// A body with neither name nor generateName is given a name starting with pod- here. A
			// real API server rejects such a pod as invalid.
			String name = metadata != null && metadata.get("name") != null? (String) metadata.get("name")
					: (metadata != null && metadata.get("generateName") != null? (String) metadata.get("generateName"): "pod-") 
					+ UUID.randomUUID().toString().substring(0, 5);
			// Only the first container is read, and no process ever runs its image. A real pod
			// runs every listed container.
			Map<String, Object> container = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) spec.get("spec")).get("containers")).get(0);
			Map<String, String> env = new LinkedHashMap<String, String>();
			if (container.get("env") != null) {
				for (Object each: (List<Object>) container.get("env")) {
					Map<String, Object> variable = (Map<String, Object>) each;
					env.put((String) variable.get("name"), (String) variable.get("value"));
				}
			}
			Pod pod = new Pod(path[0], name, (String) container.get("image"), env);
			List<String> command = agentCommand;
			if (command != null) {
				ProcessBuilder builder = new ProcessBuilder(command);
				builder.environment().putAll(env);
				builder.redirectErrorStream(true);
				if (agentLogDir != null)
					builder.redirectOutput(new File(agentLogDir, name + ".log"));
				else
					builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
				pod.process = builder.start();
			}
			synchronized (this) {
				pods.put(path[0] + "/" + name, pod);
				createdPods.add(pod);
			}
			status = 201;
			body = toJson(pod);
		} else if (path.length == 3) {
			Pod pod;
			synchronized (this) {
				pod = pods.get(path[0] + "/" + path[2]);
				if (pod != null && method.equals("DELETE"))
					pods.remove(path[0] + "/" + path[2]);
			}
			if (pod == null) {
				status = 404;
				body = status("pods \"" + path[2] + "\" not found");
			} else {
				// DELETE drops the pod from the map and kills its process at once. A real API
				// server first gives the pod a grace period, 30 seconds by default, before it goes
				// away.
				if (method.equals("DELETE") && pod.process != null)
					pod.process.destroy();
				status = 200;
				body = toJson(pod);
			}
		} else {
			status = 405;
			body = status("Method not allowed");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
	
	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1)
			baos.write(buffer, 0, count);
		return new String(baos.toByteArray(), StandardCharsets.UTF_8);
	}
	
	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
	
	private static String status(String message) {
		return "{\"kind\":\"Status\",\"status\":\"Failure\",\"message\":" + quote(message) + "}";
	}
	
	private static String toJson(Pod pod) {
		return "{\"kind\":\"Pod\",\"apiVersion\":\"v1\",\"metadata\":{\"name\":" + quote(pod.name) 
				+ ",\"namespace\":" + quote(pod.namespace) + "},\"status\":{\"phase\":" + quote(pod.getPhase()) + "}}";
	}
	
	/**
	 * Minimal JSON reader: objects become maps, arrays lists, strings strings, numbers doubles.
	 */
	private static class Json {
		
		private final String text;
		
		private int pos;
		
		Json(String text) {
			this.text = text;
		}
		
		private char peek() {
			while (Character.isWhitespace(text.charAt(pos)))
				pos++;
			return text.charAt(pos);
		}
		
		Object parse() {
			char c = peek();
			if (c == '{') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				if (peek() == '}') {
					pos++;
					return map;
				}
				while (true) {
					String key = (String) parse();
					peek();
					pos++; // ':'
					map.put(key, parse());
					if (peek() == ',') {
						pos++;
					} else {
						pos++; // '}'
						return map;
					}
				}
			} else if (c == '[') {
				pos++;
				List<Object> list = new ArrayList<Object>();
				if (peek() == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(parse());
					if (peek() == ',') {
						pos++;
					} else {
						pos++; // ']'
						return list;
					}
				}
			} else if (c == '"') {
				pos++;
				StringBuilder builder = new StringBuilder();
				while (text.charAt(pos) != '"') {
					char ch = text.charAt(pos++);
					if (ch == '\\') {
						char escaped = text.charAt(pos++);
						switch (escaped) {
						case 'n': builder.append('\n'); break;
						case 't': builder.append('\t'); break;
						case 'r': builder.append('\r'); break;
						case 'b': builder.append('\b'); break;
						case 'f': builder.append('\f'); break;
						case 'u': builder.append((char) Integer.parseInt(text.substring(pos, pos+4), 16)); pos += 4; break;
						default: builder.append(escaped);
						}
					} else {
						builder.append(ch);
					}
				}
				pos++;
				return builder.toString();
			} else if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			} else if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			} else if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			} else {
				int start = pos;
				while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) != -1)
					pos++;
				return Double.valueOf(text.substring(start, pos));
			}
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		KubernetesApiServer server = new KubernetesApiServer(Integer.parseInt(args[0]));
		if (args.length > 1)
			server.setAgentCommand(Arrays.asList(args).subList(1, args.length), null);
		server.start();
		// ends the pods' agent processes when the stand-in is ended (Ctrl-C, kill)
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		System.out.println("Kubernetes API stand-in at " + server.getUrl());
		Thread.currentThread().join();
	}
	
}
