/*
 * Base plugin that builds, for one report category, every extension the host registers: a publish
 * step provider, a permission, a statistics collector, build tab, build summary, build overview,
 * statistics tab, aggregation support, REST resources and gadgets. Each built-in contribution is
 * an anonymous subclass whose getCategory calls back into getReportCategory, which creates the
 * category through createCategory on first use and caches it. The build tab, build overview and
 * statistics collector apply only when the category directory for the build exists, and the
 * statistics tab only when the configuration's statistics directory exists. Subclasses supply the
 * step class and createCategory, and may return null from any overridable factory to drop that
 * extension.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildOverviewContribution;
import com.welremex.quickbuild.extensionpoint.BuildSummaryContribution;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.extensionpoint.PermissionContribution;
import com.welremex.quickbuild.extensionpoint.RestResourceContribution;
import com.welremex.quickbuild.extensionpoint.StatisticsSupport;
import com.welremex.quickbuild.extensionpoint.StatisticsTabContribution;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.contribution.gadget.ReportGadgetProvider;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.StatisticsReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryBuildOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryBuildTab;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryStatisticsTab;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.ReportSummaryContribution;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend this class to provide the contributions to support the report.
 * 
 * 
 */
public abstract class AbstractReportPlugin extends AbstractPlugin {

    /**
     * Filled by getReportCategory under the plugin's monitor; read through that method, because
     * the field stays null until its first call.
     */
    protected ReportCategory category;

    private static final Logger logger = LoggerFactory.getLogger(AbstractReportPlugin.class);

    /**
     * May return null, in which case getExtensions registers no StepProvider.
     */
    protected abstract Class<? extends Step> getPublishStepClass();

    /**
     * Called on the first getReportCategory and again on every call while isDebug is true; a null
     * result makes getReportCategory throw NullPointerException.
     */
    protected abstract ReportCategory createCategory();

    @Override
    public void start(BundleContext context) throws Exception {
        // The category is built right after the base start, so a null from createCategory fails
        // start instead of the first request.
        super.start(context);
        // initialize the report category eagerly when the plugin starts
        getReportCategory();
    }

    @Override
    public Object[] getExtensions() {
        // Extensions keep the order of the calls below; addExtension and addExtensions drop nulls,
        // so an overriding factory that returns null removes that extension.
        List<Object> objects = new ArrayList<Object>();
        if (getPublishStepClass() != null) {
            // getPublishStepClass is called again on each getStepClass, so the class is not
            // captured here.
            objects.add(new StepProvider() {
                @Override
                public Class<? extends Step> getStepClass() {
                    return getPublishStepClass();
                }
            });
        }
        addExtension(objects, getPermissionContribution());
        addExtension(objects, getBuildMetricsCollector());
        addExtension(objects, getBuildTabContribution());
        addExtension(objects, getBuildSummaryContribution());
        addExtension(objects, getBuildDashboardContribution());
        addExtension(objects, getStatisticsTabContribution());
        // The default null adds nothing; null entries of a returned array are skipped one by one.
        addExtensions(objects, getAggregationSupport());
        addExtension(objects, getRestContribution());
        // Added directly because getGadgetContributions returns a list, possibly empty, and never
        // null.
        objects.addAll(getGadgetContributions());
        addExtensions(objects, getExtraExtensions());

        return Iterables.toArray(objects, Object.class);
    }

    /**
     * Wraps each class from getGadgetClasses in its own ReportGadgetProvider; a null or empty
     * array gives an empty list. Final, so subclasses pick gadgets only through getGadgetClasses.
     */
    protected final List<ReportGadgetProvider> getGadgetContributions() {
        List<ReportGadgetProvider> list = Lists.newArrayList();
        final Class<? extends Gadget>[] gadgetClasses = getGadgetClasses();
        if (gadgetClasses != null && gadgetClasses.length > 0) {
            for (Class<? extends Gadget> each : gadgetClasses) {
                list.add(new ReportGadgetProvider(each));
            }
        }
        return list;
    }

    /**
     * Default adds no aggregation extensions.
     */
    protected Object[] getAggregationSupport() {
        return null;
    }

    /**
     * Default adds no extra extensions; override to append objects after all built-in ones.
     */
    protected Object[] getExtraExtensions() {
        return null;
    }

    /**
     * Default registers no gadgets.
     */
    protected Class<? extends Gadget>[] getGadgetClasses() {
        return null;
    }

    protected void addExtension(List<Object> extensions, Object extension) {
        if (extension == null) {
            return;
        }
        extensions.add(extension);
    }

    /**
     * A null or empty array adds nothing; null elements are dropped by addExtension.
     */
    protected void addExtensions(List<Object> extensions, Object[] objs) {
        if (objs != null && objs.length > 0) {
            for (Object each : objs) {
                addExtension(extensions, each);
            }
        }
    }

