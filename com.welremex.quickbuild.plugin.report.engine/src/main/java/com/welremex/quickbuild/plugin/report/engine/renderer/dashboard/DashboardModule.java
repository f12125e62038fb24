/*
 * One dashboard module defined by a "module" XML element: a title, a CSS class, an optional target
 * tab or URL, and an optional nested renderer. fromXML builds that renderer and forces it into
 * dashboard mode, content-only and ignoring the session filter. createModulePanel wraps the module
 * in a DashboardModulePanel, which builds the title, content and footer from these settings.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.dashboard;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.util.TypedObjects;
import com.welremex.quickbuild.web.component.dashboardpanel.AbstractDashboardModulePanel;

import org.apache.wicket.model.IModel;
import org.dom4j.Element;

public class DashboardModule extends AbstractCategoryItem {

	private static final long serialVersionUID = 1L;
	
	@Alias
	private String title;

	/**
	 * Aliased as "to"; DashboardModulePanel links to this tab of the build page.
	 */
	@Alias(name="to")
	private String toTab;
	
	@Alias
	private String css;
	
	@Alias
	private String toUrl;

	private AbstractRenderer renderer;

	/**
	 * Only the dashboard renderer's category is used; the renderer itself is not stored.
	 */
	public DashboardModule(DashboardRenderer renderer) {
		super(renderer.getCategory());
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	public AbstractDashboardModulePanel createModulePanel(IModel<RendererContext> contextModel) {
		return new DashboardModulePanel(this, contextModel);
	}

	@Override
	public String getElementName() {
		return "module";
	}
	
	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		Element e = node.element("renderer");
		// Without a nested renderer the field stays null, and DashboardModulePanel then hides the
		// content.
		if (e != null) {
			renderer = TypedObjects.createTypedObject(e, 
				AbstractRenderer.class, null, category);
			renderer.fromXML(e);
			// These settings come after the renderer's own fromXML, so they override anything its
			// XML set.
			renderer.setMode(RendererMode.DASHBOARD);
			renderer.setContentOnly(true);
			renderer.setIgnoreSessionFilter(true);
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getToTab() {
		return toTab;
	}

	public void setToTab(String toTab) {
		this.toTab = toTab;
	}

	public String getToUrl() {
		return toUrl;
	}

	public void setToUrl(String toUrl) {
		this.toUrl = toUrl;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}

	public AbstractRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(AbstractRenderer renderer) {
		this.renderer = renderer;
	}

}
