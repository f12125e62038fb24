package com.welremex.quickbuild.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a bean together with a selected flag, for example a row ticked in a list editor.
 */
public class Selectable<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T bean;
	
	private boolean selected;
	
	public Selectable(T bean) {
		this.bean = bean;
	}
	
	public T getBean() {
		return bean;
	}

	public void setBean(T bean) {
		this.bean = bean;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Wrap each bean of the list, in the same order, into an unselected selectable. The returned 
	 * list is a new mutable list.
	 */
	public static <T> List<Selectable<T>> wrap(List<T> beans) {
		List<Selectable<T>> selectables = new ArrayList<Selectable<T>>();
		for (T bean: beans)
			selectables.add(new Selectable<T>(bean));
		return selectables;
	}
	
}
