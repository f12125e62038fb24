/*
 * Stand-in messenger server for the JML stand-in (the MSN network it replaces is shut down). It
 * keeps accounts with passwords and records every message delivered to an account. Line protocol
 * (UTF-8): "USR <account> <password>" -> "OK" | "ERR ...", "MSG <to> <text>" -> "OK" (text with
 * "\n" and "\\" escaped), "OUT" ends the session. Run it alone with:
 * java net.sf.jml.impl.MessengerServer [port] [account=password ...]; it prints each delivered
 * message as "<from> -> <to>: <text>".
 */
package net.sf.jml.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessengerServer {

	/**
	 * 1863 is the TCP port the MSN messenger service listened on, but the line protocol served
	 * here is not the MSN protocol.
	 */
	public static final int DEFAULT_PORT = 1863;
	
	/**
	 * One delivered message.
	 */
	public static class Message {
		
		private final String from;
		
		private final String to;
		
		private final String text;
		
		Message(String from, String to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
		
		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return from + " -> " + to + ": " + text;
		}
		
	}
	
	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	
	private final List<Message> messages = new ArrayList<Message>();
	
	private final ServerSocket serverSocket;
	
	private volatile boolean printMessages;
	
	/**
	 * Binds to the loopback address; port 0 picks a free port.
	 */
	public MessengerServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}
	
	public int getPort() {
		return serverSocket.getLocalPort();
	}
	
	public void addAccount(String account, String password) {
		accounts.put(account.toLowerCase(), password);
	}
	
	public List<Message> getMessages() {
		synchronized (messages) {
			return new ArrayList<Message>(messages);
		}
	}
	
	public void start() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						Thread session = new Thread(new Runnable() {

							@Override
							public void run() {
								serve(socket);
							}
							
						}, "messenger session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
			
		}, "messenger server");
		thread.setDaemon(true);
		thread.start();
	}
	
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}
	
	private void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			String account = null;
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(" ", 3);
				if (fields[0].equals("USR") && fields.length == 3) {
					String password = accounts.get(fields[1].toLowerCase());
					if (password != null && password.equals(fields[2])) {
						account = fields[1].toLowerCase();
						writer.println("OK");
					} else {
						writer.println("ERR authentication failed");
					}
				} else if (fields[0].equals("MSG") && fields.length == 3) {
					if (account == null) {
						writer.println("ERR not signed in");
					} else if (!accounts.containsKey(fields[1].toLowerCase())) {
						writer.println("ERR unknown account " + fields[1]);
					} else {
						Message message = new Message(account, fields[1].toLowerCase(), unescape(fields[2]));
						synchronized (messages) {
							messages.add(message);
						}
						if (printMessages)
							System.out.println(message);
						writer.println("OK");
					}
				} else if (fields[0].equals("OUT")) {
					break;
				} else {
					writer.println("ERR bad command");
				}
			}
		} catch (IOException e) {
			// session ended
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	private static String unescape(String text) {
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i+1<text.length()) {
				char next = text.charAt(++i);
				builder.append(next == 'n'? '\n': next);
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
	
	public static void main(String[] args) throws Exception {
		MessengerServer server = new MessengerServer(args.length != 0? Integer.parseInt(args[0]): DEFAULT_PORT);
		for (int i=1; i<args.length; i++) {
			int index = args[i].indexOf('=');
			server.addAccount(args[i].substring(0, index), args[i].substring(index+1));
		}
		server.printMessages = true;
		System.out.println("Messenger server listening on port " + server.getPort());
		server.start();
		Thread.currentThread().join();
	}
	
}
