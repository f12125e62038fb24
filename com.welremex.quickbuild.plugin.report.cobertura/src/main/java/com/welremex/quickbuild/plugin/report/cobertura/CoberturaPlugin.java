/*
 * Registers the Cobertura report plugin with the report engine by returning its parts. These are
 * CoberturaPublisher as the publishing step, a new CoberturaCategory, one REST resource class, the
 * configuration setting class, five gadget classes and three aggregation contributions. Every
 * aggregation contribution reads the category back through the outer plugin's getReportCategory,
 * so they all use the category the base class holds rather than building their own. The
 * contributions cover the aggregator class and cleanup of its report sets, an overview that points
 * to the Cobertura Aggregated tab, and that tab itself.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.cobertura.aggregation.CoberturaAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.cobertura.aggregation.CoberturaAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.cobertura.aggregation.CoberturaAggregator;
import com.welremex.quickbuild.plugin.report.cobertura.gadget.CoberturaAggregatedOverviewGadget;
import com.welremex.quickbuild.plugin.report.cobertura.gadget.CoberturaAggregatedStatsGadget;
import com.welremex.quickbuild.plugin.report.cobertura.gadget.CoberturaOverviewGadget;
import com.welremex.quickbuild.plugin.report.cobertura.gadget.CoberturaStatsGadget;
import com.welremex.quickbuild.plugin.report.cobertura.gadget.CoberturaTopComplexGadget;
import com.welremex.quickbuild.plugin.report.cobertura.rest.CoberturaRest;
import com.welremex.quickbuild.plugin.report.cobertura.setting.CoberturaPluginSetting;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationOverview;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryAggregationStatsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

public class CoberturaPlugin extends AbstractReportPlugin {

	@Override
	protected Class<? extends Step> getPublishStepClass() {
		return CoberturaPublisher.class;
	}

	@Override
	protected ReportCategory createCategory() {
		// Each call builds a fresh category, which reads its setting.xml while being constructed.
		return new CoberturaCategory();
	}
	
	@Override
	protected Class<?>[] getRestResourceClasses() {
		return new Class<?>[]{CoberturaRest.class};
	}
	
	@Override
	public Class<?> getConfigurationSettingClass() {
		return CoberturaPluginSetting.class;
	}	
	
	@Override
	protected Class<? extends Gadget>[] getGadgetClasses() {
		return new Class[] { 
				CoberturaOverviewGadget.class, 
				CoberturaTopComplexGadget.class, 
				CoberturaStatsGadget.class,
		        CoberturaAggregatedOverviewGadget.class, 
		        CoberturaAggregatedStatsGadget.class 
		};
	}	
	
	@Override
	protected Object[] getAggregationSupport() {
	    // The array mixes an AggregationSupport, a CategoryAggregationOverview and a
	    // CategoryAggregationStatsTab, which is why it is typed as Object[].
	    return new Object[] {
	            new AggregationSupport() {
	                @Override
	                public Class<? extends Aggregation> getAggregationClass() {
	                    return CoberturaAggregator.class;
	                }
	                
	                @Override
	                public void cleanupAggregations(Configuration configuration) {
	                    // Cleanup delegates to the category, which deletes its aggregation report
	                    // sets for the given configuration.
	                    ReportCategory category = CoberturaPlugin.this.getReportCategory();
	                    category.deleteAllReportSetsOfAggregation(configuration);
	                }
	            },
	            
	            new CategoryAggregationOverview() {
	                @Override
	                protected ReportCategory getCategory() {
	                    return CoberturaPlugin.this.getReportCategory();
	                }
	                
	                @Override
	                protected String getToTab() {
	                    // Uses the same title string that the stats tab returns from getTitle,
	                    // converted to a tab id. Keep the two titles matched when renaming either
	                    // one.
	                    return Tab.title2id("Cobertura Aggregated");
	                }
	                
	                @Override
	                protected AbstractRenderer[] getRenderers() {
	                    // A new renderer is built on every call, bound to the category the plugin
	                    // holds at that moment.
	                    return new AbstractRenderer[] {
	                            new CoberturaAggregationOverviewRenderer(CoberturaPlugin.this.getReportCategory())
	                    };
	                }
	            },
	            
	            new CategoryAggregationStatsTab() {

					private static final long serialVersionUID = 1L;

					@Override
	                public ReportCategory getCategory() {
	                    return CoberturaPlugin.this.getReportCategory();
	                }
	                
	                @Override
	                protected AbstractRenderer[] getRenderers() {
	                    // As with the overview, each call creates a fresh stats renderer for the
	                    // plugin's current category.
	                    return new AbstractRenderer[] {
	                            new CoberturaAggregationStatsRenderer(CoberturaPlugin.this.getReportCategory())
	                    };
	                }

	                @Override
	                public String getTitle() {
	                    return "Cobertura Aggregated";
	                }
	                
	                @Override
	                protected boolean isAggregationApplicable(Aggregation aggregation) {
	                    // The check compares exact classes, so a subclass of CoberturaAggregator
	                    // does not make the tab applicable.
	                    return aggregation.getClass() == CoberturaAggregator.class;
	                }
	                
	            }
	    };
	}	
}
