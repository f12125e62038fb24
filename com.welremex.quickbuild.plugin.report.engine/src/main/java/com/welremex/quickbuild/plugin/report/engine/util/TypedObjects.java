/*
 * Resolves a type name, ignoring case, to a prototype object and returns a fresh instance of that
 * prototype's class built with the caller's constructor arguments. The name is matched first
 * against the built-in prototypes in the static array, then against extensions that plugins
 * register with the PluginManager. A second path instantiates a class by its fully qualified name
 * after checking it is assignable to the requested type. The XML entry point reads a class value
 * and a type value from an element and picks the class path first, then the type path, else a
 * caller-supplied default.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SimpleFilterDef;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SqlClauseFilterDef;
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
import com.welremex.quickbuild.plugin.report.engine.generator.expression.DryRunRule;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.MergeTextRule;
import com.welremex.quickbuild.plugin.report.engine.generator.group.GroupProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.history.HistoryGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.history.HistoryProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.persistent.PersistBuildReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.PassthroughReader;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.ReportResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.XMLResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.statistics.StatisticsGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.statistics.StatisticsRule;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.composite.CompositeRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.historystats.HistoryStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.AggregationOverviewRedirectLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.BarItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.BuildInfoItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.CompositeItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ConfigurationItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.CoverageItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.DropDownItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.FilterLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.HistoryStatsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ImageItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.PopupItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.RedirectLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.StackBarItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.StaticTextItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TextItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.TrendItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.VelocityItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.summary.ReportSummaryRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.CompositeColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.IdColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.PieChartColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.StackBarColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.column.TableColumn;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.HeadersBarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.ScorecardToolbarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.SearchNavToolbarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.toolbar.VelocityToolbarCreator;
import com.welremex.quickbuild.plugin.report.engine.renderer.velocity.VelocityRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.xunit.LatestStatusRenderer;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.plugin.report.engine.util.ClassUtils;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Holds no instance state; every method is static and shares only the prototype array below.
 */
