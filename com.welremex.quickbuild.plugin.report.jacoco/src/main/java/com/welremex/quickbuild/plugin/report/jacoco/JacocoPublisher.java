/*
 * Build step that publishes JaCoCo XML coverage into the report engine and records summary
 * coverage figures for the build. Before publishing, onBeforePublish collects workspace-relative
 * paths of .java files, either from the configured source directories or from the whole workspace.
 * It stores them in the generator context under JAVA_SOURCE_PATHS for later stages.
 * saveStatsReport then reads package totals from the category database, writes one stats row and
 * keeps six coverage ratios in script-visible fields. XStreamOmitField keeps these fields out of
 * the step's serialized form.
 */
package com.welremex.quickbuild.plugin.report.jacoco;

import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.NodeJob;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.jacoco.parser.CounterType;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * A publish step which publishes JaCoCo XML reports.
 */
@Editable(category = "Publish", name = "JaCoCo Report", description = "Publish JaCoCo original XML reports")
@ScriptApi("This step publishes the original Jacoco XML files.")
public class JacocoPublisher extends BuildReportPublisher {

    private static final long serialVersionUID = 1L;

    /**
     * Generator context key under which the set of Java source paths is stored.
     */
    public static final String JAVA_SOURCE_PATHS = "JACOCO_JAVA_SOURCE_PATHS";

    /**
     * A filter that accepts everything except a directory named .git; it is combined into the
     * directory filter in getFilePaths, and the .hg filter below does the same for Mercurial.
     */
    static final IOFileFilter GIT_AWARE_FILTER = FileFilterUtils.notFileFilter(FileFilterUtils
            .andFileFilter(FileFilterUtils.directoryFileFilter(), FileFilterUtils.nameFileFilter(".git")));

    static final IOFileFilter HG_AWARE_FILTER = FileFilterUtils.notFileFilter(FileFilterUtils
            .andFileFilter(FileFilterUtils.directoryFileFilter(), FileFilterUtils.nameFileFilter(".hg")));

    /**
     * Accepts only regular files whose names end in .java; a directory with such a name fails
     * FileFileFilter.FILE.
     */
    static final IOFileFilter JAVA_FILE_FILTER = FileFilterUtils.andFileFilter(
            FileFileFilter.FILE,
            FileFilterUtils.suffixFileFilter(".java"));

    @Override
    protected ReportCategory getCategory() {

        return ReportHelper.getCategory(JacocoPlugin.class);
    }

    /**
     * Set by saveStatsReport; until then, each of these ratios is 0.0.
     */
    @XStreamOmitField
    private double instructionCoverage;

    @XStreamOmitField
    private double branchCoverage;

    @XStreamOmitField
    private double lineCoverage;

    @XStreamOmitField
    private double complexityCoverage;

    @XStreamOmitField
    private double methodCoverage;

    @XStreamOmitField
    private double classCoverage;

    /**
     * A newline-separated list of source directories resolved against the workspace. When it is
     * null or blank, the whole workspace is scanned.
     */
    private String sourcePath;

    @Override
    public void onBeforePublish() {
        super.onBeforePublish();
        // Absolute, so that the relative paths built in getFilePaths have a fixed base.
        File workspaceDir = Context.getConfiguration().getWorkspaceDir().getAbsoluteFile();

        // user may configure source paths as multi-line. Add them one by one
        String configuredPaths = getSourcePath();
        String[] paths = new String[] {};
        if (!Strings.isNullOrEmpty(configuredPaths)) {
            // For example, the text " src/main/java ", then a blank line, then "lib/src" yields
            // two entries: src/main/java and lib/src. Only \n splits the text, and trimming also
            // removes a trailing \r.
            paths = Iterables.toArray(
                    Splitter.on("\n").trimResults().omitEmptyStrings().split(configuredPaths),
                    String.class);
        }

        Set<String> set = Sets.newHashSet();
        // If every configured path is missing, the set stays empty; the whole-workspace fallback
        // applies only when no path was configured at all.
        if (paths.length > 0) {
            for (String each : paths) {
                // A null result from resolvePath is handled like a nonexistent path.
                File file = FileUtils.resolvePath(workspaceDir, each);
                // nonexistent paths are skipped with a warning
                if (file != null && file.exists()) {
                    set.addAll(getAllFilePaths(workspaceDir, ImmutableSet.of(file)));
                } else {
                    Context.getLogger().warn("Source path " + each + " doesn't exist");
                }
            }
        } else {
            // no source paths configured, search all the java files under workspace
            set.addAll(getAllFilePaths(workspaceDir, ImmutableSet.of(workspaceDir)));
        }

        // A HashSet of workspace-relative paths, so a file reached through overlapping source
        // paths appears only once.
        GeneratorContext.getContext().put(JAVA_SOURCE_PATHS, set);
    }

    /**
     * Unions the .java paths under each directory and logs, at debug level, the elapsed listing
     * time and the total count.
     */
    private Set<String> getAllFilePaths(File workspaceDir, Set<File> sourceDirs) {
        Stopwatch watch = Stopwatch.createStarted();
        Set<String> sources = Sets.newHashSet();
        for (File each : sourceDirs) {
            sources.addAll(getFilePaths(workspaceDir, each));
        }
        Context.getLogger().debug("Listing java files under directory [" + sourceDirs + "], cost "
                + watch.elapsed(TimeUnit.MILLISECONDS) + " milliseconds, total [" + sources.size() + "]");
        return sources;
    }

