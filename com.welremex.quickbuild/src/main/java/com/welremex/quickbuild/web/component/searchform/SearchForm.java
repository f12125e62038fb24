package com.welremex.quickbuild.web.component.searchform;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.time.Duration;

/**
 * A search box which broadcasts SearchTextChanged to the page while the user types, and a place
 * for an actions button beside it.
 */
@SuppressWarnings("serial")
public class SearchForm extends Panel {

	private String searchText;
	
	private String placeholder;
	
	public SearchForm(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				// Searching happens while typing, so pressing enter must not submit the page.
				tag.put("onsubmit", "return false;");
			}
			
		};
		add(form);
		
		TextField<String> input = new TextField<String>("searchText", new PropertyModel<String>(this, "searchText")) {

			@Override
			protected void onComponentTag(ComponentTag tag) {
				super.onComponentTag(tag);
				if (placeholder != null)
					tag.put("placeholder", placeholder);
			}
			
		};
		input.add(new AjaxFormComponentUpdatingBehavior("onkeyup") {

			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				send(getPage(), Broadcast.BREADTH, new SearchTextChanged(target, searchText));
			}
			
		}.setThrottleDelay(Duration.milliseconds(500)));
		form.add(input);
		
		add(createActionsButton("actions"));
	}
	
	/**
	 * Text shown in the empty search box.
	 */
	public SearchForm placeholder(String placeholder) {
		this.placeholder = placeholder;
		return this;
	}
	
	public String getSearchText() {
		return searchText;
	}
	
	/**
	 * Creates the component shown beside the search box; nothing by default.
	 * 
	 * @param componentId
	 * 			id the component must use
	 */
	protected Component createActionsButton(String componentId) {
		return new WebMarkupContainer(componentId).setVisible(false);
	}
	
}