    /**
     * One permission named after the category name in upper case, so a category named "coverage"
     * yields "COVERAGE".
     */
    protected PermissionContribution getPermissionContribution() {
        return new PermissionContribution() {
            @Override
            public String[] getPermissions() {
                return new String[] { getReportCategory().getName().toUpperCase() };
            }
        };
    }

    /**
     * isApplicable first requires the build's category directory to exist, so the publisher's own
     * test never runs for builds without this report.
     */
    protected StatisticsSupport getBuildMetricsCollector() {
        return new StatisticsReportPublisher() {

            @Override
            protected ReportCategory getCategory() {
                return AbstractReportPlugin.this.getReportCategory();
            }

            @Override
            public boolean isApplicable(Build build) {
                if (!hasBuildReport(build)) {
                    return false;
                }
                return super.isApplicable(build);
            }

        };
    }

    /**
     * Context.getBuild may be null here; hasBuildReport then returns false and the tab is hidden.
     */
    protected BuildTabContribution getBuildTabContribution() {
        return new CategoryBuildTab() {
            private static final long serialVersionUID = 1L;

            @Override
            protected ReportCategory getCategory() {
                return AbstractReportPlugin.this.getReportCategory();
            }

            @Override
            public boolean isApplicable() {
                if (!hasBuildReport(Context.getBuild())) {
                    return false;
                }
                return super.isApplicable();
            }
        };
    }

    /**
     * Same directory test as the build tab, applied to the build overview.
     */
    protected BuildOverviewContribution getBuildDashboardContribution() {
        return new CategoryBuildOverview() {

            @Override
            protected ReportCategory getCategory() {
                return AbstractReportPlugin.this.getReportCategory();
            }

            @Override
            public boolean isApplicable() {
                if (!hasBuildReport(Context.getBuild())) {
                    return false;
                }
                return super.isApplicable();
            }

        };
    }

    /**
     * Unlike the tab and overview, the summary does no directory check before its own test.
     */
    protected BuildSummaryContribution getBuildSummaryContribution() {
        return new ReportSummaryContribution() {

            @Override
            public ReportCategory getCategory() {
                return AbstractReportPlugin.this.getReportCategory();
            }

        };
    }

    /**
     * Shown only when the current configuration has a statistics directory for this category; a
     * null configuration hides it.
     */
    protected StatisticsTabContribution getStatisticsTabContribution() {
        return new CategoryStatisticsTab() {

            private static final long serialVersionUID = 1L;

            @Override
            public ReportCategory getCategory() {
                return AbstractReportPlugin.this.getReportCategory();
            }

            @Override
            public boolean isApplicable() {
                if (!hasStatsReport(Context.getConfiguration())) {
                    return false;
                }
                return super.isApplicable();
            }
        };
    }

    /**
     * The default empty array makes getRestContribution return null, so no REST extension is
     * registered.
     */
    protected Class<?>[] getRestResourceClasses() {
        return new Class<?>[0];
    }

    /**
     * The classes are read once when getExtensions runs; each getResourceClasses returns a new
     * HashSet, so a class listed twice appears once.
     */
    protected final RestResourceContribution getRestContribution() {
        final Class<?>[] classes = getRestResourceClasses();
        if (classes != null && classes.length > 0) {
            return new RestResourceContribution() {
                @Override
                public Set<Class<?>> getResourceClasses() {
                    return Sets.newHashSet(classes);
                }
            };
        }
        return null;
    }

    /**
     * A null build counts as having no report; otherwise the test is whether the category
     * directory of that build exists.
     */
    protected boolean hasBuildReport(Build build) {
        if (build == null) {
            return false;
        }

        ReportCategory category = getReportCategory();
        return category.getCategoryDirOfBuild(build).exists();
    }

    protected boolean hasStatsReport(Configuration configuration) {
        if (configuration == null) {
            return false;
        }

        ReportCategory category = getReportCategory();
        return category.getCategoryDirOfStats(configuration).exists();
    }

    /**
     * Same test as hasStatsReport, against the configuration's aggregation directory.
     */
    protected boolean hasAggregationReport(Configuration configuration) {
        if (configuration == null) {
            return false;
        }

        ReportCategory category = getReportCategory();
        return category.getCategoryDirOfAggregation(configuration).exists();
    }

    /**
     * Synchronized so concurrent first calls build only one category. With isDebug true every call
     * logs and builds a new category, so the cached one is replaced each time.
     */
    public synchronized ReportCategory getReportCategory() {
        if (category == null || isDebug()) {
            logger.info("Constructing report category for plugin: " + this);
            category = createCategory();
        }
        Preconditions.checkNotNull(category, "Cannot initialize the report category for plugin: " + this);
        return category;
    }

    /**
     * Whether DEBUG mode is enabled. You can override this method to provide a
     * configurable DEBUG flag for the implementors.
     */
    protected boolean isDebug() {
        // Default false: the category is built once and reused.
        return false;
    }

    @Override
    public PluginCategory getCategory() {
        return PluginCategory.REPORTER;
    }

}
