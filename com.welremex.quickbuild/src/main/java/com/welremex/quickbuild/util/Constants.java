package com.welremex.quickbuild.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Constants {

	/**
	 * Line separator of the platform this JVM runs on.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Shortcuts shown above name lists: "#" (show all) followed by the letters A to Z.
	 */
	public static final List<String> CHAR_SHORTCUTS;

	static {
		List<String> shortcuts = new ArrayList<String>();
		shortcuts.add("#");
		for (char c = 'A'; c <= 'Z'; c++)
			shortcuts.add(String.valueOf(c));
		CHAR_SHORTCUTS = Collections.unmodifiableList(shortcuts);
	}
}
