package com.welremex.quickbuild.web.behavior;

import java.util.Date;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.util.visit.IVisit;

/**
 * Marks a component to be re-rendered by the Ajax polling of BasePage when it has changed since
 * the last refresh. The component gets a markup id so that it can be replaced.
 */
@SuppressWarnings("serial")
public abstract class RefreshBehavior extends Behavior {

	@Override
	public void bind(Component component) {
		super.bind(component);
		component.setOutputMarkupId(true);
	}

	/**
	 * Called on each poll while the component is visited, with the component pushed as the
	 * current one of Context.
	 * 
	 * @param visit
	 * 			visit of the component tree; the poll does not go below a refreshed component
	 * @param lastRefreshDate
	 * 			when the page was last refreshed
	 * @return
	 * 			whether the component changed after the last refresh
	 */
	public abstract boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate);
	
}
