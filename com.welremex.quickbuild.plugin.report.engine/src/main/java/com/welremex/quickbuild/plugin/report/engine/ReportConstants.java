/*
 * Holds the fixed string keys, format patterns, colours, file names and flags that the report
 * engine shares, so readers, processors, rules, renderers and script contexts can refer to them by
 * one name. Values are unique only within a group. "STATISTICS" is used as a generator, processor
 * and rule type, and "XPATH" as a reader, processor and rule type. "LIST", "DEFAULT" and
 * "VELOCITY" also recur, so a value alone does not tell which group it belongs to.
 */
package com.welremex.quickbuild.plugin.report.engine;

public final class ReportConstants {

  /**
   * SimpleDateFormat-style pattern: the quoted T is a literal, and Z writes the zone as a numeric
   * offset such as +0100, with no colon.
   */
  public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
  
  /**
   * Data type names are upper-case tokens; DATA_TYPE_LIST has the same value as LIST_PROCESSOR.
   */
  public static final String DATA_TYPE_BOOLEAN = "BOOLEAN";

  public static final String DATA_TYPE_BYTE = "BYTE";

  public static final String DATA_TYPE_INTEGER = "INTEGER";

  public static final String DATA_TYPE_LONG = "LONG";

  public static final String DATA_TYPE_FLOAT = "FLOAT";

  public static final String DATA_TYPE_DOUBLE = "DOUBLE";

  public static final String DATA_TYPE_PERCENT = "PERCENT";

  public static final String DATA_TYPE_DATE = "DATE";

  public static final String DATA_TYPE_TIME = "TIME";

  public static final String DATA_TYPE_TIMESTAMP = "TIMESTAMP";

  public static final String DATA_TYPE_DURATION = "DURATION";

  public static final String DATA_TYPE_STRING = "STRING";

  public static final String DATA_TYPE_BLOB = "BLOB";

  public static final String DATA_TYPE_CLOB = "CLOB";

  public static final String DATA_TYPE_LIST = "LIST";

  public static final String DATA_TYPE_ENUM = "ENUM";

  /** format in word. */
  public static final String FMT_WORD = "WORD";
  
  /** short format in word. */
  public static final String FMT_SHORT_WORD = "SHORT";

  /**
   * FMT_ISO and FMT_BASE64 are format names, unlike the date and time patterns that follow.
   */
  public static final String FMT_ISO = "ISO";

  public static final String FMT_BASE64 = "BASE64";

  /**
   * Five M letters are four or more, so the month is written out in full; the three-letter MMM
   * patterns below give its abbreviation.
   */
  public static final String FMT_LONG_DATE = "MMMMM dd, yyyy";

  public static final String FMT_SHORT_DATE = "MMM dd, yyyy";

  /**
   * Single H, m and s drop zero padding, so nine seconds past five past nine prints as 9:5:9 here
   * but as 09:05:09 under FMT_LONG_TIME.
   */
  public static final String FMT_SHORT_TIME = "H:m:s";

  public static final String FMT_LONG_TIME = "HH:mm:ss";

  public static final String FMT_LONG_DATETIME = "MMM dd, yyyy HH:mm:ss";
 
  /**
   * Joins a zero-padded year-month-day date to the unpadded time of FMT_SHORT_TIME.
   */
  public static final String FMT_SHORT_DATETIME = "yyyy-MM-dd H:m:s";

  public static final String DEFAULT_TYPE = "DEFAULT";

  public static final String COPY_GENERATOR = "COPY";
  
  public static final String STATS_GENERATOR = "STATISTICS";

  /**
   * XML_READER has the same value as XPATH_PROCESSOR and XPATH_RULE, so reader, processor and rule
   * lookups must each be kept to their own group.
   */
  public static final String XML_READER = "XPATH";
  
  public static final String REPORT_READER = "REPORT";
  
  public static final String PASSTHROUGH_READER = "PASSTHROUGH";
  
  public static final String REPORT_STATS_READER="STATS_DATA";
  
  public static final String XPATH_PROCESSOR = "XPATH";

