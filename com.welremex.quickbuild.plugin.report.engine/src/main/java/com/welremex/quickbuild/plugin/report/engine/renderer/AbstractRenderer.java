/*
 * Base for a category's report renderers, read from a "renderer" XML element. fromXML lets the
 * parent class read the element first, then defaults the tab name to the title, builds a
 * ReportDataSource from a data-source child and gathers stats queries from stats-sql children.
 * render picks the panel: content-only renderers return the subclass's createReportPanel, wrapped
 * in a LazyLoadPanel when lazyload is set, and the rest get createDefaultPanel. When the mode is
 * unset, it is taken from the chain of parent renderers.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ReportRenderer;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.web.component.LazyLoadPanel;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.dom4j.Element;

/**
 * Will render the underlying report nodes in specified mode. 
 *
 */
public abstract class AbstractRenderer extends AbstractCategoryItem implements ReportRenderer {

	private static final long serialVersionUID = 1L;

	@Alias
	private String id;

	@Alias
	private int order = 999;
	
	@Alias
	private String title;

	@Alias
	private String tabName;

	@Alias
	private String description;

	/**
	 * Starts at BUILD, so getMode only consults parent renderers after the mode has been set to
	 * null.
	 */
	@Alias
	private RendererMode mode = RendererMode.BUILD;

	@Alias
	private boolean contentOnly = false;

	@Alias
	private String css;
	
	// if set, a content-only renderer loads its report panel lazily
	@Alias
	private boolean lazyload = false;
	
	@Alias
	private boolean inDropDown = false;
	
	@Alias
	private boolean ignoreSessionFilter = false;

	@Alias
	private String script;
	
	private boolean isInGadget = false;
	
	private ReportDataSource dataSource;
	
	/**
	 * Appended to by fromXML and setUseDefaultStats; getStatsQueries hands out an immutable copy,
	 * while setStatsQueries keeps the caller's list itself.
	 */
	private List<StatsQuery> statsQueries = Lists.newArrayList();
	
	private AbstractRenderer parentRenderer;

	public AbstractRenderer(ReportCategory category) {
		super(category);
	}

	/**
	 * Hook for subclasses to load their settings; called by them, not by this class.
	 */
	protected void onInitialize() {
	}

	@Override
	public boolean isApplicable() {
		return true;
	}

	public abstract Panel createReportPanel(String markupId, IModel<RendererContext> context);

	/**
	 * ReportHelper.isShowReports on the category decides between the full DefaultReportPanel and a
	 * ReportDisabledPanel; render never sends contentOnly renderers through this method.
	 */
	public Panel createDefaultPanel(String id, IModel<RendererContext> context) {
		if (ReportHelper.isShowReports(getCategory()))
			return new DefaultReportPanel(id, this, context);
		else 
			return new ReportDisabledPanel(id);
	}
	
	@Override
	public Panel render(String id, final IModel<RendererContext> context) {
		if (contentOnly) {
			if (isLazyload()) {
				 // createReportPanel is deferred until LazyLoadPanel asks for its component, using
				 // the markup id it supplies and the context captured here.
				 return new LazyLoadPanel(id) {
					private static final long serialVersionUID = 1L;

					public Component getLazyLoadComponent(String id) {
						return createReportPanel(id, context);
					}
				 };
			} else {
				return createReportPanel(id, context);
			}
		} else {
			return createDefaultPanel(id, context);
		}
	}

	@Override
	public String getElementName() {
		return "renderer";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * An empty or null tabName falls back to the title, which may itself be null.
	 */
	public String getTabName() {
		if (Strings.isNullOrEmpty(tabName))
			return title;
		else
			return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the first non-null mode up the parent chain: a renderer and its parent with null
	 * mode under a grandparent set to BUILD yield BUILD, and a chain with no mode anywhere yields
	 * null.
	 */
	public RendererMode getMode() {
		if (mode == null) {
			AbstractRenderer parent = parentRenderer;
			while (parent != null) {
				if (parent.getMode() != null)
					return parent.getMode(); 
				parent = parent.getParentRenderer();
			}
			return null;
		} else {
			return mode;
		}
	}

	public void setMode(RendererMode mode) {
		this.mode = mode;
	}

	public boolean isContentOnly() {
		return contentOnly;
	}

	public void setContentOnly(boolean contentOnly) {
		this.contentOnly = contentOnly;
	}

	public ReportDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(ReportDataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		
		if (Strings.isNullOrEmpty(tabName))
			tabName = title;
		
		// The data source is read before stats-sql because a useDefault entry looks up the
		// metadata of dataSource's main table, so such an entry needs a data-source element to be
		// present.
		Element e = node.element("data-source");
		if (e != null) {
			dataSource = new ReportDataSource(category);
			dataSource.fromXML(e);
		}
		
		// Each call appends to statsQueries, so reading the same element twice duplicates its
		// queries.
		List<Element> nodes = node.elements("stats-sql");
		if (!nodes.isEmpty()) {
			for (Element each: nodes) {
				// With false given as the default here, an entry without useDefault is parsed as
				// its own StatsQuery, while a true value copies the main table's stats queries
				// instead.
				Boolean withDefault = XMLHelper.getBoolean(each, "useDefault", false);
				if (withDefault) {
					ReportMetaData meta = category.getMeta(dataSource.getMainTable());
					statsQueries.addAll(meta.getStatsQueries());
				} else {
					StatsQuery sql = new StatsQuery();
					sql.fromXML(each);
					statsQueries.add(sql);	
				}
			}
		}
	}

	/**
	 * Adds the main table's default stats queries; without a data source or matching metadata
	 * nothing is added, and each call adds them again.
	 */
	public void setUseDefaultStats() {
		ReportMetaData meta = getMeta();
		if (meta != null)
			statsQueries.addAll(getMeta().getStatsQueries());
	}
	
	public List<StatsQuery> getStatsQueries() {
		return ImmutableList.copyOf(statsQueries);
	}

	public void setStatsQueries(List<StatsQuery> statsQueries) {
		this.statsQueries = statsQueries;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String cssClass) {
		this.css = cssClass;
	}

	public boolean isLazyload() {
		return lazyload;
	}

	public void setLazyload(boolean lazyload) {
		this.lazyload = lazyload;
	}

	public boolean isInDropDown() {
		return inDropDown;
	}

	public void setInDropDown(boolean showInDropDown) {
		this.inDropDown = showInDropDown;
	}

	public boolean isInGadget() {
		return isInGadget;
	}

	public void setInGadget(boolean isInGadget) {
		this.isInGadget = isInGadget;
	}

	public AbstractRenderer getParentRenderer() {
		return parentRenderer;
	}

	public void setParentRenderer(AbstractRenderer parentRenderer) {
		this.parentRenderer = parentRenderer;
	}

	public String getReportName() {
		if (dataSource == null)
			return null;
		return dataSource.getMainTable();
	}
	
	/**
	 * Null when no data source is set; otherwise the category's metadata for the main table, the
	 * same name getReportName returns.
	 */
	public ReportMetaData getMeta() {
		if (dataSource == null)
			return null;
		
		String table = dataSource.getMainTable();
		return category.getMeta(table);
	}

	public boolean isIgnoreSessionFilter() {
		return ignoreSessionFilter;
	}

	public void setIgnoreSessionFilter(boolean ignoreSessionFilter) {
		this.ignoreSessionFilter = ignoreSessionFilter;
	}
	
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public String toString() {
		// Formats as "id @ categoryId", showing "null" for an unset id.
		return getId() + " @ " + category.getId();
	}
}
