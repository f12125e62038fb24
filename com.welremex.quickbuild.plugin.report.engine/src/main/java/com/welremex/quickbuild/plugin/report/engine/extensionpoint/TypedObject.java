/*
 * Any object that names its kind through a type string.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

public interface TypedObject {
	String getType();
}
