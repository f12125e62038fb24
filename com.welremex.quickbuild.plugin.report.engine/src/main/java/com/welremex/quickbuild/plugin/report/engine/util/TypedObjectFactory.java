/*
 * Resolves a type name, which can be read from an XML element, to a new instance of a TypedObject
 * subclass. Built-in prototypes in EXTENSIONS are searched first, then extensions registered with
 * the PluginManager. The matching prototype only supplies the class: a fresh object is built by
 * reflection through ClassUtils with the caller's parameters. An explicit class name in the
 * element skips type lookup entirely.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.exception.UnknownTypeException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.TypedObject;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.bean.Bean2ReportExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.generator.bean.Bean2ReportProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.bean.Bean2ReportRule;
import com.welremex.quickbuild.plugin.report.engine.generator.comparison.ComparisonProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.copy.CopyGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.diff.DiffProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.duplicate.DuplicateProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.generator.group.GroupProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.PassthroughReader;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.ReportResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.XMLResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.statistics.StatisticsGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.statistics.StatisticsProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.statistics.StatisticsRule;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathRule;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.buildhistory.BuildHistoryRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.historylinechart.HistoryLineChartRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.BarItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.CompositeRendererItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.DropDownItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.HistoryStatsPopupItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ImageItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.PopupLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RedirectLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.StackBarItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.StaticTextItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TextItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.VelocityItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.VelocityLabelItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.multiview.MultiViewRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.reportstats.PieChartRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.reportstats.StatsTableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.scorecard.ScorecardItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.SearchOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.CompositeColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.IdColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.StackBarColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.BreadCrumbBarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.DataGridControlsCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.DataGridHeadersBarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.ScorecardToolbarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.VelocityToolbarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.velocity.VelocityRenderer;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class TypedObjectFactory {
	/**
	 * These shared prototypes are consulted only for their class and getType value and are never
	 * returned to callers. Array order matters, because the first entry that matches both class
	 * and type wins. Entries whose constructors take a renderer get AbstractRenderer.NULL_RENDERER
	 * here, while the instances handed out are built from the params passed to createTypedObject.
	 */
	private static TypedObject[] EXTENSIONS = new TypedObject[] {
			new ReportMetaData(),
			new DataColumn(),
			new DefaultGenerator(),
			new CopyGenerator(),
			new StatisticsGenerator(),
			
			// Generator processors
			new XPathProcessor(),
			new ExpressionProcessor(),
			new StatisticsProcessor(),
			new GroupProcessor(),
			new DuplicateProcessor(),
			new DiffProcessor(),
			new ComparisonProcessor(),
			new Bean2ReportProcessor(),
			
			new XPathRule(),
			new ExpressionRule(),
			new StatisticsRule(),
			new Bean2ReportRule(),
			new Bean2ReportExpressionRule(),
			
			new PassthroughReader(),
			new ReportResourceReader(),
			new XMLResourceReader(),
			
			new VelocityRenderer(),
			new TableRenderer(),
			new SearchOption(),
			new BreadCrumbBarCreator(),
			new DataGridControlsCreator(),
			new DataGridHeadersBarCreator(),
			new VelocityToolbarCreator(),
			new ScorecardToolbarCreator(),
			new TableColumn(AbstractRenderer.NULL_RENDERER),
			new IdColumn(AbstractRenderer.NULL_RENDERER),
			new StackBarColumn(AbstractRenderer.NULL_RENDERER),
			
			new BarItem(AbstractRenderer.NULL_RENDERER),
			new CompositeColumn(AbstractRenderer.NULL_RENDERER),
			new TextItem(AbstractRenderer.NULL_RENDERER),
			new StaticTextItem(AbstractRenderer.NULL_RENDERER),
			new ImageItem(AbstractRenderer.NULL_RENDERER),
			new FilterLinkItem(AbstractRenderer.NULL_RENDERER),
			new RedirectLinkItem(AbstractRenderer.NULL_RENDERER),
			new StackBarItem(AbstractRenderer.NULL_RENDERER),
			new VelocityItem(AbstractRenderer.NULL_RENDERER),
			new VelocityLabelItem(AbstractRenderer.NULL_RENDERER),
			new PopupLinkItem(AbstractRenderer.NULL_RENDERER),
			new DropDownItem(AbstractRenderer.NULL_RENDERER),
			new HistoryStatsPopupItem(AbstractRenderer.NULL_RENDERER),
			new ViewSourceLinkItem(AbstractRenderer.NULL_RENDERER),
			new CompositeRendererItem(AbstractRenderer.NULL_RENDERER),
			new ScorecardItem(AbstractRenderer.NULL_RENDERER),
			new DashboardRenderer(),
			new DashboardModule(),
			new PieChartRenderer(),
			new StatsTableRenderer(),
			new StatisticsRenderer(),
			new StatisticsItem(AbstractRenderer.NULL_RENDERER),
			new CompositeRenderer(),
			new HistoryLineChartRenderer(),
			new MultiViewRenderer(),
			new BuildHistoryRenderer()
			};

	/**
	 * type must be non-null, since the match calls equalsIgnoreCase on it.
	 */
	public static <T extends TypedObject> T createTypedObject(String type,
			Class<T> extClass, Object... params) {
		T found = null;
		
		// A match needs both an instance of extClass and a case-insensitive type match, so a
		// lookup of "TABLE" or "table" finds the same prototype, and a built-in with the right
		// name but the wrong kind is passed over.
		for (TypedObject ext : EXTENSIONS) {
			if (extClass.isInstance(ext) && type.equalsIgnoreCase(ext.getType())) {
				found = (T) ext;
				break;
			}
		}
		
		// Plugins are consulted only when no built-in matches, so a plugin cannot replace a
		// built-in with the same type name; among plugins, the first in the list PluginManager
		// returns wins.
		if (found == null) {
			PluginManager extManager = Quickbuild.getInstance(PluginManager.class);
			List<T> extensions = extManager.getExtensions(extClass);
			for (T ext : extensions) {
				if (type.equalsIgnoreCase(ext.getType())) {
					found = ext;
					break;
				}
			}
		}
		
		// An unmatched type fails with UnknownTypeException, which names both the type and the
		// expected class, instead of returning null.
		if (found == null)
			throw new UnknownTypeException(type, extClass);
		
		// A new object of the prototype's class is built through the public constructor whose
		// parameters accept the runtime classes of params; with no params the no-arg constructor
		// is required, and a failed match throws.
		return (T) ClassUtils.instantiateClass(found.getClass(), params);
	}

	/**
	 * A non-empty class value takes precedence over type, and a null element or one with neither
	 * value returns defaultObject itself, not a copy.
	 */
	public static <T extends TypedObject> T createTypedObject(Element element,
			Class<T> extClass, T defaultObject, Object... params) {
		if (element == null) {
			return defaultObject;
		}
		String type = XMLHelper.getString(element, "type");
		String className = XMLHelper.getString(element, "class");
		if (!StringUtils.isEmpty(className)) {
			// Loading by class name requires the class to be assignable to extClass and never
			// consults EXTENSIONS or plugins.
			return ClassUtils.instantiateClass(className, extClass, params);
		} else if (!StringUtils.isEmpty(type)) {
			// This branch is reached only with a non-empty type, so the lookup's non-null
			// requirement is met.
			return createTypedObject(type, extClass, params);
		} else {
			return defaultObject;
		}
	}
}
