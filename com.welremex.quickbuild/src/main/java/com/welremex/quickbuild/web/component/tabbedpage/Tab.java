package com.welremex.quickbuild.web.component.tabbedpage;

import java.io.Serializable;

import org.apache.wicket.Page;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A tab of a TabbedPage, standing for one or more page classes. The tab links to the first page
 * class, and is shown as selected on any of them (or their subclasses).
 */
@SuppressWarnings("serial")
public class Tab implements Serializable {

	private final IModel<String> titleModel;
	
	private final Class<? extends Page>[] pageClasses;
	
	public Tab(IModel<String> titleModel, Class<? extends Page>[] pageClasses) {
		if (pageClasses.length == 0)
			throw new IllegalArgumentException("At least one page class has to be specified.");
		this.titleModel = titleModel;
		this.pageClasses = pageClasses;
	}
	
	@SafeVarargs
	public Tab(String title, Class<? extends Page>... pageClasses) {
		this(Model.of(title), pageClasses);
	}

	public String getTitle() {
		return titleModel.getObject();
	}
	
	public IModel<String> getTitleModel() {
		return titleModel;
	}

	/**
	 * The page the tab links to.
	 */
	public Class<? extends Page> getMainPageClass() {
		return pageClasses[0];
	}
	
	public boolean isSelected(Page page) {
		for (Class<? extends Page> pageClass: pageClasses) {
			if (pageClass.isAssignableFrom(page.getClass()))
				return true;
		}
		return false;
	}
	
}
