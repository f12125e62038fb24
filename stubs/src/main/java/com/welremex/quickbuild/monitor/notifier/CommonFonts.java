/*
 * Stand-in for the Eclipse UI (Mylyn commons) class CommonFonts, which is not on Maven Central:
 * the shared bold font of the default display's system font.
 */
package com.welremex.quickbuild.monitor.notifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class CommonFonts {

	public static final Font BOLD;
	
	static {
		Display display = Display.getDefault();
		FontData[] data = display.getSystemFont().getFontData();
		for (FontData each: data)
			each.setStyle(SWT.BOLD);
		BOLD = new Font(display, data);
	}
	
	private CommonFonts() {
	}
	
}
