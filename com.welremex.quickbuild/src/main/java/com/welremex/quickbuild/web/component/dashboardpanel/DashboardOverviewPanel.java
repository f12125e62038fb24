package com.welremex.quickbuild.web.component.dashboardpanel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

/**
 * Overview panel laying out dashboard modules side by side.
 *
 */
@SuppressWarnings("serial")
public class DashboardOverviewPanel extends Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Panel id of the module panel.
	 */
	public static final String MODULE_PANEL_ID = "module";
	
	private IModel modulesModel;
	
	public DashboardOverviewPanel(String id) {
		super(id);

		// Modules come lazily from getOverviewModules and are reloaded after each detach.
		modulesModel = new LoadableDetachableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			protected Object load() {
				return getOverviewModules();
			}
			
		};
		
		addModules();
	}
	
	/**
	 * Unlike the other constructors, this one does not add the list view; addModules is public for
	 * that.
	 */
	public DashboardOverviewPanel(String id, IModel modulesModel) {
		super(id);
		
		this.modulesModel = modulesModel;
	}
	
	@SuppressWarnings("unchecked")
	public DashboardOverviewPanel(String id, AbstractDashboardModulePanel[] modules) {
		this(id, null, modules);
	}
	
	public DashboardOverviewPanel(String id, IModel model, AbstractDashboardModulePanel[] modules) {
		super(id, model);
		
		// The array is wrapped as a serializable list so a plain Model can hold it.
		this.modulesModel = new Model((Serializable) Arrays.asList(modules));
		addModules();
	}
	
	protected List<AbstractDashboardModulePanel> getOverviewModules() {
		return Collections.emptyList();
	}
	
	/**
	 * Adds the list view rendering all modules in one row. Each module gets an equal share
	 * of the width; all but the last float left with a 1% gap, the last floats right.
	 */
	public void addModules() {
		ListView listView = new ListView("modules", modulesModel) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem item) {
				final List<AbstractDashboardModulePanel> modules = (List<AbstractDashboardModulePanel>) getList();
				
				// Widths plus 1% gaps add up to 99%. For 3 modules, (0.99-0.02)/3 = 32.33% each, and
				// 3×32.33 + 2 = 99. A single module takes 100%. An empty list gives an infinite value, but
				// no item renders.
				final double percent = modules.size()==1?
						1: (0.99-0.01*(modules.size()-1))/modules.size();
				final int last = modules.size() - 1;
				AbstractDashboardModulePanel panel = (AbstractDashboardModulePanel) item.getModelObject();
				String style = "width: " + percent*100 + "%;";
				// The last module floats right with no margin, so the row ends flush.
				if (item.getIndex()==last)
					style += "float: right; margin-right: 0pt;";
				else 
					style += "float: left; margin-right: 1%;";
				item.add(new AttributeAppender("style", Model.of(style), " "));
				item.add(panel);
			}
			
		};
		listView.add(new AttributeAppender("class", new AbstractReadOnlyModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public Object getObject() {
				String css = getCssClass();
				if (StringUtils.isEmpty(css))
					return "";
				return getCssClass();
			}
			
		}, " "));
		
		add(listView);
	}
	
	/**
	 * This method is used to return the css class for the overview panel.
	 * 
	 * @return
	 * 	The css class string for the report overview panel.
	 */
	protected String getCssClass() {
		return null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// The model can be null when the IModel constructor was given null.
		if (modulesModel != null)
			modulesModel.detach();
	}

}
