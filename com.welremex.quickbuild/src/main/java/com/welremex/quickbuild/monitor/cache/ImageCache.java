package com.welremex.quickbuild.monitor.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images of the monitor, loaded by file name from the images folder beside this package
 * (com/welremex/quickbuild/monitor/images) and kept until dispose. An unknown name gives null.
 */
public class ImageCache {

	public static final ImageCache INSTANCE = new ImageCache();
	
	private final Map<String, Image> images = new HashMap<String, Image>();
	
	private ImageCache() {
	}
	
	public synchronized Image getImage(String name) {
		Image image = images.get(name);
		if (image == null) {
			InputStream is = ImageCache.class.getResourceAsStream("/com/welremex/quickbuild/monitor/images/" + name);
			if (is == null)
				return null;
			try {
				image = new Image(Display.getDefault(), is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			images.put(name, image);
		}
		return image;
	}
	
	public synchronized void dispose() {
		for (Image each: images.values())
			each.dispose();
		images.clear();
	}
	
}