    private Set<String> getFilePaths(File workspaceDir, File sourceDir) {
        Collection<File> files = FileUtils.listFiles(sourceDir, JAVA_FILE_FILTER,
                new AndFileFilter(
                        ImmutableList.of(
                                GIT_AWARE_FILTER,
                                HG_AWARE_FILTER,
                                FileFilterUtils.makeSVNAware(null))));

        Set<String> set = Sets.newHashSet();
        for (File each : files) {
            // Each path is made relative to the workspace: /ws/src/A.java under /ws gives a path
            // like src/A.java, with the exact form set by ReportUtils.getRelativePath.
            set.add(ReportUtils.getRelativePath(each.getAbsolutePath(),
                    workspaceDir.getAbsolutePath()));
        }

        return set;
    }

    @Override
    protected void saveStatsReport() {
        final GeneratorContext context = GeneratorContext.getContext();
        File dbDir = context.getWorkingDir();
        final ReportCategory category = getCategory();

        // If the working directory is missing, the method returns before anything is saved, so
        // this report object is discarded.
        DataReport statsReport = category.createReport("stats");

        if (!dbDir.exists()) {
            return;
        }

        CategoryDb db = category.getCategoryDb(dbDir);
        try {
            // Opened read-write because saveReport writes the stats report back into this
            // database. The finally block closes it even when open or a stats call throws.
            db.open(DbStore.Mode.READ_WRITE, "JacocoPublisher::saveStatsReport");
            // Totals over the "packages" report with no filters. Keys follow the <counter>Covered
            // / <counter>Total pattern that coverageOf reads.
            Map<String, Object> map = category.getDefaultStats(db, "packages", new Filter[0]);
            DataRow row = statsReport.addRow();
            row.fromMap(map);
            // Ties the stats row to the running build's id.
            row.setValue("buildId", Context.getBuild().getId());

            // Kept on the step so the script getters below return these values after publishing.
            instructionCoverage = coverageOf(map, CounterType.INSTRUCTION);
            branchCoverage = coverageOf(map, CounterType.BRANCH);
            classCoverage = coverageOf(map, CounterType.CLASS);
            complexityCoverage = coverageOf(map, CounterType.COMPLEXITY);
            lineCoverage = coverageOf(map, CounterType.LINE);
            methodCoverage = coverageOf(map, CounterType.METHOD);

            row.setValue("instructionCoverage", instructionCoverage);
            row.setValue("branchCoverage", branchCoverage);
            row.setValue("classCoverage", classCoverage);
            row.setValue("complexityCoverage", complexityCoverage);
            row.setValue("lineCoverage", lineCoverage);
            row.setValue("methodCoverage", methodCoverage);

            category.saveReport(db, statsReport);
        } finally {
            db.close();
        }
    }

    @Override
    protected Map<String, ?> getExtraOverviewData(String reportsetName) {
        // Adds a byPackageUrl entry pointing at the by_package report of the given report set,
        // under the tab whose id comes from the category name.
        return ImmutableMap.<String, Object>builder()
                .put("byPackageUrl",
                        ReportUtils.getReportsetUrl(getBuild(),
                                Tab.title2id(getCategory().getName()),
                                "by_package",
                                reportsetName))
                .build();
    }

    /**
     * Builds keys from the lowercased counter name, so BRANCH reads branchCovered and branchTotal.
     * A missing or unconvertible entry counts as 0, and 30 covered of 40 gives 0.75.
     */
    static double coverageOf(Map<String, Object> map, CounterType type) {
        return MathUtils.divide(
                MapUtils.getIntValue(map, type.name().toLowerCase() + "Covered", 0),
                MapUtils.getIntValue(map, type.name().toLowerCase() + "Total", 0));
    }

    @Override
    protected Class<? extends NodeJob> getChecksumJob() {
        // The nested checksum job works on the same JaCoCo category as the step.
        return JacocoChecksum.class;
    }

    /**
     * Supplies the JaCoCo category to the inherited ChecksumJob logic; being static, it holds no
     * reference to a publisher.
     */
    public static class JacocoChecksum extends ChecksumJob {

        @Override
        protected ReportCategory getCategory() {
            return ReportHelper.getCategory(JacocoPlugin.class);
        }
    }

    @Override
    protected String getStatsReportName() {
        // Must match the name passed to createReport in saveStatsReport.
        return "stats";
    }

    @ScriptApi("Returns instruction coverage")
    public double getInstructionCoverage() {
        return instructionCoverage;
    }

    public void setInstructionCoverage(double instructionCoverage) {
        this.instructionCoverage = instructionCoverage;
    }

    @ScriptApi("Returns branch coverage")
    public double getBranchCoverage() {
        return branchCoverage;
    }

    public void setBranchCoverage(double branchCoverage) {
        this.branchCoverage = branchCoverage;
    }

    @ScriptApi("Returns line coverage")
    public double getLineCoverage() {
        return lineCoverage;
    }

    public void setLineCoverage(double lineCoverage) {
        this.lineCoverage = lineCoverage;
    }

    @ScriptApi("Returns complexity coverage")
    public double getComplexityCoverage() {
        return complexityCoverage;
    }

    public void setComplexityCoverage(double complexityCoverage) {
        this.complexityCoverage = complexityCoverage;
    }

    @ScriptApi("Returns method coverage")
    public double getMethodCoverage() {
        return methodCoverage;
    }

    public void setMethodCoverage(double methodCoverage) {
        this.methodCoverage = methodCoverage;
    }

    @ScriptApi("Returns class coverage")
    public double getClassCoverage() {
        return classCoverage;
    }

    public void setClassCoverage(double classCoverage) {
        this.classCoverage = classCoverage;
    }

    @Editable(name = "Source Code Directory",
            description = "Optional specify your source code directory to speed up the publishing")
    @Scriptable
    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

}
