package com.welremex.quickbuild.util;

/**
 * Notified each time an object of type T is accessed while the listener is registered.
 */
public interface AccessListener<T> {
	
	void onAccess(T accessed);
	
}
