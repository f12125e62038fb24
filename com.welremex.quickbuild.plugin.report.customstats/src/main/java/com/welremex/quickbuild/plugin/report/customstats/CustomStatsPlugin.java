/*
 * Registers the plugin's extensions with the host. A fixed set is always present: the stats
 * provider, dashboard provider, statistics contribution, build tab, a permission contribution, two
 * gadget providers and the summary contribution. The build step provider and one statistics
 * publisher per category are added only when the stored setting exists and holds at least one
 * category. Category names are read from PluginSetting each time getExtensions runs. The result
 * therefore reflects the settings at that moment, and categories added later appear only on the
 * next call.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.extensionpoint.PermissionContribution;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.plugin.report.customstats.buildsummary.StatsSummaryContribution;
import com.welremex.quickbuild.plugin.report.customstats.buildtab.StatsBuildCategoryTab;
import com.welremex.quickbuild.plugin.report.customstats.gadget.CustomStatsGadget;
import com.welremex.quickbuild.plugin.report.customstats.gadget.CustomStatsStatisticsGadget;
import com.welremex.quickbuild.plugin.report.customstats.publisher.CustomStatsBuildStep;
import com.welremex.quickbuild.plugin.report.customstats.publisher.CustomStatsProvider;
import com.welremex.quickbuild.plugin.report.customstats.renderer.CustomStatsDashboardProvider;
import com.welremex.quickbuild.plugin.report.customstats.setting.CustomStatsSettingPage;
import com.welremex.quickbuild.plugin.report.customstats.statstab.CustomStatsStatisticsContribution;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.StatisticsReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.page.administration.plugin.AbstractPluginSettingEditPage;

import java.util.List;

public class CustomStatsPlugin extends AbstractPlugin {

	@Override
	public Object[] getExtensions() {	
	    List<Object> extensions = Lists.newArrayList(
	            new CustomStatsProvider(),
	            new CustomStatsDashboardProvider(),
	            new CustomStatsStatisticsContribution(), 
	            new StatsBuildCategoryTab(),
	            new PermissionContribution(){
					@Override
					public String[] getPermissions() {
						// Permissions are the category names uppercased, e.g. "Perf" and "Size"
						// give "PERF" and "SIZE". They are recomputed from the current settings on
						// every call.
						List<String> names = PluginSetting.getCategoryNames();
						List<String> permissions = Lists.newArrayList();
						for(String each:names){
							permissions.add(each.toUpperCase());
						}
						return Iterables.toArray(permissions, String.class);
					}
				},
				new GadgetProvider() {
					// The raw Class cast lets the gadget class satisfy the bounded return type.
					// The unchecked and raw warnings it causes are suppressed.
					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return (Class)CustomStatsGadget.class;
					}
				},
                new GadgetProvider() {
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    @Override
                    public Class<? extends Gadget> getGadgetClass() {
                        return (Class)CustomStatsStatisticsGadget.class;
                    }
                },
	            new StatsSummaryContribution()
	    );
	    
	    PluginSetting defs = PluginSetting.get();
	    // With no setting or an empty map, no step and no publishers are offered.
	    if(defs != null && !defs.isEmpty()){
	    	extensions.add(new StepProvider(){
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public Class<? extends Step> getStepClass() {
					return (Class)CustomStatsBuildStep.class;
				}
	    		
	    	});
	    	List<String> names = PluginSetting.getCategoryNames();
			// Each publisher captures one name and looks the category up again on every
			// getCategory call. It gets a newly built ReportCategory each time, or null once that
			// name no longer exists.
			for(final String each:names){
	    		extensions.add(new StatisticsReportPublisher(){
					@Override
					protected ReportCategory getCategory() {
						return PluginSetting.getCategoryByName(each);
					}
	    		});
	    	}
	    }
	    // Extension order follows insertion: fixed entries first, then the step provider, then
	    // publishers in sorted name order.
	    return Iterables.toArray(extensions, Object.class);
	}

	@Override
	public Class<?> getSettingClass() {
		return PluginSetting.class;
	}

	@Override
	public AbstractPluginSettingEditPage getSettingEditPage() {
		return new CustomStatsSettingPage();
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.REPORTER;
	}
}
