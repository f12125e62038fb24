/*
 * Base for JAX-RS resources that expose one report category's data over REST. A subclass supplies
 * the class-level @Path and is normally declared by an AbstractReportPlugin, from which
 * getCategory obtains the category. Each data endpoint resolves a build or configuration id and
 * checks the caller's permission on that configuration. It then maps the report's group to a
 * report directory, opens the category database there and returns a count or XML. Errors meant for
 * the client are built by buildException as plain-text WebApplicationExceptions, with status 400
 * by default.
 */
package com.welremex.quickbuild.plugin.report.engine.rest;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.ReportConstants;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.File;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReportRest {

	static final Logger logger = LoggerFactory.getLogger(BaseReportRest.class);
	
	static final String CONFIGURATION_PATH = "PATH:";
	
	/**
	 * Looks up the category on every call, through the plugin that declares the runtime subclass.
	 * A subclass that does not belong to such a plugin must override this, otherwise every
	 * endpoint fails with a QuickbuildException.
	 */
	protected ReportCategory getCategory() {
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getClass());
		if (plugin instanceof AbstractReportPlugin) {
			return ((AbstractReportPlugin) plugin).getReportCategory();
		} else {
			throw new QuickbuildException("The plugin " + plugin.getClass() + " is not inherit from AbstractReportPlugin, or Rest class " + getClass() + " doesn't belong to the plugin. You have to override getCategory().");
		}
	}
	
	protected String getBaseUri() {
		Path path = getClass().getAnnotation(Path.class);
		return "/rest" + path.value();
	}
	
	/**
	 * Appends a method-level path to the base, e.g. "/rest/report" plus "/size" gives
	 * "/rest/report/size".
	 */
	protected String getUri(Path path) {
		return getBaseUri() + path.value();
	}
	
	@Path("/help")
	@Produces(MediaType.TEXT_HTML)
	@RestHelp(value="List all RESTful functions")
	@GET
	public String help(@QueryParam("xml")Boolean xml) {
		// Help is built from the runtime subclass, so its own endpoints and the inherited ones
		// appear together.
		return RestUtils.generateHelp(getClass());
	}
	
	@Path("/version")
	@Produces(MediaType.TEXT_PLAIN)
	@RestHelp(value="Return the version of this category")
	@GET
	public String getVersion() {
		return getCategory().getVersion();
	}
	
	@Path("/reports")
	@RestHelp(value="Return all reports defined in this category. ")
	@GET
	public List<String> getReportNames() {
		// Names come back in the order of the category's meta data array.
		ReportMetaData[] metas = getCategory().getMetas();
		List<String> names=Lists.newArrayList();
		for (ReportMetaData each:metas) {
			names.add(each.getReportName());
		}
		return names;
	}
	
	@Path("/meta/{name}")
	@Produces(MediaType.TEXT_XML)
	@RestHelp(value="Get the meta data for a specific report.")
	@ParamsHelp({@ParamHelp(name="name", required=true, type=ParamType.PATH_PARAM, description="The name of report")})
	@GET
	public String getMeta(@PathParam("name") String name) {
		// findMetaData rejects an empty or unknown name with a 400 response before any XML is
		// built.
		return findMetaData(name).toXML().asXML();
	}	

	@Path("/reportsets/{report_group}/{configuration_or_build_id}")
	@RestHelp(value="Return the reportsets for a specific group. ")
	@ParamsHelp({@ParamHelp(name="report_group", type=ParamType.PATH_PARAM, description="Specify the report group. It can be one of the following: BUILD, STATISTICS, HISTORY, AGGREGATION"),
				 @ParamHelp(name="configuration_or_build_id", type=ParamType.PATH_PARAM, description="For BUILD group, the id should be a valid build id, otherwise, the configuration id should be specified.")})
	@GET
	public List<String> getReportSets(@PathParam("report_group") ReportGroup group, 
									  @PathParam("configuration_or_build_id") Long id) {
		ReportCategory category = getCategory();
		// The group decides how id is read: a build id for BUILD and a configuration id otherwise.
		// Every group other than BUILD and AGGREGATION, including STATISTICS and HISTORY, takes
		// the statistics report sets. Both lookups check permission first.
		if (group == ReportGroup.BUILD) {
			Build build = getBuild(id);
			return Lists.newArrayList(category.getReportSetsOfBuild(build));
		} else if (group == ReportGroup.AGGREGATION) {
			Configuration c = getConfiguration(id);
			return Lists.newArrayList(category.getReportSetsOfAggregation(c));
		} else {
			Configuration c = getConfiguration(id);
			return Lists.newArrayList(category.getReportSetsOfStats(c));
		}
	}
	
	@Path("/size/{name}/{configuration_or_build_id}/{reportset}")
	@Produces(MediaType.TEXT_PLAIN)
	@RestHelp(value="Get the number of total records of a specified report.")
	@ParamsHelp({@ParamHelp(name="name", type=ParamType.PATH_PARAM, description="Specify the report name"),
				 @ParamHelp(name="configuration_or_build_id", type=ParamType.PATH_PARAM, description="According to the report you specified, the id is build id when report belongs to BUILD group, otherwise, configuration id is needed."),
				 @ParamHelp(name="reportset", type=ParamType.PATH_PARAM, description="The report set or aggregation name"),
				 @ParamHelp(name="filters", type=ParamType.QUERY_PARAM, description="Specify filters based on SQL to filter the records, for example, duration>5 and duration<10, the fields available can be found in the report meta data definition.")})
	@GET
	public Long size(@PathParam("name") String name, 
					 @PathParam("configuration_or_build_id") Long id, 
					 @PathParam("reportset") String reportset, 
					 @Context UriInfo ui) {
		ReportCategory category = getCategory();
		// An unknown report name ends in a 400 response; this repeats findMetaData's not-found
		// check inline.
		ReportMetaData meta = category.getMeta(name);
		if (meta == null)
			throw buildException("Cannot find meta data for report " + name + " in category " + category.getName());
		
		// getGroup, not meta.getGroup, picks the directory, so the two aggregation reports are
		// read from the aggregation folder even though they are declared as statistics.
		File reportDir = getReportDir(getGroup(meta), id, reportset);
		// A missing directory means nothing was recorded for that build or report set, so the
		// count is 0 rather than an error.
		if (!reportDir.exists()) {
			logger.warn("No report directory : " + reportDir + " exists.");
			return 0L;
		}
		
		SqlBuilder query = SqlBuilder.query().select("COUNT(*)").from(name);
		
		MultivaluedMap<String, String> queryParams = ui.getQueryParameters();
		// Query parameters become conditions. The "filters" parameter, matched case-insensitively,
		// is passed to where as SQL text. Each other parameter that names a column of the report
		// becomes an equality filter on its first value, converted through the column's DataType.
		// Parameters that name no column are ignored; for example ?status=FAILED on a report with
		// a status column adds status equal to the converted value.
		if (queryParams.size()>0){
			List<Filter> filters = Lists.newArrayList();
			for (String each:queryParams.keySet()) {
				if (each.equalsIgnoreCase("filters")) {
					query.where(queryParams.get(each).get(0));
				} else {
					if (meta.hasColumn(each)) {
						DataType dataType = meta.getColumn(each).getDataType();
						List<String> list = queryParams.get(each);
						Filter f = Restrictions.eq(each, dataType.fromString(list.get(0), null));
						filters.add(f);
					}
				}
			}
			query.where(filters);
		}
		
		// Opened read-only and closed in the finally block, so the database is released even when
		// the count query throws.
		CategoryDb db = category.getCategoryDb(reportDir);
		try {
			db.open(DbStore.Mode.READ_ONLY, "BaseReportRest::size");
			return db.queryForLong(query);
		} finally {
			db.close();
		}
	}
	
	@Path("/records/{name}/{configuration_or_build_id}/{reportset}")
	@Produces(MediaType.TEXT_XML)
	@RestHelp(value="Get the report records in XML format.")
	@ParamsHelp({@ParamHelp(name="name", type=ParamType.PATH_PARAM, description="Specify the report name."),
				 @ParamHelp(name="configuration_or_build_id", type=ParamType.PATH_PARAM, description="According to the report you specified, the id is a build id when report belongs to BUILD group, otherwise, configuration id is needed."),
				 @ParamHelp(name="reportset", type=ParamType.PATH_PARAM, description="The report set or aggregation name"),
				 @ParamHelp(name="offset", description="The first record you want to retrieve. By default, the offset is 0, i.e., from the first record."),
				 @ParamHelp(name="limit", description="The number of records you want to retrieve. By default, the number of limit is 50."),
				 @ParamHelp(name="filters", type=ParamType.QUERY_PARAM, description="Specify filters based on SQL to filter the records, for example, duration>5 and duration<10, the fields available can be found in the report meta data definition.")})
	@GET
	public String getReportRecords(@PathParam("configuration_or_build_id") Long id, 
								   @PathParam("reportset") String reportset, 
								   @PathParam("name") String name, 
								   @Context UriInfo ui) {
		ReportCategory category = getCategory();
		// Unlike size, the meta lookup goes through findMetaData, which also rejects an empty
		// name.
		ReportMetaData meta = findMetaData(name);
		File reportDir = getReportDir(getGroup(meta), id, reportset);
		logger.debug("Accessing report database [" + reportDir + "] via REST ...");
		
		// Without a directory the caller still gets well-formed XML, from a report object the
		// category creates for this name rather than data loaded from disk.
		if (!reportDir.exists()) {
			logger.warn("No report directory : " + reportDir + " exists.");
			DataReport report = category.createReport(name); 
			return report.toXML().asXML();			
		}
		
		MultivaluedMap<String, String> queryParams = ui.getQueryParameters();
		
		SqlBuilder query = SqlBuilder.query().select("*").from(name);
		List<Filter> filters = Lists.newArrayList();
		// The defaults return the first 50 rows. The offset and limit parameters override them,
		// and a non-numeric value makes Integer.valueOf throw NumberFormatException.
		int offset = 0;
		int limit = 50;
		
		if (queryParams.size()>0){
			for (String each:queryParams.keySet()) {
				if (each.equalsIgnoreCase("filters")) {
					// Here the filters text is wrapped with Restrictions.directSql and kept in the
					// same list as the column filters, while size passes it straight to where.
					filters.add(Restrictions.directSql(queryParams.getFirst(each)));
				} else if ("offset".equalsIgnoreCase(each)) {
					offset = Integer.valueOf(queryParams.getFirst(each));
				} else if ("limit".equalsIgnoreCase(each)) {
					limit = Integer.valueOf(queryParams.getFirst(each));
				} else {
					if (meta.hasColumn(each)) {
						DataType dataType = meta.getColumn(each).getDataType();
						List<String> list = queryParams.get(each);
						Filter f = Restrictions.eq(each, dataType.fromString(list.get(0), null));
						filters.add(f);
					}
				}
			}
		}
		// Paging applies to the filtered rows: offset=100&limit=25 returns records 101 to 125,
		// since offset 0 means the first record.
		query.where(filters).offset(offset).limit(limit);

		DataReport report = category.loadReport(reportDir, query); 
		// The guard skips building the debug message when debug logging is off.
		if (logger.isDebugEnabled()) 
			logger.debug("Total " + report.getRowsCount() + " rows found");
		return report.toXML().asXML();
	}	
	
	@Path("/buildstats/{build_id}/{reportset}")
	@Produces(MediaType.TEXT_XML)
	@RestHelp(value="Get the build stats of a specific report set.")
	@ParamsHelp({@ParamHelp(name="build_id", type=ParamType.PATH_PARAM, description="Specify the build id."),
				 @ParamHelp(name="reportset", type=ParamType.PATH_PARAM, description="Specify the report set you want")})
	@GET
	public String getBuildStats(@PathParam("build_id") Long buildId, @PathParam("reportset") String reportset) {
		ReportCategory category = getCategory();
		// getBuild resolves the id and checks permission on the build's configuration before the
		// directory is located.
		Build build = getBuild(buildId);
		File dir = category.getReportDirOfBuild(build, reportset);
		// A missing directory is only logged; the report is still loaded from that path.
		if (!dir.exists())
			logger.warn("No report directory : " + dir + " exists.");
		DataReport report = category.loadReport(dir, getBuildStatsReportName()); 
		return report.toXML().asXML();
	}
	
	/**
	 * Subclasses can override this to read build statistics from a differently named report; the
	 * default is "stats".
	 */
	protected String getBuildStatsReportName() {
		return "stats";
	}
	
	/**
	 * Throws instead of returning null, so callers can use the result directly; both failure cases
	 * become 400 responses.
	 */
	ReportMetaData findMetaData(String reportName) {
		if (Strings.isNullOrEmpty(reportName))
			throw buildException("Report name should be specified");
		
		ReportCategory category = getCategory();
		ReportMetaData meta = category.getMeta(reportName);
		if (meta == null)
			throw buildException("Cannot find meta data for report " + reportName + " in category " + category.getName());

		return meta;
	}
	
	protected void checkPermission(Configuration c) {
		// The permission checked is the category name in upper case, so a category named
		// "coverage" needs the COVERAGE permission on the configuration. A failed check raises
		// AccessDeniedException rather than a 400.
		if (!SecurityHelper.hasPermission(c, getCategory().getName().toUpperCase()))
			throw new AccessDeniedException("You have no permission to accesss report category: " + getCategory().getName() 
					+ ", configuration: " + c);
	}
	
	protected Build getBuild(Long id) {
		// An unknown id gives a 400 response, and a found build still needs permission on its
		// configuration.
		Build build = Quickbuild.getInstance(BuildManager.class).get(id);
		if (build == null)
			throw buildException("Unable to find build " + id);
		
		checkPermission(build.getConfiguration());
		return build;
	}
	
	protected Configuration getConfiguration(String configuration) {
		ConfigurationManager cm = Quickbuild.getInstance(ConfigurationManager.class);
		Configuration c;
		try {
			// Accepts either form: "42" is parsed and looked up as an id. Text that is not a
			// number, such as a configuration path, fails Long.valueOf and is looked up by path
			// instead. Either way a missing configuration gives a 400, and the permission check
			// follows.
			Long id = Long.valueOf(configuration);
			c = cm.get(id); 
		} catch (NumberFormatException e) {
			String path = configuration;
			c = cm.get(path);
		}
		
		if (c == null)
			throw buildException("Configuration [" + configuration + "] doesn't exist");
		
		checkPermission(c);
		return c;
	}
	
	protected Configuration getConfiguration(Long id) {
		// Id-only variant used by the endpoints, with the same not-found and permission rules as
		// the string form.
		Configuration configuration = Quickbuild.getInstance(ConfigurationManager.class).get(id);
		if (configuration == null)
			throw buildException("Unable to find configuration " + id);
		
		checkPermission(configuration);
		return configuration;
	}
	
	protected File getCategoryDir(ReportGroup group, Long id) {
		// Uses the same group-to-id mapping as getReportDir, but returns the category folder
		// rather than one report set's folder.
		if (group == ReportGroup.BUILD) {
			Build build = getBuild(id);
			return getCategory().getCategoryDirOfBuild(build);
		} else if (group == ReportGroup.AGGREGATION) {
			Configuration c = getConfiguration(id);
			return getCategory().getCategoryDirOfAggregation(c);
		} else {
			Configuration c = getConfiguration(id);
			return getCategory().getCategoryDirOfStats(c);
		}
	}
	
	// the aggregation reports are declared as statistics, and kept in the aggregation's folder
	private static ReportGroup getGroup(ReportMetaData meta) {
		// Only these two report names are redirected; every other report keeps the group from its
		// meta data.
		if (ReportConstants.AGG_OVERVIEW.equals(meta.getReportName()) || ReportConstants.AGG_STATS.equals(meta.getReportName()))
			return ReportGroup.AGGREGATION;
		else
			return meta.getGroup();
	}
	
	protected File getReportDir(ReportGroup group, Long id, String reportset) {
		// The id must match the group: a build id for BUILD and a configuration id otherwise. Each
		// branch resolves the id with a permission check before asking the category for the report
		// set's folder.
		if (group == ReportGroup.BUILD) {
			Build build = getBuild(id);
			return getCategory().getReportDirOfBuild(build, reportset);
		} else if (group == ReportGroup.AGGREGATION) {
			Configuration c = getConfiguration(id);
			return getCategory().getReportDirOfAggregation(c, reportset);
		} else {
			Configuration c = getConfiguration(id);
			return getCategory().getReportDirOfStats(c, reportset);
		}
	}
	
	/**
	 * Returns the exception instead of throwing it, so callers write throw buildException(...) and
	 * the compiler sees the method end there.
	 */
	protected static WebApplicationException buildException(String msg) {
		return buildException(Response.Status.BAD_REQUEST.getStatusCode(), msg);
	}
	
	protected static WebApplicationException buildException(int status, String msg) {
        // The message becomes the plain-text body under the given status, e.g. 400 for
        // buildException(msg).
        Response response = Response.status(status).entity(msg).type(MediaType.TEXT_PLAIN).build();
        return new WebApplicationException(response);
	}	
}
