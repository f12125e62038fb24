/*
 * Shows a form for editing a cloud profile, either a new one or one already saved, and saves it.
 * The constructor sends users without grid-management rights back to the grid page. The panel
 * model reloads a saved profile by id on each request and keeps an unsaved one as the same object.
 * On submit, an EditContext built from the profile validates the form and copies its values into
 * the model profile. The profile's node launcher is then serialized, the name is checked for
 * clashes, and test info is cleared when the launcher changed. Finally the profile is saved and
 * audited, and the user goes back to the grid page, the same place Cancel leads without saving.
 */
package com.welremex.quickbuild.web.page.grid.cloud;

import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.entitymanager.CloudProfileManager;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.CloudProfile;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.page.grid.GridPage;

import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class CloudProfileEdit extends Panel {

	/**
	 * When null, both save and cancel go to the grid page's general profile view; otherwise they
	 * go to the grid page for this profile id.
	 */
	private Long backToProfileId;
	
	public CloudProfileEdit(String id, final CloudProfile cloudProfile, Long backToProfileId) {
		super(id, new LoadableDetachableModel<CloudProfile>() {

			@Override
			protected CloudProfile load() {
				// An unsaved profile has no id to reload by, so the captured instance is returned
				// each time and edits copied into it are kept.
				if (cloudProfile.getId() != null)
					return CloudProfileManager.instance.load(cloudProfile.getId());
				else
					return cloudProfile;
			}
			
		});
		// The redirect is thrown from the constructor, so the panel is never built for a user who
		// cannot manage the build grid.
		if (!SecurityHelper.canManageBuildGrid())
			throw new RestartResponseAtInterceptPageException(GridPage.class, GridPage.params4Profile());
		this.backToProfileId = backToProfileId;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// This object is captured once at init so the launcher from before the edit can be
		// compared with the edited one. The comparison is skipped for new profiles, where both may
		// be the same instance.
		final CloudProfile prevCloudProfile = getCloudProfile();
		
		final EditContext editContext = new EditContext(prevCloudProfile);
		
		Form<?> form = new Form<Void>("form") {

			@Override
			protected void onSubmit() {
				editContext.validate(false);
				if (!editContext.hasError()) {
					// The old XML is taken before editContext.update overwrites the fields; a null
					// value later marks the audit entry as an addition rather than a modification.
					String oldAuditContent;
					if (!getCloudProfile().isNew())
						oldAuditContent = VersionedDocument.fromBean(getCloudProfile()).toXML();
					else
						oldAuditContent = null;
					editContext.update(getCloudProfile());
					// This runs after update, so the stored launcher document reflects the
					// launcher as just edited.
					getCloudProfile().setNodeLauncherDOM(VersionedDocument.fromBean(getCloudProfile().getNodeLauncher()));
					
					CloudProfile profileWithSameName = CloudProfileManager.instance.get(getCloudProfile().getName());
					// A name match is a clash when this profile is new, or when the match has a
					// different id. The error is attached to the name property and nothing is
					// saved.
					if (profileWithSameName != null 
							&& (getCloudProfile().isNew() || !profileWithSameName.getId().equals(getCloudProfile().getId()))) {
						editContext.getProperty("name").setError("This name is already used by another cloud profile.");
						getSession().error("Fix errors below.");
					} else {
						if (!getCloudProfile().isNew()) {
							// Switching to a different launcher class, or a change the launcher
							// reports as needing a retest, drops the old test result so the
							// overview shows a pending test again.
							if (prevCloudProfile.getNodeLauncher().getClass() != getCloudProfile().getNodeLauncher().getClass())
								getCloudProfile().setTestInfo(null);
							else if (getCloudProfile().getNodeLauncher().shouldRetest(prevCloudProfile.getNodeLauncher()))
								getCloudProfile().setTestInfo(null);
						}
								
						CloudProfileManager.instance.save(getCloudProfile());
						if (oldAuditContent != null) {
							AuditManager.instance.audit("Grid::Cloud Profiles", "Cloud profile '" 
									+ getCloudProfile().getName() + "' was modified.", 
									VersionedDocument.fromBean(getCloudProfile()).toXML(), oldAuditContent);
						} else {
							AuditManager.instance.audit("Grid::Cloud Profiles", "Cloud profile '" 
									+ getCloudProfile().getName() + "' was added.");
						}

						if (backToProfileId == null) {
							setResponsePage(GridPage.class, GridPage.params4Profile());
						} else {
							setResponsePage(GridPage.class, 
									GridPage.params4Profile(backToProfileId));
						}
						getSession().info("Settings have been saved.");
					}
				} else {
					getSession().error("Fix errors below.");
				}
			}
			
		};
		
		form.add(new BeanEditor("editor", editContext));
		
		form.add(new Link<Void>("cancel") {

			@Override
			public void onClick() {
				if (backToProfileId == null) {
					setResponsePage(GridPage.class, GridPage.params4Profile());
				} else {
					setResponsePage(GridPage.class, 
							GridPage.params4Profile(backToProfileId));
				}
			}
			
		});
		add(form);
	}
	
	private CloudProfile getCloudProfile() {
		return (CloudProfile) getDefaultModelObject();
	}
}
