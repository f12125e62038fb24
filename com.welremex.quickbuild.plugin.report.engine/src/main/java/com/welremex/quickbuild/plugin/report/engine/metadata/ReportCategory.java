/*
 * Holds one report category's definition (report metadata, generators, renderers, overview
 * setting, expression templates and init SQL), reads it from and writes it to a dom4j element, and
 * maps it onto per-build, per-configuration statistics and aggregation directories. Each directory
 * getter takes a read lock and, when the directory already exists, runs the migration executor so
 * callers get an upgraded layout; creating a directory writes its version file under a write lock.
 * Each database method opens a fresh CategoryDb in read-only or read-write mode and closes it in a
 * finally block. Equality and hashing depend on the id alone.
 */
package com.welremex.quickbuild.plugin.report.engine.metadata;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.migration.MigrationHelper;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datareport.StatisticsReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.UnProcessedReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.UnProcessedReportMeta;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationExecutor;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.unprocessed.UnProcessedRenderer;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCategory extends AbstractTypedXMLObject {

	/**
	 * Used for the missing-database warning and the debug timing in loadReport.
	 */
	private static Logger LOG = LoggerFactory.getLogger(ReportCategory.class);

	/**
	 * Shared placeholder whose three report-set lookups return empty arrays without resolving any
	 * directory.
	 */
	public static ReportCategory NULL_CATEGORY = new EmptyCategory();

	private static final long serialVersionUID = 1L;

	/**
	 * Prefix appended to the build or configuration publish dir; the trailing slash lets the
	 * category id be appended directly.
	 */
	public static final String REPORTS_DIR = "reports/";

	/**
	 * Same role as REPORTS_DIR, but for the aggregation directories resolved in
	 * getCategoryDirOfAggregation.
	 */
	public static final String AGGREGATION_DIR = "aggregations/";

	/**
	 * Its constructor still runs the ReportCategory constructor, so it carries the unprocessed
	 * meta and renderer like any other category; only the report-set lookups are short-circuited.
	 */
	static class EmptyCategory extends ReportCategory {
		private static final long serialVersionUID = 1L;

		public EmptyCategory() {
			super();
			setName("EmptyCategory");
		}

		@Override
		public String[] getReportSetsOfBuild(Build build) {
			return new String[0];
		}

		@Override
		public String[] getReportSetsOfStats(Configuration configuration) {
			return new String[0];
		}

		@Override
		public String[] getReportSetsOfAggregation(Configuration configuration) {
			return new String[0];
		}
	};

	/**
	 * Unlike NULL_CATEGORY this is a plain instance, so its report-set lookups go through the
	 * normal directory and migration code.
	 */
	public static final ReportCategory EMPTY = new ReportCategory();

	@Alias(name = "id")
	private String id;

	@Alias(name = "name")
	private String name;

	private String version;

	@Alias
	private String initSql;

	@Alias(name = "order")
	private int order = 9999; // set is as 9999 by default

	private ReportMetas metas;

	/**
	 * Built with a back-reference to this category and never reassigned, unlike overviewSetting,
	 * which has a setter.
	 */
	protected final GeneratorRepository generatorRepository;

	protected final RendererRepository rendererRepository;

	private ReportOverviewSetting overviewSetting;

	/**
	 * Replaced with a new map on every fromXML call, so templates from an earlier load do not
	 * survive a reload.
	 */
	private Map<String, String> expressionTemplates = new HashMap<String, String>();

	public ReportCategory() {
		// Repositories must exist before hasUnProcessedReport is consulted, because the
		// unprocessed meta and renderer are added to them straight away.
		super();
		metas = new ReportMetas(this);
		generatorRepository = new GeneratorRepository(this);
		rendererRepository = new RendererRepository(this);
		overviewSetting = new ReportOverviewSetting(this);
		// hasUnProcessedReport is called from the constructor, so a subclass override runs before
		// the subclass's own fields are initialised and must not depend on them.
		if (hasUnProcessedReport()) {
			metas.addMeta(new UnProcessedReportMeta());
			rendererRepository.addRenderer(new UnProcessedRenderer(this));
		}
		// The version comes from the migrator class, another overridable method called during
		// construction; createReport stamps it on every report.
		version = MigrationHelper.getVersion(getMigratorClass());
	}
	
	public boolean hasUnProcessedReport() {
		// Subclasses return false to leave out the unprocessed report meta and renderer.
		return true;
	}

	public ReportMetaData[] getMetas(ReportGroup group) {
		// Keeps the order of metas.getMetas(); groups are compared by identity.
		List<ReportMetaData> result = Lists.newArrayList();
		for (ReportMetaData each : metas.getMetas()) {
			if (each.getGroup() == group) {
				result.add(each);
			}
		}
		return Iterables.toArray(result, ReportMetaData.class);
	}

	public ReportMetaData getMeta(String reportName) {
		return metas.getMeta(reportName);
	}

	public ReportGenerator[] getGenerators(GeneratorStage stage) {
		return generatorRepository.getGenerators(stage);
	}

	/**
	 * Matches the renderer id ignoring case, so tab "Summary" finds a renderer with id "summary";
	 * returns null when no renderer of that mode matches.
	 */
	public AbstractRenderer findRenderer(String tabName, RendererMode mode) {
		for (AbstractRenderer each : rendererRepository.getRenderers(mode)) {
			if (tabName.equalsIgnoreCase(each.getId())) {
				return each;
			}
		}
		return null;
	}

	public AbstractRenderer[] getRenderers(RendererMode mode) {
		return rendererRepository.getRenderers(mode);
	}

	public AbstractRenderer getRenderer(String id) {
		return rendererRepository.getRenderer(id);
	}

	public DataReport createReport(String reportName) {
		// An unknown report name throws ReportException rather than returning null, so every
		// caller of createReport, loadReport included, fails fast on a bad name.
		ReportMetaData meta = metas.getMeta(reportName);
		if (meta == null) {
			throw new ReportException("The report '" + reportName + "' is undefined in category '" + name
					+ "'.");
		}
		DataReport report;
		// The unprocessed meta is checked first, so its group is never consulted; otherwise
		// STATISTICS metas get a StatisticsReport and every other group a plain DataReport.
		if (meta instanceof UnProcessedReportMeta) {
			report = new UnProcessedReport();
		} else {
			if (meta.getGroup() == ReportGroup.STATISTICS) {
				report = new StatisticsReport(meta);
			} else {
				report = new DataReport(meta);
			}
		}
		report.setVersion(getVersion());
		return report;
	}

	@Override
	public void fromXML(Element node) throws ReportException {
		// The superclass reads the element first; the nested sections below are each optional and
		// are skipped when absent.
		super.fromXML(node);
		try {
			Element templatesElement = (Element) node.selectSingleNode("./templates");
			expressionTemplates = new HashMap<String, String>();
			if (templatesElement != null) {
				List<Element> elements = (List<Element>) (List<?>) templatesElement.selectNodes("./expression");
				for (Element aElement : elements) {
					// A later expression with the same id overwrites an earlier one.
					String id = XMLHelper.getString(aElement, "id");
					String template = aElement.getText();
					expressionTemplates.put(id, template);
				}
			}

			Element element = (Element) node.selectSingleNode("./metas");
			if (element != null)
				metas.fromXML(element);

			element = (Element) node.selectSingleNode("./generators");
			if (element != null)
				generatorRepository.fromXML(element);

			element = (Element) node.selectSingleNode("./renderers");
			if (element != null)
				rendererRepository.fromXML(element);

			element = (Element) node.selectSingleNode("./overview");
			if (element != null)
				overviewSetting.fromXML(element);

			// This default must come after metas.fromXML, because getDefaultSql builds it from the
			// loaded metas.
			if (Strings.isNullOrEmpty(initSql)) {
				initSql = getDefaultSql();
			}

		} catch (Exception e) {
			// Any failure, including one inside a nested section, is rethrown with the category
			// name for context.
			throw ExceptionUtils.wrapException("Construct category " + name + " failed.", e);
		}
	}

	protected String getDefaultSql() {
		// Each meta's init SQL is followed by a blank line, so metas with SQL "A" and "B" give
		// "A\n\nB\n\n"; no metas gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (ReportMetaData meta : getMetas()) {
			sb.append(meta.getInitSql()).append("\n").append("\n");
		}
		return sb.toString();
	}

	@Override
	public Element toXML() throws ReportException {
		// Sections are appended in the same order fromXML reads them: metas, generators,
		// renderers, overview.
		Element element = super.toXML();
		element.add(metas.toXML());
		element.add(generatorRepository.toXML());
		element.add(rendererRepository.toXML());
		element.add(overviewSetting.toXML());
		return element;
	}

	public void writeVersionFile(File dir) {
		// The version file is written through the same executor setup as upgrades, so it carries
		// this category's migrator version under the name "category.version".
		MigrationContext context = new MigrationContext();
		context.setCurrentBean(this);
		context.setDir(dir);
		getMigrationExecutor(dir, context).writeDataVersion();
	}

	public CategoryDb getCategoryDb(File dir) {
		// A new CategoryDb wrapper is created on every call; the callers below open and close it
		// themselves.
		return new CategoryDb(this, dir);
	}

	/*========================================
	 * 
	 * Load and save report functions
	 * 
	 *======================================*/

	public long getRowsCount(File dbDir, SqlBuilder query) {
		// A missing database yields 0 without opening anything; otherwise it is opened read-only
		// and closed even if the query throws.
		CategoryDb db = getCategoryDb(dbDir);
		if (!db.exists()) {
			return 0;
		}
		try {
			db.open(DbStore.Mode.READ_ONLY, "ReportCategory::getRowsCount");
			return db.queryForLong(query);
		} finally {
			db.close();
		}
	}

	public long getRowsCount(File dbDir, String reportName, List<Filter> filters) {
		CategoryDb db = getCategoryDb(dbDir);
		if (!db.exists()) {
			return 0;
		}
		try {
			db.open(DbStore.Mode.READ_ONLY, "ReportCategory::getRowsCount");
			// Builds SELECT COUNT(*) FROM reportName with the given filters.
			SqlBuilder query = SqlBuilder.query().select("COUNT(*)").from(reportName).where(filters);

			return db.queryForLong(query);
		} finally {
			db.close();
		}
	}

	public long getRowsCount(File dbDir, String reportName) {
		// Passes null as the filter list.
		return getRowsCount(dbDir, reportName, null);
	}

	public DataReport loadReport(File dbDir, SqlBuilder query) {
		long start = System.currentTimeMillis();

		// The first table of the query names the report, so the query must list at least one
		// table.
		String reportName = query.getTables().get(0);
		// The report is created before the existence check, so an undefined report name throws
		// even when no database exists.
		DataReport report = createReport(reportName);

		CategoryDb db = getCategoryDb(dbDir);
		if (!db.exists()) {
			LOG.warn("Report database " + db + " doesn't exist");
			// A missing database gives an empty report of the right type instead of an error.
			return report;
		}

		try {
			db.open(DbStore.Mode.READ_ONLY, "ReportCategory::loadReport");
			return db.loadReport(query, report);

		} finally {
			db.close();
			// Logged in the finally block, so the elapsed time is reported for failed loads too.
			if (LOG.isDebugEnabled()) {
				LOG.debug("loading report in "
						+ DataTypes.DURATION.asString(System.currentTimeMillis() - start));
			}
		}
	}

	public DataReport loadReport(File dbDir, ReportDataSource rds) {
		// The data source is turned into a query and loaded like any other.
		return loadReport(dbDir, rds.toQuery());
	}

	public DataReport loadReport(File dbDir, String reportName, Filter... filters) {
		SqlBuilder query = SqlBuilder.query();
		// Selects every column of the report table, narrowed by the given filters.
		query.select("*").from(reportName).where(filters);
		return loadReport(dbDir, query);
	}

	public void saveReport(File dbDir, DataReport report, MergeFunction<DataRow> rowMerger) {
		CategoryDb db = getCategoryDb(dbDir);
		try {
			// The database is opened read-write before the null or empty check, so it is opened
			// and closed even when there is nothing to save.
			db.open(DbStore.Mode.READ_WRITE, "ReportCategory::saveReport");
			if (report == null || report.isEmpty()) {
				return;
			}
			db.saveReport(report, rowMerger);
		}

		finally {
			db.close();
		}
	}

	public void saveReport(File dbDir, DataReport report) {
		// Saves with no row merge function.
		saveReport(dbDir, report, null);
	}

	/**
	 * 调用者保证CategoryDB已经打开，保存完后不负责关闭
	 */
	public void saveReport(CategoryDb db, DataReport report) {
		// Uses the single-argument save, so no merge function applies here.
		db.saveReport(report);
	}

	public Map<String, Object> getDefaultStats(File dbDir, String reportName, Filter... filters) {
		CategoryDb db = getCategoryDb(dbDir);
		if (!db.exists()) {
			// A missing database gives an empty map without opening anything.
			return Collections.emptyMap();
		}
		try {
			db.open(DbStore.Mode.READ_ONLY, "ReportCategory::getDefaultStats");
			return getDefaultStats(db, reportName, filters);
		} finally {
			db.close();
		}
	}

	public Map<String, Object> getDefaultStats(CategoryDb db, String reportName, Filter... filters) {
		// Keys are case-insensitive, so a later query returning "Total" overwrites an earlier
		// "total".
		Map<String, Object> map = CaseInsensitiveMap.create();
		ReportMetaData meta = getMeta(reportName);
		// The report name must be defined in this category, since the meta is used without a null
		// check.
		List<StatsQuery> queries = meta.getStatsQueries();
		for (StatsQuery each : queries) {
			SqlBuilder query = SqlBuilder.query();
			query.select(each.getSelectColumns()).from(reportName).where(filters);

			// For an enum query, rows are grouped by the first select column and each row's first
			// and second values become one entry; with columns {"status", "count(*)"} and rows
			// ("PASS", 10) and ("FAIL", 2), the result holds status -> {PASS=10, FAIL=2}.
			if (each.isForEnum()) {
				query.groupby(each.getSelectColumns()[0]);
				List<Object[]> arrays = db.queryForArrayList(query);
				// An existing nested map is reused, so two enum queries on the same column merge
				// into one map.
				Map<String, Object> enums = (Map<String, Object>) map.get(each.getSelectColumns()[0]);
				if (enums == null) {
					enums = new HashMap<String, Object>();
					map.put(each.getSelectColumns()[0], enums);
				}

				for (Object[] array : arrays) {
					// The first column of an enum query must hold strings, since it is cast to
					// String.
					enums.put((String) array[0], array[1]);
				}
			} else {
				// A non-enum query returns one row as a column-to-value map that is merged flat
				// into the result.
				Map<String, Object> values = db.queryForMap(query);
				map.putAll(values);
			}
		}
		return map;
	}

	public void optimizeDb(File dbDir) {
		// Does nothing when the database does not exist; optimizing needs read-write access.
		CategoryDb db = getCategoryDb(dbDir);
		if (!db.exists()) {
			return;
		}
		try {
			db.open(DbStore.Mode.READ_WRITE, "ReportCategory::optimizeDb");
			db.optimize();
		} finally {
			db.close();
		}
	}

	/*=================================================================================
	 * 
	 * Methods for creating and fetching report category directory and report set
	 * directory
	 * 
	 *===============================================================================*/

	private File createCategoryDir(File dir) {
		// The version file is written only when this call creates the directory; an existing
		// directory is returned unchanged.
		if (!dir.exists()) {
			ReportHelper.getLogger().debug("Creating category dir: " + dir);
			Lock lock = LockUtils.lockForWrite(dir);
			try {
				FileUtils.createDir(dir);
				writeVersionFile(dir); // 在数据文件所在的第一层目录加入文件version(e.g.
										// category.version)用于标记若升级版本时，只需升级这个目录下的数据库
			} finally {
				lock.unlock();
			}
		}
		return dir;
	}

	public File createCategoryDirOfBuild(Build build) {
		// The lookup also upgrades an existing directory before it is created or returned.
		File dir = getCategoryDirOfBuild(build);
		createCategoryDir(dir);
		return dir;
	}

	public File createCategoryDirOfStats(Configuration configuration) {
		return createCategoryDir(getCategoryDirOfStats(configuration));
	}

	public File createCategoryDirOfAggregation(Configuration configuration) {
		return createCategoryDir(getCategoryDirOfAggregation(configuration));
	}

	public File getCategoryDirOfBuild(Build build) {
		// Resolves to the build's publish dir plus "reports/" and the id; the read lock guards the
		// migration run, and a missing directory is returned without being created.
		File categoryDir = new File(build.getPublishDir(), REPORTS_DIR + getId());
		Lock lock = LockUtils.lockForRead(categoryDir);
		try {
			if (categoryDir.exists()) {
				MigrationContext context = new MigrationContext();
				context.setBuild(build);
				context.setDir(categoryDir);
				upgrade(categoryDir, context);
			}
			return categoryDir;
		} finally {
			lock.unlock();
		}
	}

	public File getCategoryDirOfStats(Configuration configuration) {
		// Statistics share the "reports/" prefix with builds but sit under the configuration's
		// publish dir, and the migration context carries the configuration instead of a build.
		File categoryDir = new File(configuration.getPublishDir(), REPORTS_DIR + getId());
		Lock lock = LockUtils.lockForRead(categoryDir);
		try {
			if (categoryDir.exists()) {
				MigrationContext context = new MigrationContext();
				context.setConfiguration(configuration);
				context.setDir(categoryDir);
				upgrade(categoryDir, context);
			}
			return categoryDir;
		} finally {
			lock.unlock();
		}
	}

	public File getCategoryDirOfAggregation(Configuration configuration) {
		// A null configuration is rejected before Context.push.
		Preconditions.checkNotNull(configuration);
		// The configuration is pushed onto Context only around the publish-dir call and popped
		// even if that call throws.
		Context.push(configuration);
		File categoryDir;
		try {
			categoryDir = new File(configuration.getPublishDir(), AGGREGATION_DIR + getId());
		} finally {
			Context.pop();
		}

		Lock lock = LockUtils.lockForRead(categoryDir);
		try {
			if (categoryDir.exists()) {
				MigrationContext context = new MigrationContext();
				context.setConfiguration(configuration);
				context.setDir(categoryDir);
				upgrade(categoryDir, context);
			}
			return categoryDir;
		} finally {
			lock.unlock();
		}
	}

	public String getCategoryRelativeDir() {
		// Relative form without any publish dir: id "tests" gives "reports/tests".
		return REPORTS_DIR + getId();
	}

	public String getReportSetRelativeDir(String reportset) {
		// Id "tests" and report set "DEFAULT" give "reports/tests/DEFAULT".
		return getCategoryRelativeDir() + "/" + reportset;
	}

	public String[] getReportSetsOfBuild(Build build) {
		// A null build gives no report sets instead of a directory lookup.
		if (build == null) {
			return new String[0];
		}
		File categoryDir = getCategoryDirOfBuild(build);
		return getReportSets(categoryDir);
	}

	public String[] getReportSetsOfStats(Configuration configuration) {
		File categoryDir = getCategoryDirOfStats(configuration);
		return getReportSets(categoryDir);
	}

	public String[] getReportSetsOfAggregation(Configuration configuration) {
		File categoryDir = getCategoryDirOfAggregation(configuration);
		return getReportSets(categoryDir);
	}

	/*=============================================================================================
	 * 
	 * 
	 * Report set related function
	 * 
	 *===========================================================================================*/

	protected void deleteReportDir(File reportDir) {
		// Locks the report-set directory itself, unlike the build and aggregation variants, which
		// delete under the category lock only.
		Lock lock = LockUtils.lockForWrite(reportDir);
		try {
			FileUtils.deleteDir(reportDir);
		} finally {
			lock.unlock();
		}
	}

	public void deleteReportSetOfBuild(Build build, String reportset) {
		// The category directory is resolved, and upgraded if it exists, before the write lock is
		// taken; a null report set targets DEFAULT.
		Lock lock = LockUtils.lockForWrite(getCategoryDirOfBuild(build));
		try {
			File reportDir = getReportDirOfBuild(build, reportset);
			if (!reportDir.exists()) {
				return;
			}
			FileUtils.deleteDir(reportDir);
		} finally {
			lock.unlock();
		}
	}

	public void deleteAllReportSetsOfBuild(Build build) {
		// Removes the whole category directory, so every report set of the build goes at once.
		File categoryDir = getCategoryDirOfBuild(build);
		Lock lock = LockUtils.lockForWrite(categoryDir);
		try {
			if (!categoryDir.exists()) {
				return;
			}
			FileUtils.deleteDir(categoryDir);
		} finally {
			lock.unlock();
		}
	}

	public void deleteReportSetOfStats(Configuration configuration, String reportset) {
		// Takes the category write lock here and then the report directory's write lock inside
		// deleteReportDir, in that order.
		Lock lock = LockUtils.lockForWrite(getCategoryDirOfStats(configuration));
		try {
			File reportDir = getReportDirOfStats(configuration, reportset);
			if (!reportDir.exists()) {
				return;
			}
			deleteReportDir(reportDir);
		} finally {
			lock.unlock();
		}
	}

	public void deleteAllReportSetsOfStats(Configuration configuration) {
		File categoryDir = getCategoryDirOfStats(configuration);
		Lock lock = LockUtils.lockForWrite(categoryDir);
		try {
			if (!categoryDir.exists()) {
				return;
			}
			FileUtils.deleteDir(categoryDir);
		} finally {
			lock.unlock();
		}
	}

	public void deleteReportSetOfAggregation(Configuration configuration, String reportset) {
		// The aggregation name has no default and must not be null, since it is passed straight to
		// the File constructor.
		Lock lock = LockUtils.lockForWrite(getCategoryDirOfAggregation(configuration));
		try {
			File reportDir = getReportDirOfAggregation(configuration, reportset);
			if (!reportDir.exists()) {
				return;
			}
			FileUtils.deleteDir(reportDir);
		} finally {
			lock.unlock();
		}
	}

	public void deleteAllReportSetsOfAggregation(Configuration configuration) {
		File categoryDir = getCategoryDirOfAggregation(configuration);
		Lock lock = LockUtils.lockForWrite(categoryDir);
		try {
			if (!categoryDir.exists()) {
				return;
			}
			FileUtils.deleteDir(categoryDir);
		} finally {
			lock.unlock();
		}
	}

	protected boolean isReportDir(File dir) {
		// Only directories holding at least one file ending in ".xml" or ".h2.db" count as report
		// sets; plain files and empty directories are skipped.
		return dir.isDirectory()
				&& (FileUtils.containsFileWithSuffix(dir, ".xml") || FileUtils.containsFileWithSuffix(dir,
						".h2.db"));
	}

	public String[] getReportSets(File categoryDir) {
		// The read lock is taken before the null and existence checks and released in the finally
		// block.
		Lock r = LockUtils.lockForRead(categoryDir);
		try {
			if (categoryDir == null || !categoryDir.exists()) {
				return new String[0];
			}
			File[] dirs = categoryDir.listFiles(); // candidate report set directories
			List<String> reportsets = new ArrayList<String>();
			for (File dir : dirs) {
				if (isReportDir(dir)) {
					reportsets.add(dir.getName());
				}
			}

			// DEFAULT sorts first and the rest follow case-sensitive String order, so ["b",
			// "DEFAULT", "a"] becomes ["DEFAULT", "a", "b"].
			Collections.sort(reportsets, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					if ("DEFAULT".equals(o1)) {
						return -1;
					} else if ("DEFAULT".equals(o2)) {
						return 1;
					}

					return o1.compareTo(o2);
				}
			});
			return reportsets.toArray(new String[0]);
		} finally {
			if (r != null)
				r.unlock();
		}
	}

	public File getReportDirOfBuild(Build build, String reportset) {
		File dir = getCategoryDirOfBuild(build);
		// A null report set maps to the DEFAULT directory, matching the name that sorts first in
		// getReportSets.
		return reportset == null ? new File(dir, "DEFAULT") : new File(dir, reportset);
	}

	public File getReportDirOfStats(Configuration configuration, String reportset) {
		File dir = getCategoryDirOfStats(configuration);
		return reportset == null ? new File(dir, "DEFAULT") : new File(dir, reportset);
	}

	public File getReportDirOfAggregation(Configuration configuration, String aggregationName) {
		File dir = getCategoryDirOfAggregation(configuration);
		// Unlike builds and statistics, no DEFAULT is substituted here.
		return new File(dir, aggregationName);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public ReportMetaData[] getMetas() {
		return metas.getMetas();
	}

	public void addMeta(ReportMetaData meta) {
		metas.addMeta(meta);
	}

	public void removeMeta(String reportName) {
		metas.removeMeta(reportName);
	}

	public ReportRelation getRelation(String parentName, String childName) {
		return metas.getRelation(parentName, childName);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public RendererRepository getRendererRepository() {
		return rendererRepository;
	}

	public void addRenderer(AbstractRenderer r) {
		rendererRepository.addRenderer(r);
	}

	public void removeRenderer(String id) {
		rendererRepository.remvoeRenderer(id);
	}

	public GeneratorRepository getGeneratorRepository() {
		return generatorRepository;
	}

	public void addGenerator(AbstractGenerator g) {
		generatorRepository.addGenerator(g);
	}

	public Map<String, String> getExpressionTemplates() {
		// Returns the live map, so changes made through it alter this category until the next
		// fromXML.
		return expressionTemplates;
	}

	public void setExpressionTemplates(Map<String, String> expressionTemplates) {
		this.expressionTemplates = expressionTemplates;
	}

	public String getExpressionTemplate(String key) {
		return expressionTemplates.get(key);
	}

	public ReportOverviewSetting getOverviewSetting() {
		return overviewSetting;
	}

	public void setOverviewSetting(ReportOverviewSetting overviewSetting) {
		this.overviewSetting = overviewSetting;
	}

	public String getInitSql() {
		return initSql;
	}

	public void setInitSql(String sql) {
		this.initSql = sql;
	}

	public void upgrade(File categoryDir, MigrationContext context) {
		// Every directory getter calls this on an existing directory; the executor decides from
		// the version file whether migration is needed.
		getMigrationExecutor(categoryDir, context).upgrade();
	}

	protected MigrationExecutor getMigrationExecutor(File dir, MigrationContext context) {
		// Mutates the caller's context, setting this category as both current bean and category.
		context.setCurrentBean(this);
		context.setCategory(this);
		return new MigrationExecutor(dir, context) {
			@Override
			public Class<?> getMigratorClass() {
				// Delegates to the overridable method, so a subclass migrator drives both upgrades
				// and version files.
				return ReportCategory.this.getMigratorClass();
			}

			@Override
			protected String getVersionFileName() {
				// The name of the version file written into each category directory.
				return "category.version";
			}
		};
	}

	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		// Default migrator; the constructor also reads the category version from it.
		return ReportCategoryMigrator.class;
	}

	@Override
	public String getElementName() {
		// Element name used for this object's XML node.
		return "category";
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if ((other == null) || !(other instanceof ReportCategory)) {
			return false;
		}
		ReportCategory rhs = (ReportCategory) other;
		return Objects.equal(rhs.getId(), getId());
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, matching equals.
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		// Shows the name, which is null until set.
		return getName();
	}
}