public class TypedObjects {
    /**
     * Prototypes are searched in array order, and the first one that is an instance of the
     * requested class and whose getType matches the name wins. They are built with null category
     * or null renderer placeholders because, within this class, they are only consulted through
     * isInstance, getType and getClass and are never handed out themselves. A new built-in type
     * becomes resolvable by adding its prototype here.
     */
    private static TypedObject[] EXTENSIONS = new TypedObject[] {
        // data reports
        new ReportMetaData(),
        new DataColumn(),

        // filter definitions
        new SimpleFilterDef(),
        new SqlClauseFilterDef(),

        // producer's composites
        new DefaultGenerator(ReportCategory.NULL_CATEGORY),
        new CopyGenerator(ReportCategory.NULL_CATEGORY),
        new StatisticsGenerator(ReportCategory.NULL_CATEGORY),
        new HistoryGenerator(ReportCategory.NULL_CATEGORY),
        new PersistBuildReportGenerator(ReportCategory.NULL_CATEGORY),

        // producer's processors
        new XPathProcessor(ReportCategory.NULL_CATEGORY),
        new ExpressionProcessor(ReportCategory.NULL_CATEGORY),
        new GroupProcessor(ReportCategory.NULL_CATEGORY),
        new DuplicateProcessor(ReportCategory.NULL_CATEGORY),
        new DiffProcessor(ReportCategory.NULL_CATEGORY),
        new ComparisonProcessor(ReportCategory.NULL_CATEGORY),
        new Bean2ReportProcessor<>(ReportCategory.NULL_CATEGORY),
        new HistoryProcessor(ReportCategory.NULL_CATEGORY),

        // producer's rules
        new XPathRule(ReportCategory.NULL_CATEGORY),
        new ExpressionRule(ReportCategory.NULL_CATEGORY),
        new MergeTextRule(ReportCategory.NULL_CATEGORY),
        new DryRunRule(ReportCategory.NULL_CATEGORY),
        new StatisticsRule(ReportCategory.NULL_CATEGORY),
        new Bean2ReportRule(ReportCategory.NULL_CATEGORY),
        new Bean2ReportExpressionRule(ReportCategory.NULL_CATEGORY),

        // producer's readers
        new PassthroughReader<>(),
        new ReportResourceReader(),
        new XMLResourceReader(),

        // toolbar creators
        new SearchNavToolbarCreator(TableRenderer.NULL_RENDERER),
        new ScorecardToolbarCreator(TableRenderer.NULL_RENDERER),
        new VelocityToolbarCreator(TableRenderer.NULL_RENDERER),
        new HeadersBarCreator(TableRenderer.NULL_RENDERER),
        
        // renderer's table columns
        new TableColumn(TableRenderer.NULL_RENDERER),
        new IdColumn(TableRenderer.NULL_RENDERER),
        new StackBarColumn(TableRenderer.NULL_RENDERER),
        new CompositeColumn(TableRenderer.NULL_RENDERER),
        new PieChartColumn(TableRenderer.NULL_RENDERER),

        // renderer's table items
        new TextItem(TableRenderer.NULL_RENDERER),
        new FilterLinkItem(TableRenderer.NULL_RENDERER),
        new RedirectLinkItem(TableRenderer.NULL_RENDERER),
        new AggregationOverviewRedirectLinkItem(TableRenderer.NULL_RENDERER),
        new StackBarItem(TableRenderer.NULL_RENDERER),
        new PopupItem(TableRenderer.NULL_RENDERER),
        new DropDownItem(TableRenderer.NULL_RENDERER),
        new StackBarItem(TableRenderer.NULL_RENDERER),
        new CompositeItem(TableRenderer.NULL_RENDERER),
        new BarItem(TableRenderer.NULL_RENDERER),
        new StaticTextItem(TableRenderer.NULL_RENDERER),
        new VelocityItem(TableRenderer.NULL_RENDERER),
        new ViewSourceLinkItem(TableRenderer.NULL_RENDERER),
        new ImageItem(TableRenderer.NULL_RENDERER),
        new HistoryStatsItem(TableRenderer.NULL_RENDERER),
        new TrendItem(TableRenderer.NULL_RENDERER),
        new CoverageItem(TableRenderer.NULL_RENDERER),
        new BuildInfoItem(TableRenderer.NULL_RENDERER),
        new ConfigurationItem(TableRenderer.NULL_RENDERER),

        // renderers
        new TableRenderer(ReportCategory.NULL_CATEGORY),
        new DashboardRenderer(ReportCategory.NULL_CATEGORY),
        new DashboardModule(DashboardRenderer.NULL_RENDERER),
        new StatisticsRenderer(ReportCategory.NULL_CATEGORY),
        new AggregationStatsRenderer(ReportCategory.NULL_CATEGORY),
        new PieChartRenderer(ReportCategory.NULL_CATEGORY),
        new StatsTableRenderer(ReportCategory.NULL_CATEGORY),
        new CompositeRenderer(ReportCategory.NULL_CATEGORY),
        new HistoryStatsRenderer(ReportCategory.NULL_CATEGORY),
        new VelocityRenderer(ReportCategory.NULL_CATEGORY),
        new ReportSummaryRenderer(ReportCategory.NULL_CATEGORY),
        new LatestStatusRenderer(ReportCategory.NULL_CATEGORY)
    };

