package com.welremex.quickbuild.web.component.editor;

import java.io.Serializable;

/**
 * We use this interface to track editable properties of a type editor 
 *
 */
public interface PropertyUsageCallback<T> extends Serializable {
	
	T execute();
}
