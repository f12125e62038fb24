/*
 * Static helpers shared by the report engine: locale resolution, logger choice, XML loading into
 * XMLSerializable objects, script and Velocity evaluation, category lookup across installed
 * plugins, stream reading, and source highlighting. Logger choice depends on whether a Quickbuild
 * instance exists, which is treated as the line between test runs and a live server. The
 * showReports system property filters which report categories are shown. mergeText joins one
 * column of two DataRows using the multiline separator and caps growth by the destination's line
 * count.
 */
package com.welremex.quickbuild.plugin.report.engine;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.exception.MalFormedXMLException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.VelocityUtils;
import com.uwyn.jhighlight.renderer.Renderer;
import com.uwyn.jhighlight.renderer.XhtmlRendererFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public final class ReportHelper {

  private final static Logger logger = LoggerFactory.getLogger(ReportHelper.class);
  
  /**
   * mergeText counts only non-empty newline-split pieces, because StringUtils.split drops empty
   * tokens, so blank lines do not count toward this limit.
   */
  private final static int MAX_LINES = 500;

  private ReportHelper() {
    // hidden constructor
  }

  public static Locale getLocale() {

    return Locale.getDefault();
  }

  /**
   * Null or empty names and any string LocaleUtils rejects fall back to the JVM default; a name
   * such as "en_US" parses to a language-and-country locale.
   */
  public static Locale getLocale(String localeName) {
    if (org.apache.commons.lang.StringUtils.isEmpty(localeName)) {
      return getLocale();
    }

    try {
      return LocaleUtils.toLocale(localeName);
    } catch (IllegalArgumentException e) {
      // indicates the locale string is invalid, so returns the default locale
      return getLocale();
    }
  }

  /**
   * No Quickbuild singleton means the code runs outside a server, so getLogger returns this
   * class's own logger instead of the context logger.
   */
  public static boolean isTestMode() {
    return Quickbuild.getInstance() == null;
  }

  public static Logger getLogger() {
    if (isTestMode()) {
      return logger;
    } else {
      return Context.getLogger();
    }
  }

  /**
   * Null or empty XML returns obj untouched; otherwise obj is filled in place from the root
   * element and the same instance is returned.
   */
  public static XMLSerializable fromXML(XMLSerializable obj, String xml) {
    try {
      if (StringUtils.isEmpty(xml)) {
        return obj;
      }

      // external entities and DTDs are never resolved
      SAXReader reader = new SAXReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      Document doc = reader.read(new StringReader(xml));

      Element element = doc.getRootElement();

      obj.fromXML(element);

    } catch (DocumentException e) {
      // Parse failures surface as MalFormedXMLException, while a SAXException from setFeature is
      // rethrown unchecked.
      throw new MalFormedXMLException("The XML document is mal-formed.", e);
    } catch (SAXException e) {
      throw ExceptionUtils.wrapAsUnchecked(e);
    }

    return obj;
  }

  /**
   * An empty expression returns null before the ScriptEngine is looked up.
   */
  public static Object evaluate(String expression, Map<String, Object> context) {
    if (StringUtils.isEmpty(expression)) {
      return null;
    }
    ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);

    return scriptEngine.evaluate(expression, context);
  }

  public static String interpolate(String expression, Map<String, Object> context) {
    if (StringUtils.isEmpty(expression)) {
      return null;
    }
    
    ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);

    return scriptEngine.interpolate(expression, context);
  }

  /**
   * The map must be mutable, because TOOLS and "utils" are written into the caller's own map.
   * VelocityContext wraps that map, so these later entries are still seen during evaluation.
   * "utils" is put last and so wins over any same-named entry. The result is null when evaluation
   * reports failure.
   */
  public static String evaluateVelocity(String template, Map<String, Object> bean) {
    VelocityContext context = new VelocityContext(bean);

    StringWriter writer = new StringWriter();

    StringReader reader = new StringReader(template);

    bean.putAll(VelocityUtils.TOOLS);

    bean.put("utils", ReportUtils.getInstance());

    boolean success = Velocity.evaluate(context, writer, "ReportHelper", reader);

    if (success) {
      return writer.toString();
    }
    return null;
  }

  /**
   * EqualsBuilder treats two nulls as equal and compares arrays element by element.
   */
  public static boolean isEquals(Object x, Object y) {
    return new EqualsBuilder().append(x, y).isEquals();
  }
  

  /**
   * The plugin is looked up by its class, and its category is read without a null check.
   */
  public static ReportCategory getCategory(Class<? extends AbstractReportPlugin> clazz) {
    AbstractReportPlugin plugin = PluginManager.instance.getPlugin(clazz);
    
    return plugin.getReportCategory();
  }
  
  @Nullable
  public static ReportCategory getCategory(String categoryId) {
    // Scans every installed plugin and returns the first report plugin whose category id equals
    // categoryId; Objects.equal makes the comparison null-tolerant.
    for (Plugin each: PluginManager.instance.getPlugins()) {
      if (each instanceof AbstractReportPlugin) {
        AbstractReportPlugin plugin = (AbstractReportPlugin) each;
        
        ReportCategory category = plugin.getReportCategory();
        if (Objects.equal(category.getId(), categoryId)) {
          return category;
        }
      }
    }
    
    return null;
  }

  
  /**
   * Reads the whole stream in the given charset and closes both the writer and the stream whether
   * or not it succeeds, so the caller cannot reuse the stream; IOException is rethrown unchecked.
   */
  public static String streamToString(InputStream in, String encoding) {
    StringWriter writer = new StringWriter();
    
    try {
      IOUtils.copy(in, writer, encoding);
      return writer.toString();
    } catch (IOException e) {
      throw ExceptionUtils.wrapAsUnchecked(e);
    } finally {
      IOUtils.closeQuietly(writer);
      IOUtils.closeQuietly(in);
    }

  }
  
  public static String streamToString(InputStream in) {
    return streamToString(in, "UTF-8");
  }
  
  /**
   * The resource name follows Class.getResourceAsStream rules: it is relative to the class's
   * package unless it starts with a slash. A missing resource raises IllegalArgumentException, and
   * the content is read as UTF-8.
   */
  public static String readClassResource(Class<?> clazz,
      String resource) {
    InputStream in = clazz.getResourceAsStream(resource);
    if (in == null) {
      throw new IllegalArgumentException("Unable to find resource " + resource + " for class " + clazz);
    }
    return streamToString(in);
  }
  
  /**
   * The highlighter is picked by sourceType. When none exists, or highlighting throws IOException,
   * the raw source is wrapped in a pre element instead.
   */
  public static String renderSource(String source, String sourceType) {
    Renderer renderer = XhtmlRendererFactory.getRenderer(sourceType);
    if (renderer != null) {
      try {
        InputStream in = new ByteArrayInputStream(source.getBytes("UTF-8"));
        ByteArrayOutputStream out= new ByteArrayOutputStream();
        // Passing true for the fragment flag yields a markup snippet rather than a full page, read
        // back as UTF-8.
        renderer.highlight("", in, out, "UTF-8", true);
        out.flush();
        
        return new String(out.toByteArray(), "UTF-8");
      } catch (IOException e) {
        // fall back to plain preformatted text
      }
    }

    return new StringBuffer().append("<pre>").append(source).append("</pre>").toString();
  }
  
  /**
   * expected must be non-null; a null input simply fails to match.
   */
  static class IgnorecaseEqual implements Predicate<String> {
    private final String expected;
    
    public IgnorecaseEqual(String expectedValue) {
      this.expected = expectedValue;
    }
    
    @Override
    public boolean apply(String input) {
      return expected.equalsIgnoreCase(input);
    }
  }
  
  
  /**
   * Returns true on the first case-insensitive match, so ["Build", "Test"] with "test" gives true,
   * and a null want throws inside the predicate.
   */
  public static boolean ignoreCaseContains(Iterable<String> it, String want) {
    String found = Iterables.find(it, new IgnorecaseEqual(want), null);
    
    return found != null;
  }
  
  
  /**
   * Unset or empty shows everything, and "no"/"false" or "yes"/"true" (any case) hide or show all.
   * Any other value is a comma list: "alpha, Beta" becomes {alpha, beta}. Entries are lower-cased
   * but the category id is not, so only a lower-case id can match.
   */
  public static boolean isShowReports(ReportCategory category) {
    // show all reports unless the property says otherwise
    String showReports = System.getProperty("showReports");
    if (Strings.isNullOrEmpty(showReports)) {
      return true;
    }
    
    if (showReports.equalsIgnoreCase("no") 
        || showReports.equalsIgnoreCase("false")) {
      return false;
    }
    
    if (showReports.equalsIgnoreCase("yes") 
        || showReports.equalsIgnoreCase("true")) {
      return true;
    }
    
    Set<String> set = 
        Sets.newHashSet(
            Iterables.transform(Splitter.on(",").trimResults().split(showReports),
                new Function<String, String>() {
                  @Override
                  public String apply(String value) {
                    return value.toLowerCase();
                  }
                }
            )
        );
    
    return set.contains(category.getId());
  }
  

  /**
   * Appends the source row's value to the destination's with MULTILINE_SEPARATOR: "a" and "b" give
   * "a___QB__LINE__SEP___b", and an empty destination takes "b" alone. It does nothing when the
   * source is empty or the destination already holds more than MAX_LINES lines.
   */
  public static void mergeText(DataRow destRow, DataRow sourceRow, String columnName) {
    String text = destRow.getValueAsString(columnName);
    String[] lines = StringUtils.split(text, "\n");
    // split returns null for null text, so a missing destination value passes this check.
    if (lines != null && lines.length > MAX_LINES) {
      return;
    }
    
    String source = sourceRow.getValueAsString(columnName);

    if (StringUtils.isEmpty(source)) {
      return;
    }
    
    if (!StringUtils.isEmpty(text)) {
      text = text + ReportConstants.MULTILINE_SEPARATOR + source;
    } else {
      text = source;
    }
    
    destRow.setValue(columnName, text);
  }
  

 
}
