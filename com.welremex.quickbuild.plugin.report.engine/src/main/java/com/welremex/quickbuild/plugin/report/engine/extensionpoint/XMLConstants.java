/*
 * Element and attribute names, plus a few other fixed strings, for the engine's XML; the class is
 * final and holds only constants. Several constants share one string value, so one XML name can be
 * read under different constants, and a constant's name does not always match its text.
 */
package com.welremex.quickbuild.plugin.report.engine.extensionpoint;

public final class XMLConstants {
	public static final String ATTR_ID = "id";
	public static final String ATTR_REF_ID = "ref";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_VALUES = "values";
	/**
	 * Same text as ATTR_DATA_TYPE, so an element's type attribute is one XML name whichever
	 * constant reads it; AbstractTypedXMLObject.toXML writes the type here and the class name
	 * under ATTR_CLASS_NAME.
	 */
	public static final String ATTR_TYPE_NAME = "type";
	public static final String ATTR_CLASS_NAME = "class";
	public static final String ATTR_VERSION = "version";
	public static final String ATTR_LOCALE = "locale";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String ELEMENT_PROPERTY = "property";
	/**
	 * Holds "order", the same text as ATTR_ORDER.
	 */
	public static final String ATTR_ORDINAL = "order";
	public static final String ATTR_DEFAULT = "default";

	public static final String BUILD_ID_COLUMN_NAME = "buildId";

	public static final String ELEMENT_CATEGORY = "category";

	public static final String ELEMENT_METAS = "metas";
	public static final String ELEMENT_META = "meta";
	public static final String ELEMENT_REPORT = "report";
	public static final String ELEMENT_ROW = "row";
	/**
	 * ELEMENT_COLUMN, ELEMENT_RELATION_COLUMN and ATTR_RULE_COLUMN all hold "column"; the first
	 * two name elements and the third an attribute.
	 */
	public static final String ELEMENT_COLUMN = "column";
	public static final String ATTR_REPORT_CATALOG = "catalog";
	public static final String ATTR_IS_KEY = "isKey";
	/**
	 * Same text as ATTR_PATTERN.
	 */
	public static final String ATTR_FORMAT_PATTERN = "pattern";
	public static final String ATTR_DATA_TYPE = "type";
	public static final String ATTR_ITEM_TYPE = "itemType";
	public static final String ATTR_ITEM_FORMAT_PATTERN = "itemPattern";

	/**
	 * ATTR_PARENT_REPORT shares "parent" with ATTR_PARENT_ID further down.
	 */
	public static final String ELEMENT_RELATION = "relation";
	public static final String ATTR_PARENT_REPORT = "parent";
	public static final String ATTR_CHILD_REPORT = "child";

	public static final String ELEMENT_RELATION_COLUMN = "column";
	public static final String ATTR_PARENT_COLUMN = "parentColumn";
	public static final String ATTR_CHILD_COLUMN = "childColumn";

	/**
	 * The name contains a hyphen, as do ATTR_DIFF_COLUMNS, the search-option elements and the ddl
	 * script names.
	 */
	public static final String ELEMENT_DATA_SOURCE = "data-source";
	public static final String ATTR_FILTER_EXPRESSION = "filter";
	public static final String ATTR_ROOT_XPATH = "root";
	/**
	 * The text is "orderBy", distinct from ATTR_ORDER's "order".
	 */
	public static final String ATTR_ORDER_COLUMN = "orderBy";
	public static final String ATTR_ASC = "asc";
	public static final String ATTR_MAX_ROWS = "maxRows";
	public static final String ATTR_LOAD_STATS = "loadStats";
	public static final String ATTR_RETURN_IF_FOUND = "returnIfFound";
	
	public static final String ELEMENT_GENERATORS = "generators";
	public static final String ELEMENT_GENERATOR = "generator";

