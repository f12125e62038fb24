/*
 * Shows one ajax link per time span and remembers which span is selected. A click on a different
 * span stores that span and passes it to the subclass through onTimeSpanChanged; a click on the
 * selected span does nothing. The selected link gets the class checked, which is worked out again
 * at each render from the stored span.
 */
package com.welremex.quickbuild.plugin.alert.engine.web.components;

import com.welremex.quickbuild.plugin.alert.engine.util.TimeSpan;
import com.welremex.quickbuild.web.component.AjaxTextLink;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.list.Loop;
import org.apache.wicket.markup.html.list.LoopItem;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

@SuppressWarnings("serial")
public abstract class TimeSpanButtonGroup extends Panel {
	
	private TimeSpan timespan;
	
	public TimeSpanButtonGroup(String id, TimeSpan timespan) {
		super(id);
		
		this.timespan = timespan;

		// Gives the panel a markup id so an ajax target can re-render it after a change.
		setOutputMarkupId(true);
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new Component[]{newPeriodButtons("periods")});
	}
	
	static final TimeSpan[] PERIODS = new TimeSpan[]{TimeSpan.LAST_HOUR, TimeSpan.LAST_2_HOURS, 
		TimeSpan.LAST_4_HOURS, TimeSpan.LAST_DAY, TimeSpan.LAST_WEEK, TimeSpan.LAST_MONTH};
	
	protected TimeSpan[] getTimeSpans() {
		return PERIODS;
	}
	
	protected Component newPeriodButtons(String id) {
		// The loop count is read from getTimeSpans at each render, so an override that returns
		// another array changes the number of buttons.
		return new Loop(id, new AbstractReadOnlyModel<Integer>() {
			
			@Override
			public Integer getObject() {
				return getTimeSpans().length;
			}
			
		}) {

			@Override
			protected void populateItem(LoopItem item) {
				final int index = item.getIndex();
				
				AjaxLink<?> link = new AjaxTextLink<Void>("link", getTimeSpans()[index].getDisplayName()) {

					@Override
					public void onClick(AjaxRequestTarget target) {
						TimeSpan timespan = getTimeSpans()[index];
						// Spans are compared by reference, so only the same instance counts as
						// already selected.
						if(timespan == TimeSpanButtonGroup.this.timespan) 
							return;
						TimeSpanButtonGroup.this.timespan = timespan;
						
						onTimeSpanChanged(target, timespan);
					}
					
				};
				
				link.add(new Behavior[]{AttributeAppender.append("class", new AbstractReadOnlyModel<String>() {
					
					@Override
					public String getObject() {
						// Here timespan is the panel's field, so after a click and a re-render the
						// mark moves to the new span.
						if(getTimeSpans()[index] == timespan)
							return "checked";
						else
							return "";
					}
					
				})});
				
				item.add(new Component[]{link});
			}
		};
	}

	protected abstract void onTimeSpanChanged(AjaxRequestTarget target, TimeSpan timespan);
}
