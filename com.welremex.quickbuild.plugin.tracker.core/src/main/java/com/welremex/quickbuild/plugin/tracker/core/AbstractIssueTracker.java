/*
 * Base issue-tracker behaviour shared by concrete trackers: finding the tracker setting for a
 * configuration, pulling issue keys out of text with the configured regex, and turning matched
 * keys in a comment into HTML links. transform drives the main path. It extracts keys and resolves
 * them through getCachedIssues, which checks a per-render cache in the caller's data map, then the
 * DEFAULT stats database of the issue category, then the remote tracker through fetchIssues.
 * Issues fetched remotely are written back into that database. Subclasses supply
 * fetchIssues(Collection) and the issue URL pattern, and may override extractIssueKey when a match
 * carries more than the key.
 */
package com.welremex.quickbuild.plugin.tracker.core;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.util.MapHelper;
import com.welremex.quickbuild.plugin.tracker.core.commitcomand.CommandParser;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.setting.TrackerSetting;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIssueTracker implements IssueTracker, Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractIssueTracker.class);

	/**
	 * Resolves the plugin that declares the concrete tracker class. The cast assumes that plugin
	 * extends AbstractTrackerPlugin. The class it returns is the key for both the setting lookup
	 * and the report category lookup below.
	 */
	protected Class<? extends AbstractTrackerPlugin> getTrackerPluginClass() {
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getClass());
        return (Class<? extends AbstractTrackerPlugin>) plugin.getClass();
	}
	
	@Override
	public boolean isApplicable() {
		// A tracker is active for the current configuration only when a setting for its plugin is
		// found there.
		return getSetting(Context.getConfiguration())!=null;
	}
	
	public TrackerSetting getSetting(Configuration configuration) {
		// A null configuration yields a null setting, which callers such as getIssueCount treat as
		// having no tracker.
		if(configuration==null) {
			return null;
		} else {
			return (TrackerSetting) PluginSettingHelper.findConfigurationSetting(getTrackerPluginClass(), configuration, true);
		}
	}
	
	protected IssueCategory getCategory() {
		return (IssueCategory) ReportHelper.getCategory(getTrackerPluginClass());
	}

	/*
	 * Default implementation assumes that matched issue does not 
	 * contain other info except for key itself. 
	 */
	@Override
	public String extractIssueKey(String matched) {
		if(matched != null) {
			return matched.trim();
		} else {
			return null;
		}
	}
	
	/**
	 * Keys come back deduplicated through a HashSet, so their order does not follow the message,
	 * and two matches that trim to the same key yield one entry. Blank or null input returns an
	 * immutable empty list.
	 */
	public List<String> extractIssueKeys(String message) {
		if (StringUtils.isBlank(message))
			return Collections.emptyList();
		
		Pattern pIssue = getIssuePattern();
		
		List<String> matched = CommandParser.getMatchedIssues(message, pIssue);
		Set<String> result = new HashSet<String>();
		for (String each: matched)
			result.add(extractIssueKey(each));
		
		return new ArrayList<String>(result);
	}
	
	@Override
	public int getIssueCount(Build build) {
		// A missing build and a configuration without a tracker setting both count as zero issues
		// rather than an error.
		if(build == null)
			return 0;
		
		if(getSetting(build.getConfiguration())==null)
			return 0;
		
		IssueCategory category = getCategory();
		
		// The helper returns a long, which is narrowed to int for the interface.
		return Long.valueOf(TrackerHelper.getIssueCount(category, build)).intValue();
	}
	
	/**
	 * Fetches issues like fetchIssues(keys). Trackers able to tell an unknown key from a failure
	 * override this: when nullable, unknown keys are left out instead of raising an error.
	 */
	public Map<String, Issue> fetchIssues(Collection<String> keys, boolean nullable) {
		// By default the nullable flag is ignored and every key goes through fetchIssues(keys).
		return fetchIssues(keys);
	}
	
	public final Issue fetchIssue(final String issueKey) {
		// Returns null when the tracker's result map has no entry for the key.
		Map<String, Issue> issues = fetchIssues(Arrays.asList(issueKey));
		return issues.get(issueKey);
	}
	
	@Override
	public Pattern getIssuePattern() {
		// The pattern is compiled on every call and requires a setting for the current
		// configuration.
		return Pattern.compile(getSetting(Context.getConfiguration()).getIssuePattern());
	}
	
	public String formatIssueLink(String issueKey, String linkContent) {
		// Builds an anchor that opens in a new window. Its href is the URL pattern with every
		// "$KEY" replaced by the key, so ".../$KEY" with "ABC-12" gives ".../ABC-12". linkContent
		// is inserted as given.
		StringBuffer sb = new StringBuffer();
		sb.append("<a target=\"_blank\" href=\"")
			.append(getIssueUrlPattern().replace("$KEY", issueKey))
			.append("\">")
			.append(linkContent)
			.append("</a>");
		return sb.toString();
	}
	
	public String transform(final String comment, final Map<String, Object> data) {
		// Without the view permission the comment is returned untouched, so no issue data is
		// looked up or shown.
		if (!SecurityHelper.hasPermission(TrackerCorePlugin.VIEW_ISSUES_PERMISSION)) {
			return comment;
		}
		
		Pattern pIssue = getIssuePattern();
		
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = pIssue.matcher(comment);
        
        final String urlPattern = getIssueUrlPattern();
        
        // Keys are extracted before scanning so that all issues in the comment are resolved in one
        // batch. A comment with no keys skips the lookup entirely.
        List<String> keys = extractIssueKeys(comment);
        if (keys.isEmpty())
        	return comment;
        final Map<String, Issue> issues = getCachedIssues(keys, data);
        
        // A match is replaced only when its key resolved to an issue. Unresolved matches are not
        // appended here; the next appendReplacement or appendTail copies them verbatim.
        while (matcher.find()) {
        	String matchedKey = matcher.group();
        	String issueKey = extractIssueKey(matchedKey);
        	Issue issue = issues.get(issueKey);
        	
        	String link = null;
        	if (issue != null) {
        		StringBuffer sb = new StringBuffer();
            	sb.append("<a target=\"_blank\" href=\"")
            		.append(urlPattern.replace("$KEY", issueKey))
            		.append("\" ")
            		.append("class='issue-link' ");
            	if (!StringUtils.isBlank(issue.getSummary())) {
            		String summary = issue.getSummary();
            		// Double quotes are escaped so the summary cannot end the title attribute
            		// early.
            		summary = StringUtils.replace(summary, "\"", "&quot;");;
            		sb.append("title=\"")
            			.append(summary)
            			.append("\"");
            	}
            	sb.append(">")
            		.append(matchedKey)
            		.append("</a>");
            	link = sb.toString();
        	}
        	
            if (link != null) {
            	// quoteReplacement is needed because the link may contain "$" or backslashes,
            	// which appendReplacement would otherwise read as group references.
            	matcher.appendReplacement(buffer, Matcher.quoteReplacement(link));
            }
        }
        matcher.appendTail(buffer);
        
        return buffer.toString();
	}
	
	/**
	 * Returns the whole per-tracker cache, not just the requested keys. The cache lives in data
	 * under the tracker class name plus ".issues", so every comment rendered with the same data
	 * map shares it. data must hold an ItemContext under "commentitem.context".
	 */
	private Map<String, Issue> getCachedIssues(List<String> keys, Map<String, Object> data) {
		String cachedName = getClass().getName() + ".issues";
		@SuppressWarnings("unchecked")
		Map<String, Issue> cached = (Map<String, Issue>) data.get(cachedName);
		if (cached == null) {
			cached = new HashMap<String, Issue>();
			data.put(cachedName, cached);
		}
		
		Set<String> fromDb = new LinkedHashSet<String>();
		for(String each: keys) {
			Issue issue = cached.get(each);
			if (issue == null)
				fromDb.add(each);
		}
		
		Set<String> fromRemote = new LinkedHashSet<String>();
		
		ItemContext itemContext = (ItemContext) data.get("commentitem.context");
		Configuration configuration = itemContext.getConfiguration();
		IssueCategory category = getCategory();
		
		// Uncached keys are looked up one row at a time in the "issues" table of the
		// configuration's DEFAULT stats database. A row without a summary counts as incomplete and
		// is refetched remotely, as is a key with no row.
		if (!fromDb.isEmpty()) {
			File dbDir = category.getReportDirOfStats(configuration, "DEFAULT");
			if (dbDir.exists()) {
				CategoryDb db = category.getCategoryDb(dbDir);
				try {
					// The database is opened read-only and closed in finally, so it is released
					// even when a query throws.
					db.open(DbStore.Mode.READ_ONLY, "AbstractIssueTracker::getCachedIssues");
					for (String each: fromDb) {
						SqlBuilder query = SqlBuilder.query()
								.select("*")
								.from("issues")
								.where(Restrictions.eq("issueKey", each))
								.limit(1);
						
						Map<String, Object> map = db.queryForMap(query);
						if (map != null && !map.isEmpty()) {
							Issue issue = new Issue();
							MapHelper.mapToBean(map, issue);
							if (Strings.isNullOrEmpty(issue.getSummary())) {
								fromRemote.add(each);
							} else {
								cached.put(each, issue);
							}
						} else
							fromRemote.add(each);
					}
				} finally {
					db.close();
				}
			} else {
				// When there is no stats database, every uncached key goes to the remote tracker.
				fromRemote = fromDb;
			}
		}
		
		if (!fromRemote.isEmpty()) {
			try {
				logger.debug("Retrieved from remote server [" + StringUtils.join(fromRemote, ", ") + "].");
				Map<String, Issue> retrieved = fetchIssues(fromRemote);
				if (retrieved != null && !retrieved.isEmpty()) {
					logger.debug("Updating issues database ...");
					
					List<Issue> fetchedIssues = Lists.newArrayList(retrieved.values());
					
					// Fetched issues are stamped with the buildId from the item's expression
					// context, or 0 when it is absent. They are saved to the category and only
					// then added to the cache.
					Long buildId = MapUtils.getLong(itemContext.getExpressionContext(), "buildId", 0L);
					for(Issue each:fetchedIssues){
						each.setBuildId(buildId);
					}
					category.updateIssues(configuration, retrieved.values());
					cached.putAll(retrieved);
				}
				
			} catch (TrackerException e) {
				// A TrackerException is logged and swallowed, so the affected keys stay unresolved
				// and render as plain text.
				logger.error("Failed retrieving issues.", e);
			}
		}
		
		return cached;
	}

}
