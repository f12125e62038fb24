/*
 * Page showing the log of one step of a build, addressed by positional parameters: index 0 is the
 * build id and index 1 the URL-encoded step path, as produced by params4. On initialization a
 * finished build gets a static LogPanel over a BuildLog, while a running build gets a
 * LiveLogPanel. Access requires the ACCESS_BUILD_LOG permission on the build's configuration.
 */
package com.welremex.quickbuild.web.page.build;

import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.log.BuildLog;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.web.component.LogPanel;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@SuppressWarnings("serial")
public class StepLogPage extends BasePage {

	private Long buildId;
	
	private StepPath stepPath;
	
	public StepLogPage(PageParameters params) {
		buildId = params.get(0).toLong();
		
		try {
			// Decoding mirrors the encoding in params4, so step paths containing characters such
			// as slashes or spaces survive the URL round trip.
			stepPath = StepPath.fromString(URLDecoder.decode(params.get(1).toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		if (BuildManager.instance.load(buildId).isFinished())
			add(new LogPanel("logPanel", (IModel) new Model(new BuildLog(buildId, stepPath)), false));
		else
			add(new LiveLogPanel("logPanel", buildId, stepPath));
	}

	@Override
	protected boolean isAuthorized() {
		// The build is loaded again by id on each authorization check, independent of
		// onInitialize.
		return SecurityHelper.hasPermission(
				BuildManager.instance.load(buildId).getConfiguration(), 
				ConfigurationPermission.ACCESS_BUILD_LOG.name());
	}

	public static PageParameters params4(Long buildId, StepPath stepPath) {
		PageParameters params = new PageParameters();
		params.set(0, buildId);
		try {
			params.set(1, URLEncoder.encode(stepPath.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return params;
	}	
}
