/*
 * Base for titled TeamForge items: it keeps the item's path, title and folder id, taken once from
 * an item record, alongside the parent and id kept by CTFObject.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.cemain.ItemSoapDO;

public abstract class CTFItem extends CTFObject implements ObjectWithTitle {

	private static final long serialVersionUID = 1L;

	private final String path;
	
	private final String title;
	
	private final String folder;
	
	/**
	 * All three fields are copied at construction and are final, so later changes on the server
	 * are not seen.
	 */
	protected CTFItem(CTFObject parent, ItemSoapDO data) {
		super(parent, data.getId());
		path = data.getPath();
		title = data.getTitle();
		folder = data.getFolderId();
	}
	
	public String getPath() {
		return path;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getFolder() {
		return folder;
	}

}
