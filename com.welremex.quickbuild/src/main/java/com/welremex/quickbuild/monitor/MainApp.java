package com.welremex.quickbuild.monitor;

import com.welremex.quickbuild.monitor.gui.TrayMonitor;

import java.io.IOException;

/**
 * Main class of the downloadable tray monitor jar (see MyPage): starts the TrayMonitor with the
 * settings.properties given as argument, in the current directory, or in the jar.
 */
public class MainApp {

	public static void main(String[] args) throws IOException {
		TrayMonitor.main(args);
	}
	
}
