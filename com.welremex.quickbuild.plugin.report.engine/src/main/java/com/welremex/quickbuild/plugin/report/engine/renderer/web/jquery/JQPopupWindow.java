/*
 * Wraps user content in a jqModal dialog. A "jqContainer" div holds a "title" label and a
 * "content" slot, and a script label emits the JavaScript that turns the container into a
 * draggable, resizable jqModal window. getScript produces that script at render time and embeds
 * getOptions, which in turn embeds getTriggers. Changes to modal or to the triggers made before
 * rendering therefore end up in the markup. Callers fill the slot with setContent, then open or
 * close the window through show and close on an Ajax request.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * A div panel that can be configured to appear in a modal window above all other
 * content.
 * 
 */
public class JQPopupWindow extends Panel {

	/**
	 * for serialization
	 */
	private static final long serialVersionUID = 5299533110623539385L;

	/**
	 * jQuery selector used as the jqm trigger when no trigger components are given.
	 */
	public static final String DEFAULT_TRIGGER = "modalTrigger";

	/**
	 * A surrounding frame for the content. Required for jqm.
	 */
	private WebMarkupContainer container;

	/** A place holder for users content. */
	private Component content;

	/**
	 * Configurable jqModal behavior
	 */
	private boolean modal = true;

	/**
	 * The constructor replaces this list. The shorter constructors pass an empty list, which makes
	 * getTriggers fall back to DEFAULT_TRIGGER.
	 */
	private List<Component> triggers = new ArrayList<Component>();

	public JQPopupWindow(String id) {
		// Uses a non-breaking space as the title, so the title label is visible but blank.
		this(id, "&nbsp;");
	}

	public JQPopupWindow(String id, IModel model, String title) {
		this(id, model, title, true, Collections.EMPTY_LIST);
	}

	public JQPopupWindow(String id, String title) {
		this(id, null, title, true, Collections.EMPTY_LIST);
	}

	public JQPopupWindow(String id, IModel model, String title,
			boolean isModal, List<Component> components) {
		super(id, model);

		modal = isModal;
		triggers = components;

		setOutputMarkupId(true);
		add(new JQModalBehavior());

		add(container = new WebMarkupContainer("jqContainer"));
		container.setOutputMarkupId(true);
		setTitle(title);

		content = new WebMarkupContainer("content");
		content.setOutputMarkupId(true);
		container.add(content);

		// Escaping is off, so the script is written as raw JavaScript; the model calls getScript
		// on every render.
		add(new Label("script", new AbstractReadOnlyModel() {
			private static final long serialVersionUID = -2135993358758340308L;

			@Override
			public Object getObject() {
				return JQPopupWindow.this.getScript();
			}
		}).setEscapeModelStrings(false));
	}

	protected String getOptions() {
		StringBuilder options = new StringBuilder();
		// Example: with modal true and no triggers, the result is modal:true, onShow: myShow,
		// onHide: myHide, overlay: 50, trigger: 'modalTrigger'.
		options.append("modal:").append(modal);
		options.append(", ");
		options.append("onShow: myShow, ");
		options.append("onHide: myHide, ");

		options.append("overlay: 50, ");
		options.append("trigger: '").append(getTriggers()).append("'");
		return options.toString();
	}

	protected String getScript() {
		StringBuilder options = new StringBuilder();

		String modalId = container.getMarkupId();
		// Uses the current content's markup id, so it points at whichever component setContent
		// last installed.
		String contentId = getContent().getMarkupId();
		options.append("$().ready(function() ");
		options.append("{");

		String clearContent = new StringBuilder()
		.append("$('#")
		.append(contentId)
		.append("').empty(); ")
		.append("$('#")
		.append(contentId)
		.append("').html(\"")
		.append("<div style='text-align:center;'><img class='loading' src='/images/ajax-indicator.gif' width='32' height='32'/></div>\");")
		.toString();
		// On hide, the window is hidden and its overlay removed. The content is emptied and
		// replaced by a loading image, so the next show starts from the indicator until the
		// content is re-rendered.
		options.append("var myHide=function(hash) { hash.w.hide(); hash.o.remove(); ").append(clearContent).append(" };");
		options.append("var myShow = function(hash) {");
		options.append("hash.w.css('opacity', 1).show(); ");
		options.append("hash.w.center();};");
		options.append("$('#").append(modalId).append("')");
		options.append(".jqDrag('.jqDrag')");
		options.append(".jqResize('.jqResize')");
		options.append(".jqm(").append("{").append(getOptions()).append("}");
		options.append(");");

		options.append("});");

		return options.toString();
	}

	/**
	 * Joins the trigger components' markup ids into one selector. For ids a and b, the loop builds
	 * "#a,#b," and the last character is cut to give "#a,#b".
	 */
	protected String getTriggers() {
		if (triggers == null || triggers.size() == 0)
			return DEFAULT_TRIGGER;
		else {
			String result = "";
			for (Component com : triggers) {
				result += ("#" + com.getMarkupId() + ",");
			}
			// drop the trailing comma
			result = result.substring(0, result.length() - 1);
			return result;
		}
	}

	public void close(AjaxRequestTarget target) {
		if (target != null) {
			target.appendJavaScript("$('#" + container.getMarkupId()
					+ "').jqmHide();");
		}
	}

	/**
	 * Opens the window on the client and re-renders the content and the title in the same
	 * response; a null target does nothing.
	 */
	public void show(AjaxRequestTarget target) {
		if (target != null) {
			target.appendJavaScript("$('#" + container.getMarkupId()
					+ "').jqmShow();");
			target.addComponent(getContent());
			target.addComponent(container.get("title"));
		}
	}

	/**
	 * The component must have the id "content". It also becomes the content field, which show and
	 * getScript use.
	 */
	public void setContent(Component component) {
		if (!component.getId().equals(getContentId()))
			throw new WicketRuntimeException("Replacable Panel Id is wrong!");
		content = component;
		content.setOutputMarkupPlaceholderTag(true);
		content.setOutputMarkupId(true);
		content.setVisible(true);
		container.replace(component);
	}

	/**
	 * A null title still adds a label, but a hidden one. Escaping is off, so the title can contain
	 * markup such as the default &nbsp;.
	 */
	public void setTitle(String title) {
		container.addOrReplace(
				new Label("title", title).setOutputMarkupId(true)
				.setEscapeModelStrings(false).setVisible(
						title != null));
	}

	/**
	 * Each call appends another class, separated by a space, to the container's class attribute.
	 */
	public void addCssClass(String cssClass) {
		container.add(new AttributeAppender("class", new Model(cssClass),
				" "));
	}

	/** Accessors. */

	public WebMarkupContainer getContainer() {
		return container;
	}

	public Component getContent() {
		return content;
	}

	public String getContentId() {
		return "content";
	}

	public boolean isModal() {
		return modal;
	}

	public void setModal(boolean modal) {
		this.modal = modal;
	}

}
