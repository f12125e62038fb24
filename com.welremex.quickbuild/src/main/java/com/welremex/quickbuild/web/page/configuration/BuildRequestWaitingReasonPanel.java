/*
 * Shows an information icon for a build request that opens a popup explaining why the request is
 * waiting. The icon appears only when the request has a wait reason or its status is WAITING_NODE.
 * The popup prefers the request's own reason, then per-step reasons the build engine reports under
 * "master", and otherwise a generic message.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.MultilineText;
import com.welremex.quickbuild.web.component.icon.GrommetIcon;
import com.welremex.quickbuild.web.component.icon.SvgIcon;

import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("serial")
public class BuildRequestWaitingReasonPanel extends Panel {

	public BuildRequestWaitingReasonPanel(String id, IModel<BuildRequest> buildRequestModel) {
		super(id, buildRequestModel);
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		WebMarkupContainer trigger = new WebMarkupContainer("waitReasonTrigger");
		trigger.add(new SvgIcon("icon", GrommetIcon.circle_information));
		add(trigger);
		
		// Visibility is decided once during initialization from the request state at that moment.
		trigger.setVisible(getBuildRequest().getWaitReason() != null ||
				getBuildRequest().getStatus() == BuildRequest.Status.WAITING_NODE);
		
		trigger.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				// A request-level reason takes priority; the step reasons are consulted only when
				// it is null.
				String requestWaitReason = getBuildRequest().getWaitReason();
				if (requestWaitReason != null) {
					return new MultilineText(componentId, requestWaitReason);
				} else {
			    	Map<String, List<String>> stepWaitReasons = BuildEngine.instance.getWaitReasons(
			    					getBuildRequest().getId(), "master");

					// A null or empty step map falls back to the plain label.
					if (stepWaitReasons != null && !stepWaitReasons.isEmpty())
						return new StepWaitReasonsPanel(componentId, stepWaitReasons);
					else
						return new Label(componentId, "Waiting for request processing cycle");
				}
			}
			
		});
	}
	
	/**
	 * The panel's default model holds the BuildRequest passed to the constructor.
	 */
	private BuildRequest getBuildRequest() {
		return (BuildRequest) getDefaultModelObject();
	}
	
}
