/*
 * Before its work, a subclass calls onBeforeRun, which loads the tracker setting from the current
 * configuration, then the failed-command report and the issue action map for the plugin's report
 * category. The step and its helpers then read and fill these shared fields. Only extraAttributes
 * is kept when the step is serialized; the other fields are transient and rebuilt on each run.
 */
package com.welremex.quickbuild.plugin.tracker.core.step;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.setting.AbstractTrackerSetting;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.Map;

/**
 * The abstract step class for all type of issue related steps.
 */
public abstract class AbstractIssueStep extends Step {

    private static final long serialVersionUID = 1L;

	/**
	 * The transient fields below are null until onBeforeRun or a setter assigns them, and are not
	 * kept when the step is serialized.
	 */
	protected transient AbstractTrackerSetting trackerSetting;
	
	protected transient DataReport failedReport;
    
    protected transient Map<String, String> issueActions;
    
    protected String extraAttributes;
    
    /**
     * Finds the plugin that declares the concrete step class and returns that plugin's class;
     * getCategory and the setting lookup both key on it.
     */
    public Class<? extends AbstractTrackerPlugin> getPluginClass() {
    	return (Class<? extends AbstractTrackerPlugin>)PluginManager.instance.getDeclaringPlugin(getClass()).getClass();
    }
    
    protected void onBeforeRun() {
    	// The setting is resolved first, so a missing configuration throws before the report and
    	// action map are fetched.
    	trackerSetting = internalGetTrackerSetting();
    	failedReport = TrackerHelper.getFailedReport(getCategory());
    	issueActions = TrackerHelper.getIssueActions(getCategory());
    }
    
    protected void onAfterRun() {
    }
    
    protected ReportCategory getCategory() {
    	return ReportHelper.getCategory(getPluginClass());
    }
    
    /**
     * Looks up the plugin's setting for the configuration in the current context, passing true as
     * the helper's third argument; with no configuration it throws IllegalArgumentException.
     */
    protected AbstractTrackerSetting internalGetTrackerSetting() {
		Configuration c = Context.getConfiguration();
		if (c != null) {
			return (AbstractTrackerSetting) PluginSettingHelper.findConfigurationSetting(getPluginClass(), c, true);
		} else {
			throw new IllegalArgumentException("Configuration should be specified before getting issue tracker setting.");
		}
    }
    
    @Editable(order=6000, name="Extra Attributes", 
    		description="Specify extra attributes of the issue, with one attribute per line. For example:<br/>"
    				+ "<code>field_1=value1<br/>"
    				+ "field2=value2</code>"
    				+"Consult your issue tracker administrator for available attributes.")
    @Multiline
    @Scriptable
    @ScriptApi("Get extra attributes.")
    public String getExtraAttributes() {
    	return extraAttributes;
    }
    
    public void setExtraAttributes(String extraOptions) {
    	this.extraAttributes = extraOptions;
    }
    
    public AbstractTrackerSetting getTrackerSetting() {
		return trackerSetting;
	}

	public void setTrackerSetting(AbstractTrackerSetting trackerSetting) {
		this.trackerSetting = trackerSetting;
	}

	public DataReport getFailedReport() {
		return failedReport;
	}

	public void setFailedReport(DataReport failedReport) {
		this.failedReport = failedReport;
	}

	public Map<String, String> getIssueActions() {
        return issueActions;
    }

    public void setIssueActions(Map<String, String> issueActions) {
        this.issueActions = issueActions;
    }
}
