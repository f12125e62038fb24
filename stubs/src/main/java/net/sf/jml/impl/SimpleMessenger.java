/*
 * Stand-in messenger (part of the JML stand-in, see MsnMessengerFactory): signs in to the
 * stand-in MessengerServer over a line protocol and sends text messages through it.
 */
package net.sf.jml.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnOwner;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.event.MsnAdapter;

class SimpleMessenger implements MsnMessenger {

	private final String host;
	
	private final int port;
	
	private final String password;
	
	private final List<MsnAdapter> listeners = new CopyOnWriteArrayList<MsnAdapter>();
	
	private final Owner owner;
	
	private Socket socket;
	
	private BufferedReader reader;
	
	private PrintWriter writer;
	
	SimpleMessenger(String host, int port, Email email, String password) {
		this.host = host;
		this.port = port;
		this.password = password;
		this.owner = new Owner(email);
	}
	
	@Override
	public MsnOwner getOwner() {
		return owner;
	}

	@Override
	public void addListener(MsnAdapter listener) {
		listeners.add(listener);
	}

	@Override
	public void login() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (SimpleMessenger.this) {
						if (owner.getEmail() == null)
							throw new IOException("Invalid account.");
						socket = new Socket(host, port);
						reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
						String reply = request("USR " + owner.getEmail() + " " + password);
						if (!reply.equals("OK")) {
							close();
							throw new IOException("Sign-in refused: " + reply);
						}
						owner.status = owner.initStatus;
					}
					for (MsnAdapter listener: listeners)
						listener.ownerStatusChanged(SimpleMessenger.this);
				} catch (Exception e) {
					for (MsnAdapter listener: listeners)
						listener.exceptionCaught(SimpleMessenger.this, e);
				}
			}
			
		}, "MSN messenger login");
		thread.setDaemon(true);
		thread.start();
	}

	private String request(String line) throws IOException {
		writer.println(line);
		String reply = reader.readLine();
		if (reply == null)
			throw new IOException("Connection closed by messenger server.");
		return reply;
	}
	
	private void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}
	
	@Override
	public synchronized void logout() {
		if (socket != null) {
			writer.println("OUT");
			close();
		}
		owner.status = MsnUserStatus.OFFLINE;
	}

	@Override
	public synchronized void sendText(Email email, String text) {
		try {
			if (socket == null)
				throw new IOException("Not signed in.");
			String escaped = text.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
			String reply = request("MSG " + email + " " + escaped);
			if (!reply.equals("OK"))
				throw new IOException("Message refused: " + reply);
		} catch (IOException e) {
			for (MsnAdapter listener: listeners)
				listener.exceptionCaught(this, e);
		}
	}

	private static class Owner implements MsnOwner {
		
		private final Email email;
		
		private volatile MsnUserStatus initStatus = MsnUserStatus.ONLINE;
		
		private volatile MsnUserStatus status = MsnUserStatus.OFFLINE;
		
		Owner(Email email) {
			this.email = email;
		}
		
		@Override
		public Email getEmail() {
			return email;
		}

		@Override
		public void setInitStatus(MsnUserStatus status) {
			initStatus = status;
		}

		@Override
		public MsnUserStatus getStatus() {
			return status;
		}
		
	}
	
}
