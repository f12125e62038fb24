/*
 * Pairs a Wicket Ajax request target with a typed payload in an immutable event, so observers can
 * read the data and add components to the same Ajax response.
 */
package com.welremex.quickbuild.plugin.report.engine.web.event;

import org.apache.wicket.ajax.AjaxRequestTarget;

public class AjaxUpdatingEvent<T> implements Event {

	private static final long serialVersionUID = 1L;

	private final AjaxRequestTarget target;
	
	private final T data;
	
	public AjaxUpdatingEvent(AjaxRequestTarget target, T data) 
	{
		this.target = target; 
		this.data = data;
	}

	public AjaxRequestTarget getTarget() 
	{
		return target;
	}

	public T getData() {
		return data;
	}
	
	
	
}
