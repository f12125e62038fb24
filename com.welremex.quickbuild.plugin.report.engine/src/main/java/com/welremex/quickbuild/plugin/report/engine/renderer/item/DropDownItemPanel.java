/*
 * Renders a dropdown item as a clickable trigger, either an image link or a text link. When the
 * item is enabled for the current row, the panel attaches a popup whose content the item builds on
 * request. The constructor hands the ItemContext model to the panel first, and createTrigger reads
 * it back through the default model, so the trigger can only be built after super has run. A
 * disabled item either hides an image trigger or marks a text trigger with the disabled CSS class.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.web.ImageLinkPanel;
import com.welremex.quickbuild.plugin.report.engine.web.LinkPanel;
import com.welremex.quickbuild.web.behavior.PopupBehavior;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class DropDownItemPanel extends Panel implements IAjaxIndicatorAware {
	private static final long serialVersionUID = 1L;
	final DropDownItem item;
	public DropDownItemPanel(String id, final DropDownItem item, final IModel<ItemContext> model) {
		super(id, model);
		this.item = item;
		ItemContext context = model.getObject();
		
		Component trigger = createTrigger("trigger");
		add(trigger);
								
		if (item.isEnabled(context)) {
			trigger.add(new PopupBehavior(){
				@Override
				protected Component getPopup(String componentId) {
					// The item builds the content each time the popup asks for it, using the same
					// context model as the trigger. The extra class is appended only when the item
					// defines dropdown CSS, giving for example class dropdown wide.
					Component dropdown = item.createDropDownContent(componentId, model);
					if (!Strings.isNullOrEmpty(item.getDropdownCss())) 
						dropdown.add(new AttributeAppender("class", Model.of("dropdown " + item.getDropdownCss()), " "));
					
					return dropdown;
				} 
			}.hoverMode(item.isHoverMode()));
			add(trigger);
		} else if (item.useImage()) {
			trigger.setVisible(false);
		} else {
			trigger.add(new AttributeAppender("class", Model.of("disabled"), " "));
		}
	}
	
	public Component createTrigger(String id) {
		ItemContext context = (ItemContext) getDefaultModelObject(); 
		String text = item.getText(context);
		
		Component c;
		if (item.useImage()) {
			String imagePath = "/images";
			// Joins the image URL under /images with exactly one slash, so report/one-chart.gif
			// and /report/one-chart.gif both become /images/report/one-chart.gif. The URL must be
			// non-empty here because its first character is read.
			if (item.getImageUrl().charAt(0) == '/')
				imagePath += item.getImageUrl();
			else
				imagePath += "/" + item.getImageUrl();
			
			c = new ImageLinkPanel(id, Model.of(imagePath)) {

				private static final long serialVersionUID = 1L;

				@Override
				protected AbstractLink createLink(final String id) {
					return createTriggerLink(id);
				} 
			};

		} else {
			c = new LinkPanel(id, text, item.isEscaped()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				protected AbstractLink createLink(String id) {
					return createTriggerLink(id);
				}
			};
		}	
		// CSS classes are appended with a space separator and the colour is appended to any
		// existing style with a semicolon, while the tooltip replaces the title attribute
		// outright.
		String css = item.getCss();
		if (!Strings.isNullOrEmpty(css))
			c.add(new AttributeAppender("class", Model.of(css), " "));
		String color = item.getColor(context);
		if (!Strings.isNullOrEmpty(color))
			c.add(new AttributeAppender("style", Model.of("color: " + color), ";"));
		
		String tooltip = item.getTooltip(context);
		if (!Strings.isNullOrEmpty(tooltip)) 
			c.add(new AttributeModifier("title", Model.of(tooltip))); 
		return c; 
	}
	
	/**
	 * Both trigger variants get their link from here, and this default link has no click handling
	 * of its own, so overriding this method is how a trigger gains behaviour.
	 */
	protected AbstractLink createTriggerLink(String id) {
		return new AbstractLink(id) {
			private static final long serialVersionUID = 1L;
		};
	}
	
	public String getAjaxIndicatorMarkupId() {
		return "empty-ajax-indicator";
	}
}
