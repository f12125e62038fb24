package com.welremex.quickbuild.monitor.gui;

import com.welremex.quickbuild.monitor.cache.ColorCache;
import com.welremex.quickbuild.monitor.cache.FontCache;
import com.welremex.quickbuild.monitor.cache.ImageCache;
import com.welremex.quickbuild.monitor.model.Alert;
import com.welremex.quickbuild.monitor.model.AlertRingBuffer;
import com.welremex.quickbuild.monitor.model.BuildFragment;
import com.welremex.quickbuild.monitor.model.BuildRingBuffer;
import com.welremex.quickbuild.monitor.notifier.AlertNotifier;
import com.welremex.quickbuild.monitor.notifier.BuildNotifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Desktop tray monitor: polls the server's notification feed (<tt>rest/notifications2</tt>) as the
 * configured user, keeps the builds and alerts it gets in ring buffers, pops up a notifier for
 * each, and shows the recent build status in its tray icon.
 */
public class TrayMonitor {

	/**
	 * Settings from <tt>settings.properties</tt>: host (server URL), username, password,
	 * notificationDisplayTime (seconds) and interval (polling seconds).
	 */
	public static class Settings {
		
		private final Properties properties;
		
		public Settings(Properties properties) {
			this.properties = properties;
		}
		
		/**
		 * Reads the given file, or else settings.properties from the current directory, or else
		 * the one on the class path (the downloaded jar holds one).
		 */
		public static Settings load(String path) throws IOException {
			Properties properties = new Properties();
			File file = new File(path != null? path: "settings.properties");
			InputStream is;
			if (file.exists())
				is = new FileInputStream(file);
			else
				is = TrayMonitor.class.getResourceAsStream("/settings.properties");
			if (is == null)
				throw new IOException("Can not find settings.properties.");
			try {
				properties.load(is);
			} finally {
				is.close();
			}
			return new Settings(properties);
		}
		
		/**
		 * Server URL without a trailing slash, for example <tt>http://localhost:8810</tt>.
		 */
		public String getHost() {
			String host = properties.getProperty("host", "http://localhost:8810").trim();
			while (host.endsWith("/"))
				host = host.substring(0, host.length()-1);
			return host;
		}
		
		public String getUserName() {
			return properties.getProperty("username", "").trim();
		}
		
		public String getPassword() {
			return properties.getProperty("password", "");
		}
		
		public int getNotificationDisplayTime() {
			return Integer.parseInt(properties.getProperty("notificationDisplayTime", "5").trim());
		}
		
		public int getInterval() {
			return Integer.parseInt(properties.getProperty("interval", "60").trim());
		}
		
	}
	
	/**
	 * Stacks popups upwards from the bottom right of the primary monitor, one area a popup, so
	 * open popups do not overlap.
	 */
	public class WindowManager {
		
		private static final int AREA_WIDTH = 400;
		
		private static final int AREA_HEIGHT = 150;
		
		private static final int GAP = 8;
		
		private final List<Boolean> used = new ArrayList<Boolean>();
		
		public synchronized int getNextArea() {
			for (int i=0; i<used.size(); i++) {
				if (!used.get(i)) {
					used.set(i, true);
					return i;
				}
			}
			used.add(true);
			return used.size()-1;
		}
		
		public Point getAreaPosition(int area) {
			Rectangle clientArea = display.getPrimaryMonitor().getClientArea();
			// Areas beyond the top of the screen wrap around to the bottom.
			int perScreen = Math.max(1, clientArea.height / (AREA_HEIGHT + GAP));
			int row = area % perScreen;
			return new Point(clientArea.x + clientArea.width - AREA_WIDTH - GAP, 
					clientArea.y + clientArea.height - (row+1) * (AREA_HEIGHT + GAP));
		}
		
		public synchronized void releaseArea(int area) {
			if (area < used.size())
				used.set(area, false);
		}
		
	}
	
	public final Settings settings;
	
	public final WindowManager windowManager = new WindowManager();
	
	private final Display display;
	
	private final BuildRingBuffer builds = new BuildRingBuffer();
	
	private final AlertRingBuffer alerts = new AlertRingBuffer();
	
	private TrayItem trayItem;
	
	private Long lastBuildId;
	
	private Long lastAlertId;
	
	private volatile boolean stopped;
	
	public TrayMonitor(Settings settings, Display display) {
		this.settings = settings;
		this.display = display;
	}
	
	public Display getDisplay() {
		return display;
	}
	
	public BuildRingBuffer getBuilds() {
		return builds;
	}
	
