/*
 * Stored plugin setting that keeps a map from category id to CustomStatsCategory definitions.
 * Instance methods edit that map. The static accessors first fetch the current stored setting
 * through PluginSettingHelper, return null or an empty list when none exists, and then look
 * categories up by id or by name. The lookups that return ReportCategory build a fresh category
 * from the definition on each call.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Editable(name="Custom Statistics")
public class PluginSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entries are keyed by whatever getCategoryId returned when each category was added.
     */
    private Map<String, CustomStatsCategory> settings = CaseInsensitiveMap.create();

    public Map<String, CustomStatsCategory> getSettings() {
        return settings;
    }
    
    public boolean isEmpty() {
        return settings.isEmpty();
    }
    
    public static PluginSetting get(){
        // May return null, which is why every static accessor below checks for it.
        return (PluginSetting) PluginSettingHelper.getSetting(CustomStatsPlugin.class, true);
    }
    
    public void setSettings(Map<String, CustomStatsCategory> settings) {
        this.settings = settings;
    }
    
    public void addCategory(CustomStatsCategory category){
        // A category with an id already present replaces the earlier entry. If the id is derived
        // from the name, renaming the category later leaves it under its old key.
        settings.put(category.getCategoryId(), category);
    }
    
    public void removeCategory(String categoryId){
        settings.remove(categoryId);
    }
    
    public void removeCategory(CustomStatsCategory category){
        removeCategory(category.getCategoryId());
    }
    
    public boolean hasCategory(String categoryId){
        return settings.containsKey(categoryId);
    }
    
    /************************************ Static Accessor Methods ************************************/
    
    public static CustomStatsCategory getCategoryDefById(String id){
    	PluginSetting ps = get();
        if(ps == null){
            return null;
        }
        Map<String, CustomStatsCategory> categories = ps.getSettings();
        return categories.get(id);
    }
    
    /**
     * Scans all definitions and returns the first one whose name matches ignoring case, in map
     * iteration order. A null name matches nothing and yields null.
     */
    public static CustomStatsCategory getCategoryDefByName(String name){
    	PluginSetting ps = get();
        if(ps == null){
            return null;
        }
    	Map<String, CustomStatsCategory> categories = ps.getSettings();
    	for(CustomStatsCategory each:categories.values()){
    		if(each.getCategoryName().equalsIgnoreCase(name)){
    			return each;
    		}
    	}
    	return null;
    }
    
    public static ReportCategory getCategoryById(String id){
    	// Looks up the definition by id and converts it, so two calls return two distinct category
    	// objects.
    	CustomStatsCategory def = getCategoryDefById(id);
    	if(def == null){
    		return null;
    	}
    	return def.toCategory();
    }
    
    public static ReportCategory getCategoryByName(String name){
    	CustomStatsCategory def = getCategoryDefByName(name);
    	if(def == null){
    		return null;
    	}
    	return def.toCategory();
    }
    
    /**
     * Names are sorted in natural String order, which is case-sensitive. "beta", "Alpha" and
     * "Zeta" come back as "Alpha", "Zeta", "beta".
     */
    public static List<String> getCategoryNames(){
    	PluginSetting ps = get();
        if(ps == null){
            return Collections.emptyList();
        }
    	Map<String, CustomStatsCategory> defs = ps.getSettings();
    	List<String> names = Lists.newArrayList();
    	for(CustomStatsCategory each:defs.values()){
    		names.add(each.getCategoryName());
    	}
    	Collections.sort(names);
    	return names;
    }

    /**
     * Unlike getCategoryNames, this list is not sorted and follows the map's iteration order.
     */
    public static List<ReportCategory> getCategories(){
        PluginSetting defs = get();
        if(defs == null){
            return Collections.emptyList();
        }
        List<ReportCategory> categories = Lists.newArrayList();
        for(CustomStatsCategory each:defs.settings.values()){
            categories.add(each.toCategory());
        }
        return categories;
    }
    
    /**
     * Equality and hashing depend only on the settings map, and through it on each category's own
     * equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(settings)
            .toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) 
            return true;
        if (obj == null) 
            return false;
        if (getClass() != obj.getClass()) 
            return false;
        PluginSetting other = (PluginSetting) obj;
        return new EqualsBuilder()
            .append(settings, other.settings)
            .isEquals();
    }
}