    /**
     * Returns a new object of the matching prototype's class or throws UnknownTypeException when
     * neither built-ins nor plugins know the name. For example, a prototype whose getType returns
     * "foo" matches a typeName of "Foo". typeName must not be null, since equalsIgnoreCase is
     * called on it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends TypedObject> T createTypedObject(
            String typeName, Class<T> clazz, Object... constructArgs) {
        // Stays null until a match is found; the later null checks use it to decide whether to
        // consult plugins and whether to throw.
        T component = null;

        // The clazz.isInstance test lets one mixed array serve every kind of request: a prototype
        // from another hierarchy that shares the type name is skipped.
        for (TypedObject existing: EXTENSIONS) {
            if (clazz.isInstance(existing) && typeName.equalsIgnoreCase(existing.getType())) {
                component = (T) existing;
                break;
            }
        }

        // Plugins are only asked when no built-in matched, so a plugin extension cannot replace a
        // built-in that answers to the same name for the same requested class.
        if (component == null) {
            // search for extension points provided by third party plugins
            for (T extension : Quickbuild.getInstance(PluginManager.class).getExtensions(clazz)) {
                // Same case-insensitive comparison as for built-ins; the first match in the order
                // getExtensions returns is taken.
                if (typeName.equalsIgnoreCase(extension.getType())) {
                    component = extension;
                    break;
                }
            }
        }
        
        // Reached with null only when both searches failed; the exception carries both the
        // requested name and class.
        if (component == null) {
            throw new UnknownTypeException(typeName, clazz);
        } else {
        	// A new instance of the prototype's runtime class is created instead of returning the
        	// shared prototype, so each caller gets its own object carrying its own constructor
        	// arguments, which ClassUtils.instantiateClass receives together with that class.
        	return (T) ClassUtils.instantiateClass(component.getClass(), constructArgs);
        }
    }

	/**
	 * Passes an empty argument array to the overload below.
	 */
	public static <T> T instantiateClass(String className, Class<T> clazz) {
		return instantiateClass(className, clazz, new Object[] {});
	}

	@SuppressWarnings("unchecked")
	public static <T> T instantiateClass(String className, Class<T> clazz, Object... constructArgs) {
		try {
			// The class is loaded through the class loader that loaded TypedObjects, so a name not
			// visible to that loader ends in ClassNotFoundException.
			Class<?> specifiedClass = TypedObjects.class.getClassLoader().loadClass(className);
			// Checking that clazz is the loaded class or a supertype of it before instantiating is
			// what keeps the unchecked cast to T valid; a class outside that hierarchy is rejected
			// with UnknownTypeException naming the class.
			if (clazz.isAssignableFrom(specifiedClass))
				return (T) ClassUtils.instantiateClass(specifiedClass, constructArgs);
			else
				throw new UnknownTypeException(className, clazz);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is converted to an unchecked RuntimeException
			// naming the class, so callers need no checked handling.
			throw new RuntimeException("Unable to instantiate class " + className);
		}
	}

	/**
	 * Builds an object from an XML element: a null element yields defaultValue, a non-empty class
	 * value wins over any type value, a non-empty type value is resolved by name, and otherwise
	 * defaultValue is returned. An element carrying both values is instantiated from the class and
	 * its type is ignored.
	 */
	public static <T extends TypedObject> T createTypedObject(Element element, Class<T> clazz, T defaultValue, 
			Object... constructorParameters) {
		if (element == null)
			return defaultValue;
		
        // Both values are read up front; the order of the checks below, not the order of reading,
        // sets their precedence.
        String type = XMLHelper.getString(element, "type");
		String customClass = XMLHelper.getString(element, "class");
        // StringUtils.isEmpty counts null and "" alike, so an absent class value and an empty one
        // both fall through to the type check.
        if (!StringUtils.isEmpty(customClass)) {
        	// The constructor parameters go to the named class as given; no prototype lookup takes
        	// place on this path.
        	return instantiateClass(customClass, clazz, constructorParameters);
        } else if (!StringUtils.isEmpty(type)) {
			// An unknown type name still throws here; defaultValue only covers a missing element
			// or missing values, not a failed lookup.
			return createTypedObject(type, clazz, constructorParameters);
		} else {
			// May return null if the caller passed null as the default.
			return defaultValue;
		}
	}

}
