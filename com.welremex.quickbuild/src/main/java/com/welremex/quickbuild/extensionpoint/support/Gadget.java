package com.welremex.quickbuild.extensionpoint.support;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.BasePage;
import com.welremex.quickbuild.web.page.dashboard.DashboardPage;
import com.welremex.quickbuild.web.page.dashboard.FailsafeGadget;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a gadget in dashboard page.
 *
 */
public abstract class Gadget extends TypeInstance {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(Gadget.class);
	
	private String title;

	@Editable(order=1, description="Give a title to this gadget instance.")
	@Name
	@Scriptable
	@ScriptApi
	@NotEmpty
	public String getTitle() {
		return title;
	}
	
	/**
	 * Only a DashboardPage can be current here, because of the cast. The title is interpolated
	 * when the dashboard owner may run scripts. Otherwise a title containing script is replaced by
	 * a fixed message, and plain titles pass through.
	 */
	public String getInterpolatedTitle() {
		DashboardPage page = (DashboardPage) BasePage.get();
		if (SecurityHelper.isScriptAllowed(page.getActiveDashboard().getUser())) {
			try {
				return ScriptEngine.instance.interpolate(getTitle(), Context.buildEvalContext(this, null));
			} catch (Exception e) {
				logger.error("Error interpolating gadget title.", e);
				return "Error interpolating gadget title. Check server log for details.";
			}
		} else if (ScriptEngine.instance.interpolative(getTitle())) {
			return "Title contains script but it is created by not trusted user.";
		} else {
			return getTitle();
		}
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Render header of this gadget.
	 * <p>
	 * @param componentId
	 * 			component id of rendered header        
	 * @return
	 * 			rendered header component
	 */
	public Component renderHead(String componentId) {
		return new Label(componentId, getInterpolatedTitle());
	}
	
	/**
	 * Render body of this gadget.
	 * <p>
	 * @param panelId
	 * 			panel id of rendered body
	 * @return
	 * 			rendered panel
	 */
	public abstract Component renderBody(String panelId);
	
	/**
	 * Get css class to be applied to the gadget.
	 * 
	 * @return
	 * 			css class of the gadget
	 */
	public String getCssClass() {
		return null;
	}
	
	/**
	 * Construction gadget from DOM. This method can be considered as the constructor
	 * of {@link Gadget}.
	 * 
	 * @param dom
	 * 			DOM exported from a gadget instance
	 * @return
	 * 			constructed gadget
	 */
	public static Gadget fromDOM(VersionedDocument dom) {
		try {
			// The bean class comes from the DOM. It is kept only if an installed GadgetProvider
			// declares exactly that class.
			Gadget gadget = (Gadget) dom.toBean();
			
			boolean found = false;
			PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
			for (GadgetProvider provider: pluginManager.getExtensions(GadgetProvider.class)) {
				if (provider.getGadgetClass() == gadget.getClass()) {
					found = true;
					break;
				}
			}
			// Without a provider, a FailsafeGadget keeps the stored title and shows the error, so
			// the dashboard still loads.
			if (!found) {
				String errorMessage = "Can not find provider of gadget class: " + gadget.getClass().getName();
				gadget = new FailsafeGadget(dom.getRootElement().elementTextTrim("title"), errorMessage);
			}
			return gadget;
		} catch (Exception e) {
			// The title is read from the raw XML, because the bean could not be built.
			logger.error("Error constructing gadget from DOM.", e);
			return new FailsafeGadget(dom.getRootElement().elementTextTrim("title"), 
					e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public static Gadget newInstance(String gadgetClassName) {
		try {
			Class<? extends Gadget> gadgetClass = (Class<? extends Gadget>) Class.forName(gadgetClassName);
			return gadgetClass.newInstance();
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
}
