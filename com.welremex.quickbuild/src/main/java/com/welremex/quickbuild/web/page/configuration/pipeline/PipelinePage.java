package com.welremex.quickbuild.web.page.configuration.pipeline;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.web.page.configuration.ConfigurationPage;

import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * The pipelines tab of a configuration: its builds with the builds promoted from them.
 */
@SuppressWarnings("serial")
public class PipelinePage extends ConfigurationPage {

	public PipelinePage(PageParameters params) {
		// The first indexed URL parameter is the configuration id.
		this(params.get(0).toLong());
	}
	
	public PipelinePage(Long configurationId) {
		super(configurationId);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new PipelinePanel("pipeline", true, true, 10));
	}

	@Override
	protected int getAjaxRefreshInterval() {
		// the setting is in seconds
		return CacheManager.instance.getSystemSetting().getAutoRefreshInterval()*1000;
	}
	
}
