package com.welremex.quickbuild.web.component.searchform;

import org.apache.wicket.ajax.AjaxRequestTarget;

/**
 * Event broadcast by SearchForm to the whole page when its search text changes. Receivers add
 * the components they update to the target.
 */
public class SearchTextChanged {

	private final AjaxRequestTarget target;
	
	private final String searchText;
	
	public SearchTextChanged(AjaxRequestTarget target, String searchText) {
		this.target = target;
		this.searchText = searchText;
	}

	public AjaxRequestTarget getTarget() {
		return target;
	}

	public String getSearchText() {
		return searchText;
	}
	
}
