/*
 * Builds the title, content and footer of one dashboard module from the DashboardModule settings
 * and a RendererContext model. The title gets the report set appended unless the report set is
 * DEFAULT. The content is the module renderer's report panel, sharing this panel's context model.
 * The footer links either to a tab of the build page or to an interpolated URL.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.dashboard;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.web.LinkPanel;
import com.welremex.quickbuild.web.component.dashboardpanel.BaseDashboardModulePanel;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.page.build.BuildPage;

import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class DashboardModulePanel extends BaseDashboardModulePanel {

	private static final long serialVersionUID = 1L;

	final DashboardModule module;
	
	public DashboardModulePanel(DashboardModule module, 
			IModel<RendererContext> model) {
		super(model);
		this.module = module;
	}
	
	public String getReportSet() {
		RendererContext context = (RendererContext) getDefaultModelObject();
		return context.getReportSet();
	}

	@Override
	protected Component getTitleComponent(String id) {
		if (Strings.isNullOrEmpty(module.getTitle())) {
			return new WebMarkupContainer(id).setVisible(false);
		} else {
			String title = module.getTitle();
			// Compared case-insensitively. Example: title "Tests" with report set "nightly"
			// becomes "Tests (nightly)".
			if (!"DEFAULT".equalsIgnoreCase(getReportSet()))
				title = title + " ("+ getReportSet() + ")";
			return new Label(id, title);
		}
	}

	public RendererContext getContext() {
		return (RendererContext) getDefaultModelObject();
	}

	@Override
	protected Component getContentComponent(String id) {
		if (module.getRenderer() == null)
			return new WebMarkupContainer(id).setVisible(false);
		// The renderer gets this panel's own model, so it sees the same report set and context.
		return module.getRenderer().createReportPanel(id, (IModel<RendererContext>) getDefaultModel());
	}

	@Override
	protected String getContentExtraCss() {
		return module.getCss();
	}

	@Override
	protected Component getFooterComponent(String id) {
		String toTab = module.getToTab();
		String toUrl = module.getToUrl();
		// toTab takes precedence when both a tab and a URL are set.
		if (!Strings.isNullOrEmpty(toTab)) {
			return new LinkPanel(id, "View Report", true) {
				
				private static final long serialVersionUID = 1L;

				@Override
				protected AbstractLink createLink(String id) {
					return new Link<Void>(id) {

						private static final long serialVersionUID = 1L;

						@SuppressWarnings("unchecked")
						@Override
						public void onClick() {
							// Clears the session filter and selects the module's category before
							// navigating, so the target page opens without a leftover filter.
							SessionData.get().setFilter(null);
							SessionData.get().setCategoryId(module.getRenderer().
									getCategory().getId());
							
							// The tab path is the category's tab id followed by the target tab id,
							// both derived from titles by Tab.title2id.
							PageParameters params = 
								BuildPage.params4(DashboardModulePanel.this.getBuild().getId(), new String[] {
										Tab.title2id(module.getCategory().getName()), 
										Tab.title2id(module.getToTab())});
							params.add("reportset", DashboardModulePanel.this.getReportSet());
							setResponsePage(BuildPage.class, params);
						}
					};
				}
			};
		} else if (!Strings.isNullOrEmpty(toUrl)) {
			// The URL template can refer to "build" and "configuration".
			Map<String, Object> map = new HashMap<String, Object>();
			Build build = getBuild();
			map.put("build", build);
			map.put("configuration", build.getConfiguration());
			
			String url = ReportHelper.interpolate(toUrl, map);
			
			StringBuffer sb = new StringBuffer();
			// the link is rendered unescaped, so the interpolated url is escaped for the attribute
			sb.append("<a href='").append(org.apache.wicket.util.string.Strings.escapeMarkup(url)).append("'>View Report")
				.append("</a>");
			return new Label(id, sb.toString()).setEscapeModelStrings(false);
		} else {
			// Returns null when neither a target tab nor a URL is set.
			return null;
		}
    }

	/**
	 * The build comes from Context.getBuild, not from the renderer context; subclasses may
	 * override.
	 */
	protected Build getBuild() {
		return Context.getBuild();
	}

}
