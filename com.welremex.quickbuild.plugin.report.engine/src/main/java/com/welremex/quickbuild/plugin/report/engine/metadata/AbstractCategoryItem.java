/*
 * Base for typed XML objects that belong to one report category, which is fixed at construction
 * and readable by subclasses through the protected field.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;

public abstract class AbstractCategoryItem extends AbstractTypedXMLObject {

	private static final long serialVersionUID = 1L;
	
	protected final ReportCategory category;
	
	public AbstractCategoryItem(ReportCategory category) {
		this.category = category;
	}
	
	public ReportCategory getCategory() {
		return category;
	}	

}