  public static final String EXPRESSION_PROCESSOR = "EXPRESSION";
  
  public static final String DUPLICATE_PROCESSOR = "DUPLICATE";
  
  public static final String LIST_PROCESSOR = "LIST";
  
  public static final String GROUP_PROCESSOR = "GROUP";
  
  public static final String HISTORY_PROCESSOR = "HISTORY";

  public static final String STATS_PROCESSOR = "STATISTICS";
  
  public static final String DIFF_PROCESSOR = "DIFF";
	
  public static final String COMPARISON_PROCESSOR = "COMPARISON";

  public static final String XPATH_RULE = "XPATH";

  public static final String EXPRESSION_RULE = "EXPRESSION";
  
  public static final String MERGE_TEXT_RULE = "MERGE_TEXT";
  
  public static final String DRYRUN_RULE = "DRYRUN";
  
  public static final String STATS_RULE = "STATISTICS";

  /**
   * Keys for objects placed in expression and template contexts; ReportHelper.evaluateVelocity
   * stores ReportUtils under the same "utils" key as a literal.
   */
  public static final String EM_UTILS = "utils";

  public static final String EM_BUILD = "build";

  public static final String EM_SOURCE_ROW = "source";

  public static final String EM_CURRENT_ROW = "current";
  
  public static final String EM_DEST = "dest";

  public static final String EM_NODE = "node";

  public static final String EM_REPORT_STATS = "stats";

	/**
	 * Selects every row element that sits directly under the root report element.
	 */
	public static final String REPORT_FULL_XPATH = "/report/row";
	
	public static final String VELOCITY_RENDERER = "VELOCITY";

  public static final String TABLE_RENDERER = "TABLE";

  public static final String DASHBOARD_RENDERER = "DASHBOARD";
  
  public static final String PIECHART_RENDERER = "PIECHART";

  public static final String SOURCE_FIELD = "SOURCE";

  public static final String BLUE_COLOR = "#1A87D5";
  
  public static final String YELLOW_COLOR = "#FF9900";
  
  public static final String GREEN_COLOR = "#52B432";
  
  public static final String OLIVER_COLOR = "#EDED01";
  
  /**
   * Nine colours: the four named ones come first, then five lighter shades.
   */
  public static final String[] COLORS = new String[] {
      BLUE_COLOR,
      YELLOW_COLOR,
      GREEN_COLOR,
      OLIVER_COLOR,
      
      "#99AAEE",
      "#EEAAFF",
      "#FFAAEE",
      "#AA99EE",
      "#EEAA99"
  };
  
  public static final String ID_COLUMN = "ID";

  public static final String STACKBAR_COLUMN = "STACKBAR";
  
  public static final String LABEL_ITEM = "LABEL";
  
  public static final String IMAGE_ITEM = "IMAGE";

  public static final String STATIC_TEXT_ITEM = "STATIC";
  
  public static final String VELOCITY_ITEM = "VELOCITY";
   
  public static final String STATS_DATA_ITME = "STATS_DATA_ITME";
  
  /**
   * File names are plain relative names with no directory part.
   */
  public static final String LATEST_BUILD_ID_FILE = "latest.id";
  
  public static final String CATEGORY_VERSION_FILE = "category.version";
  
  public static final String DEFAULT_REPORT_SET = "DEFAULT";
  
  public static final String MALFORMED_DIR = "MalFormed";
  
  public static final String RENDERER_CONTEXT = "com.welremex.quickbuild.plugin.report.engine.renderercontext";
  
  public static final long OD_CREATE = 0x1000;
  public static final long OD_EXIST = 0x4000;
  public static final long OD_READ = 0;
  public static final long OD_READWRITE = 2;

  public static final String STATS_REPORT = "stats";
  public static final String AGG_OVERVIEW = "agg_overview";
  public static final String AGG_STATS = "agg_stats";
 
  /**
   * ReportHelper.mergeText puts this between merged values instead of a newline, so merging adds
   * no lines to the count that method checks against its limit.
   */
  public static final String MULTILINE_SEPARATOR = "___QB__LINE__SEP___";
    
}
