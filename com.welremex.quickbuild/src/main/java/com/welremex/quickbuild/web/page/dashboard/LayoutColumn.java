package com.welremex.quickbuild.web.page.dashboard;

import com.welremex.quickbuild.migration.VersionedDocument;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A column of a dashboard layout: its width in percent and its gadgets from top to bottom, 
 * each kept as the DOM of the gadget bean. Stored serialized with the dashboard.
 */
public class LayoutColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private int width;
	
	private ArrayList<VersionedDocument> gadgetDOMs = new ArrayList<>();

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public ArrayList<VersionedDocument> getGadgetDOMs() {
		return gadgetDOMs;
	}

	public void setGadgetDOMs(ArrayList<VersionedDocument> gadgetDOMs) {
		this.gadgetDOMs = gadgetDOMs;
	}
	
}
