/*
 * Displays one saved cloud profile, which the panel model reloads by id on each request. A status
 * box shows the result of the latest test launch, and a bean viewer shows the profile's settings.
 * For users who can manage the build grid, it also offers links to run a test launch, edit the
 * profile in place, or delete it. The status text and colour are chosen only once, in the
 * constructor, from the profile's test info. Delete is refused while any node launched for the
 * profile is running a build step.
 */
package com.welremex.quickbuild.web.page.grid.cloud;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.BuildRequest;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.model.Token;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.viewer.BeanViewer;
import com.welremex.quickbuild.web.component.viewer.ViewContext;
import com.welremex.quickbuild.web.page.grid.GridPage;

import java.util.HashSet;
import java.util.Set;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class CloudProfileOverview extends Panel {

	public CloudProfileOverview(String id, final Long cloudProfileId) {
		super(id, new LoadableDetachableModel<CloudProfile>() {

			@Override
			protected CloudProfile load() {
				return CloudProfileManager.instance.load(cloudProfileId);
			}
			
		});
		
		WebMarkupContainer testInfo = new WebMarkupContainer("testInfo");
		add(testInfo);
		
		// There are four states: no test info means pending (yellow), an error message means
		// failure (red), and node characteristics mean success (green, showing OS info). Test info
		// with neither an error nor characteristics is treated as still in progress (yellow).
		if (getCloudProfile().getTestInfo() == null) {
			testInfo.add(new Label("osInfo", "Pending test launch..."));
			testInfo.add(new AttributeModifier("class", "round window yellow mt8p"));
		} else if (getCloudProfile().getTestInfo().getErrorMessage() != null) {
			testInfo.add(new Label("osInfo", getCloudProfile().getTestInfo().getErrorMessage()));
			testInfo.add(new AttributeModifier("class", "round window red mt8p"));
		} else if (getCloudProfile().getTestInfo().getNodeCharacteristics() != null) {
			testInfo.add(new Label("osInfo", getCloudProfile().getTestInfo().getNodeCharacteristics().getOSInfo()));
			testInfo.add(new AttributeModifier("class", "round window green mt8p"));
		} else {
			testInfo.add(new Label("osInfo", "Test launch in progress..."));
			testInfo.add(new AttributeModifier("class", "round window yellow mt8p"));
		}
		
		// The variable is reused for a second "submits" container later. This one sits inside
		// testInfo and holds only the test-launch link; the other is added at panel level for edit
		// and delete.
		WebMarkupContainer submits = new WebMarkupContainer("submits");
		submits.setVisible(SecurityHelper.canManageBuildGrid());
		testInfo.add(submits);
		
		submits.add(new Link<Void>("testLaunch") {

			@Override
			public void onClick() {
				CloudProfileManager.instance.testLaunch(getCloudProfile());
				// The page is rebuilt at this profile so the status box, which is computed in the
				// constructor, picks up the new test state.
				setResponsePage(GridPage.class, GridPage.params4Profile(getCloudProfile().getId()));
			}
			
		}.add(new ConfirmBehavior("Do you really want to run a test launch for this profile?")));
		
		add(new BeanViewer("viewer", new ViewContext(getCloudProfile(), new String[]{"name"}, true)));

		submits = new WebMarkupContainer("submits");
		submits.setVisible(SecurityHelper.canManageBuildGrid());
		add(submits);
		
		submits.add(new Link<Void>("edit") {

			@Override
			public void onClick() {
				// replaceWith uses this panel's own id so the edit form takes the same place.
				// Passing the profile id as backToProfileId makes save and cancel return to this
				// profile.
				CloudProfileOverview.this.replaceWith(new CloudProfileEdit(CloudProfileOverview.this.getId(), 
						getCloudProfile(), getCloudProfile().getId()));
			}
			
		});
		
		submits.add(new Link<Void>("delete") {

			@Override
			public void onClick() {
				// This collects the node address of every step that is running, across all build
				// requests returned by the engine.
				Set<String> activeAddresses = new HashSet<>();
				for (BuildRequest request: BuildEngine.instance.getBuildRequests(null)) {
					for (StepRuntime runtime: request.getBuild().getStepRuntimes().values()) {
						if (runtime.getStatus() == StepRuntime.Status.RUNNING)
							activeAddresses.add(runtime.getNodeAddress());
					}
				}
				// For example, if a token's address matches the node address of any running step,
				// the user is warned and the method returns before anything is deleted.
				for (Token token: getCloudProfile().getTokens()) {
					if (activeAddresses.contains(token.getAddress())) {
						getSession().warn("Unable to delete this profile as its launched node '" 
								+ token.getAddress() + "' is still being used.");
						return;
					}
				}
				CloudProfileManager.instance.delete(getCloudProfile());
				// The name is read from the model object after the delete call and used in the
				// audit message.
				AuditManager.instance.audit("Grid::Cloud Profiles", "Cloud profile " 
						+ getCloudProfile().getName() + " was deleted.");
				setResponsePage(GridPage.class, GridPage.params4Profile());
			}
			
		}.add(new ConfirmBehavior("This will terminuate all launched nodes associated with this profile. "
				+ "Do you really want to delete this profile?")));
	}

	/**
	 * This only delegates to the superclass and adds no behaviour.
	 */
	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
	}

	private CloudProfile getCloudProfile() {
		return (CloudProfile) getDefaultModelObject();
	}
}
