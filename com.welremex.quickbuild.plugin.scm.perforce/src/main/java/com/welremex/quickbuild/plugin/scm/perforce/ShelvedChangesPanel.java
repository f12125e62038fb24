/*
 * Wicket panel that lists the current build's shelved changes, grouped by repository. The outer
 * ListView loads the per-repository folders under the build's shelved-changes directory, keeping
 * only names the build knows as repositories. For each folder, an inner ListView treats every
 * entry as a change folder and reads its serialized Changeset. It shows the user, date and
 * comment, plus one link per modification. A click opens a popup with the stored file for an added
 * path, or otherwise a diff against the repository content at the build's revision. The
 * LoadableDetachableModels reload their listings after each detach instead of holding them.
 */
package com.welremex.quickbuild.plugin.scm.perforce;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.repositorysupport.Changeset;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.page.error.ErrorMessagePage;
import com.welremex.quickbuild.web.page.source.SourceDiffPage;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.resource.CssResourceReference;

@SuppressWarnings("serial")
public class ShelvedChangesPanel extends Panel {

	public ShelvedChangesPanel(String panelId) {
		super(panelId);
		
		// The permission is read once at construction and captured by every link; both onConfigure
		// and onClick rely on it.
		final boolean viewSourceAllowed = SecurityHelper.hasPermission(ConfigurationPermission.VIEW_SOURCE.name());
		
		add(new ListView<File>("repositories", new LoadableDetachableModel<List<File>>() {

			@Override
			protected List<File> load() {
				File shelvedChangesDir = new File(Context.getBuild().getPublishDir(), PerforceRepository.SHELVED_CHANGES_DIR);
				// A missing directory yields an empty list, so the panel renders no repository
				// rows.
				if (shelvedChangesDir.exists()) {
					File[] shelvedChangesDirsOfRepos = shelvedChangesDir.listFiles(new FileFilter() {

						@Override
						public boolean accept(File file) {
							return Context.getBuild().getRepository(file.getName()) != null;
						}
						
					});					
					return Arrays.asList(shelvedChangesDirsOfRepos);
				} else {
					return new ArrayList<File>();
				}
			}
			
		}) {

			@Override
			protected void populateItem(ListItem<File> item) {
				final File shelvedChangesDirOfRepo = item.getModelObject();
				
				// The filter in load keeps only folder names that resolve to a repository, so
				// repository is expected to be non-null here.
				final Repository repository = Context.getBuild().getRepository(shelvedChangesDirOfRepo.getName());
				item.add(new Label("repositoryName", repository.getName()));
				
				item.add(new ListView<File>("changes", new LoadableDetachableModel<List<File>>() {

					@Override
					protected List<File> load() {
						return Arrays.asList(shelvedChangesDirOfRepo.listFiles());
					}
				}) {

					@Override
					protected void populateItem(ListItem<File> item) {
						final File changeDir = item.getModelObject();
						
						// Each change folder must hold a serialized Changeset in a file named
						// "changeset", beside the stored copies of the modified files.
						final Changeset change = (Changeset) FileUtils.readFileAsObject(new File(changeDir, "changeset"));
						
						item.add(new Label("user", change.getUser()));
						item.add(new Label("date", DateUtils.formatDateTime(change.getDate())));
						// Escaping is turned off so that the markup produced by formatAsHtml
						// renders as HTML instead of showing as text.
						item.add(new Label("comment", StringUtils.formatAsHtml(change.getComment())).setEscapeModelStrings(false));
						item.add(new ListView<Modification>("modifications", change.getModifications()) {

							@Override
							protected void populateItem(ListItem<Modification> item) {
								final Modification modification = item.getModelObject();
								item.add(new Label("action", modification.getAction().name()));
								
								Link<Void> link = new Link<Void>("link") {

									@Override
									public void onClick() {
										// The permission is checked again on click, not only
										// through the enabled state set in onConfigure.
										if (!viewSourceAllowed)
											throw new AccessDeniedException();
										
										// The stored copy of a file sits inside the change folder,
										// at the depot path as rewritten by
										// normalizeRepositoryPath.
										File storedFile = new File(changeDir, PerforceRepository.normalizeRepositoryPath(modification.getPath()));
										// An added path has nothing to compare against, so only
										// its stored content is shown, highlighted by file
										// extension.
										if (modification.getAction() == Modification.Action.ADD) { 
											setResponsePage(new SourceViewPage(modification.getPath(), 
													FilenameUtils.getExtension(modification.getPath()), 
													FileUtils.readFileAsLines(storedFile).toArray(new String[0])));
										} else {
											// For other actions the base content is read at
											// repository.getRevision(), the revision the build
											// used.
											List<String> originalFileContent = repository.getSourceViewSupport()
													.readSourceByRevision(modification.getPath(), repository.getRevision());
											// A null result marks a non-text object, so an error
											// page replaces the diff.
											if (originalFileContent == null) {
												setResponsePage(new ErrorMessagePage("Failed to View Source", 
														"Object '" + modification.getPath() + "@" + repository.getRevision() + "' is not a text file"));
											} else {
												String[] modifiedSourceLines = FileUtils.readFileAsLines(storedFile).toArray(new String[0]);
												String[] originalSourceLines = originalFileContent.toArray(new String[0]);
												// The stored, modified lines are passed before the
												// original lines, matching SourceDiffPage's argument
												// order.
												setResponsePage(new SourceDiffPage(modification.getPath(), 
														FilenameUtils.getExtension(modification.getPath()),  
														modifiedSourceLines,
														originalSourceLines));
											}
										}
									}

									@Override
									protected void onConfigure() {
										super.onConfigure();
										
										// The link is enabled only with view permission, a text
										// path and an action other than delete.
										setEnabled(viewSourceAllowed && modification.getPathType() == Modification.PathType.TEXT 
												&& modification.getAction() != Modification.Action.DELETE);
									}
									
								};
								// The target opens in a resizable, scrollable popup window named
								// "popup".
								link.setPopupSettings(new PopupSettings("popup", PopupSettings.RESIZABLE | PopupSettings.SCROLLBARS));
								link.add(new Label("label", modification.getPath()));
								item.add(link);
							}
							
						});
						
					}
					
				});
			}
			
		});
	}

	@Override
	public void renderHead(IHeaderResponse response) {
		super.renderHead(response);
		// Loads shelved-changes.css, resolved relative to this class's package.
		response.renderCSSReference(new CssResourceReference(ShelvedChangesPanel.class, "shelved-changes.css"));
	}
	
}
