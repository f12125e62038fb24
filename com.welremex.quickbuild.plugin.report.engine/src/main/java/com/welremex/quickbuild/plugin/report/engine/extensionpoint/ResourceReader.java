/*
 * Typed source that yields objects of type T through read and is released through close.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

public interface ResourceReader<T> extends TypedObject {
	T read();

	void close();
}
