package com.welremex.quickbuild.web.component.dashboardpanel;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * The base panel for the report module. This panel has all the common part of the module and 
 * can be inherited to show different types of content of the module through the panel.
 *
 */
@SuppressWarnings("serial")
public class BaseDashboardModulePanel extends AbstractDashboardModulePanel {

	private static final long serialVersionUID = 1L;

	public BaseDashboardModulePanel() {
		this(null);
		this.setOutputMarkupId(true);
	}
	
	public BaseDashboardModulePanel(IModel model) {
		super(model);
		this.setOutputMarkupId(true);
		
		// The class is resolved through a model at render time, so a subclass override of
		// getCssClass applies. An empty value appends nothing.
		add(new AttributeAppender("class", new AbstractReadOnlyModel() {

					private static final long serialVersionUID = 1L;

					@Override
					public Object getObject() {
						if (StringUtils.isEmpty(getCssClass()))
							return "";
						return getCssClass();
					}
					
				}, " "));
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// These hooks run here rather than in the constructor so that subclass overrides see their
		// own fields already initialized.
		Component component = getTitleComponent("title");
			if (component != null) {
				add(component);
			} else {
				// A hidden placeholder keeps the "title" id present for the markup.
				add(new WebMarkupContainer("title").setVisible(false));
			}
	
		component = getContentComponent("content");
			if (component != null) {
				// Extra CSS goes only on the content component, and only when non-empty.
				if (!StringUtils.isEmpty(getContentExtraCss())) 
					component.add(new AttributeAppender("class", Model.of(getContentExtraCss()), " "));
				add(component);
			} else {
				add(new WebMarkupContainer("content").setVisible(false));
			}
		
		component = getFooterComponent("footer");
			// The footer container is always added. Without a footer it holds an empty "footer"
			// and gets class "no_footer" for styling.
			WebMarkupContainer footerContainer = new WebMarkupContainer("footerContainer");
			add(footerContainer);
			if (component != null) {
				footerContainer.addOrReplace(component);
			} else {
				footerContainer.add(new WebMarkupContainer("footer"));
				footerContainer.add(AttributeAppender.append("class", "no_footer"));
			}
	}
	
	/**
	 * The component used to show the title of the report module.
	 * 
	 * @param id
	 * 	The id of the component.
	 * @return
	 * 	The title part component.
	 */
	protected Component getTitleComponent(String id) {
		return new Label(id, "Report Head");
	}
	
	protected Component getContentComponent(String id) {
		return null;
	}
	
	protected Component getFooterComponent(String id) {
		return null;
	}

	/**
	 * This method is used to return the css class of the panel to adjust the display,
	 * like how many rows a panel would like to take.
	 * 
	 * @return
	 * 	The css class string for the report module panel.
	 */
	protected String getCssClass() {
		return null;
	}
	
	protected String getContentExtraCss() {
		return null;
	}
}