	public static final String ELEMENT_PROCESSOR = "processor";
	public static final String ELEMENT_RULE = "rule";
	public static final String ATTR_READER_TYPE = "reader";
	public static final String ATTR_MATCH_EXPRESSION = "matchExpression";
	public static final String ATTR_STAGE = "stage";
	public static final String ATTR_ORDER = "order";
	/**
	 * Holds "report", equal to ELEMENT_REPORT, but used here as an attribute name.
	 */
	public static final String ATTR_DEST_REPORT = "report";
	public static final String ATTR_RULE_COLUMN = "column";
	/**
	 * The attribute is spelled "select" in XML.
	 */
	public static final String ATTR_PARENT_PATH = "select";
	public static final String ATTR_PATTERN = "pattern";
	public static final String ATTR_EXPRESSION = "expression";
	/**
	 * Written as "condition" and "duplicatePolicy"; ATTR_RESOURCES below is the singular
	 * "resource".
	 */
	public static final String ATTR_DUPLICATE_CONDITION = "condition";
	public static final String ATTR_DUPLICATE_STRATEGY = "duplicatePolicy";
	public static final String ATTR_RESOURCES = "resource";
	public static final String ATTR_DIFF_COLUMNS = "diff-columns";
	public static final String ATTR_PREVIOUS_BUILD = "previousBuild";

	public static final String ELEMENT_RENDERERS = "renderers";
	public static final String ELEMENT_RENDERER = "renderer";
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_RENDERER_MODE = "mode";
	public static final String ATTR_IS_ABSTRACT = "abstract";
	public static final String ATTR_PARENT_ID = "parent";
	public static final String ATTR_TAB_NAME = "tabName";
	public static final String ATTR_ROWS_PER_PAGE = "rowsPerPage";
	/**
	 * ATTR_COLUMNS is the attribute "from" and ATTR_TO_TAB below is "to"; match XML by these
	 * values, not by the constant names.
	 */
	public static final String ATTR_COLUMNS = "from";

	public static final String ELEMENT_SEARCH_OPTIONS = "search-options";
	public static final String ELEMENT_SEARCH_OPTION = "search-option";

	public static final String ELEMENT_TEMPLATE = "template";

	/**
	 * The attribute texts here are shorter than the constant names: css, background, merged.
	 */
	public static final String ATTR_CELL_TITLE = "cellTitle";
	public static final String ATTR_COLOR = "color";
	public static final String ATTR_EXTRA_CSS = "css";
	public static final String ATTR_BACKGROUND_COLOR = "background";
	public static final String ATTR_MERGED = "merged";

	public static final String ELEMENT_TOOLBARS = "toolbars";
	public static final String ELEMENT_TOOLBAR = "toolbar";
	public static final String ATTR_POSITION = "position";
	public static final String ELEMENT_ITEM = "item";
	public static final String ATTR_TOOLTIP = "tooltip";
	public static final String ATTR_PREFIX = "prefix";
	public static final String ATTR_SUFFIX = "suffix";
	public static final String ATTR_ESCAPED = "escaped";
	public static final String ATTR_ENABLED = "enabled";
	public static final String ATTR_REDIRECT = "redirect";
	public static final String ATTR_TO_TAB = "to";
	public static final String ATTR_INTERPOLATE = "interpolate";
	
	public static final String ELEMENT_SCORECARDS = "scorecards";
	/**
	 * "dataType" differs from ATTR_DATA_TYPE's "type".
	 */
	public static final String ATTR_DATATYPE = "dataType";

	public static final String ELEMENT_MODULE = "module";
	
	public static final String ATTR_WIDTH = "width";
	public static final String ATTR_HEIGHT = "height";
	public static final String ATTR_WITH_LEGEND = "legend";
	
	/**
	 * Element "ddl" with two script names, "build-ddl" and "stats-ddl".
	 */
	public static final String ELEMENT_SQL_SCRIPTS = "ddl";
	public static final String BUILD_SQL_SCRIPT = "build-ddl";
	public static final String STATS_SQL_SCRIPT = "stats-ddl";
}
