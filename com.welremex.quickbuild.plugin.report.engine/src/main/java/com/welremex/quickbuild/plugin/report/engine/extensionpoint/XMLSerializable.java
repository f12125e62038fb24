/*
 * Objects that load their state from a dom4j Element and can produce one.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

import java.io.Serializable;

import org.dom4j.Element;

public interface XMLSerializable extends Serializable {
	void fromXML(Element element);

	Element toXML();
}
