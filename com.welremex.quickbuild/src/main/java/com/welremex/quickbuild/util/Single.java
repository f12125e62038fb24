package com.welremex.quickbuild.util;

import java.io.Serializable;

/**
 * Holds one value, so that an anonymous class or another thread can set it.
 */
public class Single<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T value;
	
	public Single(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

}
