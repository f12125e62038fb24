/*
 * The three node kinds an Alias can name; Alias defaults to ATTRIBUTE.
 */
package com.welremex.quickbuild.plugin.report.engine.annotation;

public enum NodeType {
	ATTRIBUTE, ELEMENT, CDATA
}
