package com.welremex.quickbuild.web.behavior;

import java.io.Serializable;

/**
 * Position of an item moved by SortBehavior: the index of the sortable list holding it (lists
 * connected with each other are counted in document order) and its index inside that list.
 */
@SuppressWarnings("serial")
public class SortPosition implements Serializable {

	private final int listIndex;
	
	private final int itemIndex;
	
	public SortPosition(int listIndex, int itemIndex) {
		this.listIndex = listIndex;
		this.itemIndex = itemIndex;
	}

	public int getListIndex() {
		return listIndex;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	@Override
	public String toString() {
		return listIndex + ":" + itemIndex;
	}
	
}
