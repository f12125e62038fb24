/*
 * Delivers an event to Wicket components by reflection. A broadcast first picks a mediator panel:
 * either the one given, or the nearest ancestor of the source that implements EventMediator, with
 * the search stopping at a BasePage. It then calls the mediator's own onEvent and the onEvent of
 * each EventObserver among its descendants. For each target it looks for an onEvent taking the
 * event's own class first, then one taking AjaxUpdatingEvent.
 */
package com.welremex.quickbuild.plugin.report.engine.web.event;

import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

public class EventBroadcaster implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Component source;
	
	private final Panel mediator;

	public EventBroadcaster(Component source) {
		this.source = source;
		this.mediator = null;
	}
	
	public EventBroadcaster(Component source, Panel mediator) {
		this.source = source;
		this.mediator = mediator;
	}
	
	public static void broadcastEvent(Component source, Event event) {
		broadcastEvent(source, null, event);
	}
	
	public static void broadcastEvent(Component source, Panel mediator, Event event) {
		new EventBroadcaster(source, mediator).broadcast(EventObserver.class, event);
	}

	public void broadcast(Event event) {
		broadcast(EventObserver.class, event);
	}
	
	@SuppressWarnings("rawtypes") 
	public void broadcast(Class<? extends EventObserver> receiverType, Event event) {
		// With no mediator given, walk up the parent chain; reaching a BasePage first leaves no
		// mediator, so nothing is delivered.
		Panel m = mediator;
		if (m == null) {
			Component c = source;
			while (!(c instanceof BasePage) && !(c instanceof EventMediator))
				c = c.getParent();
			if (c instanceof BasePage)
				m = null;
			else
				m = (Panel) c;
		}
		if (m != null) { 
			// The mediator receives the event before its descendants, whether or not it implements
			// EventObserver.
			invokeListener(m, event);
			m.visitChildren(new BroadcastingVisitor(event));
		}
	}
	
	private class BroadcastingVisitor implements IVisitor<Component, EventObserver> {

		final Event event;

		public BroadcastingVisitor(Event event) {
			this.event = event;
		}

		/**
		 * Non-observer components are skipped, but the visit is never stopped, so traversal still
		 * continues into their children.
		 */
		public void component(Component object, IVisit<EventObserver> visit) {
			if (object instanceof EventObserver) {
				invokeListener(object, event);
			}
		}

	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void invokeListener(Component component, Event event) {
		Method listener;
		Class<Component> clazz = (Class<Component>) component.getClass();
		// Tries an onEvent declared for the event's own class, then one declared for
		// AjaxUpdatingEvent; if neither is found, the component is skipped without error.
		if ((listener = ClassUtils.getMethodIfAvailable(clazz,
				EventObserver.ON_EVENT, new Class<?>[] {event.getClass()})) == null) {
			listener = ClassUtils.getMethodIfAvailable(clazz,
					EventObserver.ON_EVENT, new Class<?>[] {AjaxUpdatingEvent.class});
		}
		
		
		if (listener != null) {
			try {
				// Making the method accessible lets non-public handlers be called; reflection
				// failures and exceptions thrown inside the handler are rethrown unchecked.
				listener.setAccessible(true);
				listener.invoke(component, event);
			} catch (IllegalArgumentException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} catch (IllegalAccessException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} catch (InvocationTargetException e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
	}

}
