package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import java.util.ArrayList;

/**
 * A list of TeamForge objects with lookup by id or title; both give null when nothing matches.
 */
public class CTFList<T extends CTFObject & ObjectWithTitle> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public T byId(String id) {
		for (T each: this) {
			if (each.getId().equals(id))
				return each;
		}
		return null;
	}

	public T byTitle(String title) {
		for (T each: this) {
			if (each.getTitle() != null && each.getTitle().equals(title))
				return each;
		}
		return null;
	}
}
