/*
 * Column contract for the tree table: builds a header component and a cell per node key.
 */
package com.welremex.quickbuild.web.component.treetable;

import java.io.Serializable;

import org.apache.wicket.Component;

public interface TreeTableColumn extends Serializable {
	
	Component newHeader(String componentId);
	
	Component newCell(String componentId, Serializable nodeKey);
	
}
