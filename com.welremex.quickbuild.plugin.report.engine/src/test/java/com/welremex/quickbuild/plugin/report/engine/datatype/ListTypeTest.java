/*
 * Checks that a LIST column's item type survives a toXML and fromXML round trip, and is also read
 * from the form where it sits in the itemType attribute of an itemType child.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import static org.junit.Assert.assertTrue;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class ListTypeTest {

	@Test
	public void itemTypeIsReadBackFromToXMLAndFromSettingFiles() throws Exception {
		Element column = DocumentHelper.createElement("column");
		new ListType(new LongType()).toXML(column);
		ListType read = new ListType();
		read.fromXML(column);
		assertTrue(read.getItemType() instanceof LongType);

		// the form the plugins' setting.xml files use
		read.fromXML(DocumentHelper.parseText("<column dataType=\"LIST\"><itemType itemType=\"LONG\"/></column>").getRootElement());
		assertTrue(read.getItemType() instanceof LongType);
	}
}