	public AlertRingBuffer getAlerts() {
		return alerts;
	}
	
	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (settings.getUserName().length() != 0) {
			String credentials = settings.getUserName() + ":" + settings.getPassword();
			connection.setRequestProperty("Authorization", "Basic " 
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (connection.getResponseCode() != 200) {
			connection.disconnect();
			throw new IOException("Server responded " + connection.getResponseCode() + " to " + url);
		}
		return connection;
	}
	
	/**
	 * Fetches the notification feed once and returns its root element.
	 */
	private Element fetch() throws Exception {
		StringBuilder url = new StringBuilder(settings.getHost() + "/rest/notifications2");
		String separator = "?";
		if (lastBuildId != null) {
			url.append(separator).append("last_notified_build_id=").append(lastBuildId);
			separator = "&";
		}
		if (lastAlertId != null)
			url.append(separator).append("last_notified_alert_id=").append(lastAlertId);
		HttpURLConnection connection = open(url.toString());
		try {
			InputStream is = connection.getInputStream();
			try {
				Document document = new SAXReader().read(is);
				return document.getRootElement();
			} finally {
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * The feed names a build's configuration and requester by id; this turns such an id into the
	 * text the given REST path returns for it, or keeps the id if that fails.
	 */
	private String resolve(String value, String restPath) {
		if (value == null || !value.matches("\\d+"))
			return value;
		try {
			HttpURLConnection connection = open(settings.getHost() + "/rest/" + restPath.replace("{id}", value));
			try {
				InputStream is = connection.getInputStream();
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int count;
					while ((count = is.read(buffer)) != -1)
						baos.write(buffer, 0, count);
					return new String(baos.toByteArray(), StandardCharsets.UTF_8).trim();
				} finally {
					is.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return value;
		}
	}
	
	/**
	 * Polls the server once: new builds and alerts go to the ring buffers and each gets a popup.
	 */
	public void poll() throws Exception {
		Element root = fetch();
		List<BuildFragment> newBuilds = new ArrayList<BuildFragment>();
		Element buildsElement = root.element("builds");
		if (buildsElement != null) {
			for (Element each: buildsElement.elements()) {
				BuildFragment build = BuildFragment.fromXML(each);
				build.setConfigurationPath(resolve(build.getConfigurationPath(), "configurations/{id}/path"));
				build.setTriggeredBy(resolve(build.getTriggeredBy(), "users/{id}/display_name"));
				newBuilds.add(build);
				if (build.getBuildId() != null)
					lastBuildId = build.getBuildId();
			}
		}
		List<Alert> newAlerts = new ArrayList<Alert>();
		Element alertsElement = root.element("alerts");
		if (alertsElement != null) {
			for (Element each: alertsElement.elements()) {
				Alert alert = Alert.fromXML(each);
				newAlerts.add(alert);
				if (alert.getId() != null)
					lastAlertId = alert.getId();
			}
		}
		show(newBuilds, newAlerts);
	}
	
	/**
	 * Records the builds and alerts and pops up a notifier for each, on the display thread.
	 */
	public void show(final List<BuildFragment> newBuilds, final List<Alert> newAlerts) {
		builds.addAll(newBuilds);
		alerts.addAll(newAlerts);
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				for (BuildFragment each: newBuilds)
					new BuildNotifier(TrayMonitor.this, each).open();
				for (Alert each: newAlerts) {
					if (each.getCtime() > 0)
						new AlertNotifier(TrayMonitor.this, each).open();
				}
				updateTrayItem();
			}
			
		});
	}
	
	private void updateTrayItem() {
		if (trayItem != null && !trayItem.isDisposed()) {
			BuildFragment.Status status = builds.getStatus(5);
			trayItem.setImage(ImageCache.INSTANCE.getImage(
					status == BuildFragment.Status.FAILED? "error.png": "success.png"));
			trayItem.setToolTipText("QuickBuild monitor (" + settings.getHost() + "): recent builds " 
					+ status.name().toLowerCase());
		}
	}
	
	private void createTrayItem() {
		Tray tray = display.getSystemTray();
		// Without a system tray the monitor still polls and pops up notifiers.
		if (tray == null)
			return;
		trayItem = new TrayItem(tray, SWT.NONE);
		final Shell shell = new Shell(display);
		final Menu menu = new Menu(shell, SWT.POP_UP);
		MenuItem exitItem = new MenuItem(menu, SWT.PUSH);
		exitItem.setText("Exit");
		exitItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				stop();
			}
			
		});
		trayItem.addListener(SWT.MenuDetect, new Listener() {

			@Override
			public void handleEvent(Event event) {
				menu.setVisible(true);
			}
			
		});
		updateTrayItem();
	}
	
	public void stop() {
		stopped = true;
		display.wake();
	}
	
	/**
	 * Runs the monitor until it is stopped: the tray item and popups on this (the display) thread,
	 * polling on a background thread.
	 */
	public void run() {
		createTrayItem();
		Thread poller = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!stopped) {
					try {
						poll();
					} catch (Exception e) {
						System.err.println("Error polling notifications: " + e.getMessage());
					}
					try {
						Thread.sleep(settings.getInterval() * 1000L);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			
		}, "notification poller");
		poller.setDaemon(true);
		poller.start();
		
		while (!stopped) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		poller.interrupt();
		if (trayItem != null)
			trayItem.dispose();
		ImageCache.INSTANCE.dispose();
		ColorCache.INSTANCE.dispose();
		FontCache.dispose();
		display.dispose();
	}
	
	public static void main(String[] args) throws IOException {
		new TrayMonitor(Settings.load(args.length != 0? args[0]: null), Display.getDefault()).run();
	}
	
}
