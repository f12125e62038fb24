/*
 * Typed sink that takes objects of type T through write, with close to release it.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

public interface ResourceWriter<T> extends TypedObject {
	void write(T object);

	void close();
}
