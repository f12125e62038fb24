/*
 * Shows one grid node's workspace for the configuration held in Context. The constructor resolves
 * the workspace directory. On success it builds a tree table with name, size and last-modified
 * columns, plus a clean link. On failure it shows error-styled placeholders under the same ids.
 * The tree's data provider asks the node's WorkspaceBrowser for children each time it is queried.
 * Expansion state lives in expandedPaths, keyed by file path, and NodePanel also reads it to
 * choose folder icons. Name cells are download links: files are streamed, directories are zipped,
 * and files on remote nodes are first copied into local temporary files that are deleted once the
 * response is written.
 */
package com.welremex.quickbuild.web.page.configuration;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.WorkspaceBrowser;
import com.welremex.quickbuild.grid.WorkspaceFile;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.behavior.ConfirmBehavior;
import com.welremex.quickbuild.web.component.InternalImage;
import com.welremex.quickbuild.web.component.treetable.TreeDataProvider;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.component.treetable.TreeTable;
import com.welremex.quickbuild.web.component.treetable.TreeTableColumn;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.IRequestCycle;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.util.resource.FileResourceStream;
import org.apache.wicket.util.resource.IResourceStream;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class WorkspacePanel extends Panel {
	
	private static final Logger logger = LoggerFactory.getLogger(WorkspacePanel.class);
	
	/**
	 * The tree is kept in a field so the clean link can refresh it after it cleans the workspace.
	 */
	private TreeTable directoryView;
	
	/**
	 * Expansion is tracked by path string rather than by WorkspaceFile object. Every query builds
	 * new child objects, so keying by path lets a directory stay expanded across those queries.
	 */
	private Set<String> expandedPaths = new HashSet<String>();
	
	private GridNode node;
	
	public WorkspacePanel(String panelId, GridNode node) {
		super(panelId);
		
		this.node = node;
		
		WebMarkupContainer container = new WebMarkupContainer("container"); 
		add(container);
		
		String workspaceDir;
		try {
			// Any failure resolving the directory is logged and sets the value to null, which
			// selects the error branch. The error text below names an offline node or invalid
			// workspace scripts as possible causes.
			workspaceDir = node.getWorkspaceDir(Context.getConfiguration().getId());
		} catch (Exception e) {
			workspaceDir = null;
			logger.error("Error getting workspace directory", e);
		}
				
		if (workspaceDir != null) {
			container.add(new Label("location", workspaceDir));
			
			container.add(directoryView = new TreeTable("directoryView", new TreeDataProvider() {
						
				@Override
				public List<Serializable> getChildNodeKeys(Serializable nodeKey) {
					List<Serializable> childNodeKeys = new ArrayList<Serializable>();
					
					WorkspaceFile file = (WorkspaceFile) nodeKey;
					// A fresh browser is fetched on every call. A null child list produces an
					// empty key list, which gives an empty directory in the tree.
					List<WorkspaceFile> children = getWorkspaceBrowser().getChildren(file);
					if (children != null) {
						// directories first, then files, each sorted by name
						Collections.sort(children, new Comparator<WorkspaceFile>() {

							@Override
							public int compare(WorkspaceFile file1, WorkspaceFile file2) {
								// For example, [b.txt, src, a.txt, lib] becomes [lib, src, a.txt,
								// b.txt]. Names compare case-sensitively, so "Zeta" sorts before
								// "alpha".
								if (file1.isDirectory()) {
									if (file2.isDirectory()) {
										return file1.getName().compareTo(file2.getName());
									} else {
										return -1;
									}
								} else {
									if (file2.isDirectory()) {
										return 1;
									} else {
										return file1.getName().compareTo(file2.getName());
									}
								}
							}
							
						});
						
						// The children are copied one by one because List<WorkspaceFile> cannot be
						// returned as List<Serializable>.
						for (WorkspaceFile child: children) {
							childNodeKeys.add(child);
						}
					}
					return childNodeKeys;
				}

				@Override
				public Serializable getParentNodeKey(Serializable nodeKey) {
					return getWorkspaceBrowser().getParent((WorkspaceFile)nodeKey);
				}

				@Override
				public List<Serializable> getRootNodeKeys() {
					// The root level is the browser's children for a null parent.
					return getChildNodeKeys(null);
				}

				@Override
				public boolean isExpandable(Serializable nodeKey) {
					WorkspaceFile file = (WorkspaceFile) nodeKey;
					// Only directories get an expand control; plain files are always leaves.
					return file.isDirectory();
				}
				
			}, new TreeState() {
				
				@Override
				public boolean isExpanded(Serializable nodeKey) {
					// Lookup is by path, so a newly fetched WorkspaceFile for the same path counts
					// as expanded.
					return expandedPaths.contains(((WorkspaceFile)nodeKey).getPath());
				}

				@Override
				public void setExpanded(Serializable nodeKey, boolean expanded) {
					String path = ((WorkspaceFile)nodeKey).getPath();
					if (expanded)
						expandedPaths.add(path);
					else
						expandedPaths.remove(path);
				}
				
			}, new TreeTableColumn() {

				@Override
				public Component newCell(String id, Serializable nodeKey) {
					// A new NodePanel is built for each cell, so its folder icon matches the
					// expansion state at render time.
					return new NodePanel(id, (WorkspaceFile) nodeKey);
				}

				@Override
				public Component newHeader(String id) {
					Label header = new Label(id, "Name");
					header.add(new AttributeModifier("style", "font-weight:bold;"));
					return header;
				}
				
			}, new TreeTableColumn[] {
					new TreeTableColumn() {

						@Override
						public Component newCell(String id, Serializable nodeKey) {
							WorkspaceFile file  = (WorkspaceFile) nodeKey;
							
							// Only files show a size. Directories get a single-space label so the
							// cell still renders.
							if (!file.isDirectory())
								return new Label(id, StringUtils.formatByteCount(file.getSize()));
							else
								return new Label(id, " ");
						}

						@Override
						public Component newHeader(String id) {
							Label header = new Label(id, "Size");
							header.add(new AttributeModifier("style", "font-weight:bold;"));
							return header;
						}
						
					}, 
					
					new TreeTableColumn() {

						@Override
						public Component newCell(String id, Serializable nodeKey) {
							WorkspaceFile file  = (WorkspaceFile) nodeKey;
							
							return new Label(id, DateUtils.formatDateTime(file.getLastModified()));
						}

						@Override
						public Component newHeader(String id) {
							Label header = new Label(id, "Last Modified");
							header.add(new AttributeModifier("style", "font-weight:bold;"));
							return header;
						}
						
					}
			}, false));
			
			Link<?> link; 
			container.add(link = new Link<Void>("clean") {

				@Override
				public void onClick() {
	    			// The configuration is read once so the same instance is cleaned and audited.
	    			Configuration configuration = Context.getConfiguration();
					try {
						// This forces a lazily loaded configuration to be fully loaded before it
						// is handed to cleanWorkspace.
						Hibernate.initialize(configuration);
						node.cleanWorkspace(configuration);
						getSession().info("Workspaces has been cleaned up.");
			    		// The audit entry is written only after cleanWorkspace returns without
			    		// throwing.
			    		AuditManager.instance.audit(configuration, "Workspace on node '" + node.getAddress() + "' was cleaned up.");
					} catch (Exception e) {
						logger.error("Error cleaning up workspace on node '" + node.getAddress() + "'.", e);
						getSession().error("Failed to clean up workspace ' on node '" + node.getAddress() + "'. " 
								+ "The most probable reason is that some processes are currently accessing the "
								+ "workspace. Please access the server log for more information.");
					}

    				// The tree is refreshed after both success and failure so it shows whatever is
    				// left in the workspace.
    				directoryView.refresh();
    				
				}
				
				@Override
				protected void onConfigure() {
					super.onConfigure();

					// Visibility is worked out again on each render, so the link hides or
					// reappears as the clean-workspace permission changes.
					setVisible(SecurityHelper.hasPermission(
							ConfigurationPermission.CLEAN_WORKSPACE.name()));
				}
				
			});			
			// The browser asks the user to confirm before the click request is sent.
			link.add(new ConfirmBehavior("Do you really want to clean workspace of current "
					+ "configuration on this node?"));
			
			container.add(new WebMarkupContainer("errorDetail"));
			container.get("errorDetail").setVisible(false);
		} else {
			container.add(new AttributeModifier("class", "round red window"));
			container.add(new Label("location", "Error getting workspace directory"));

			// A hidden placeholder keeps the "clean" markup id resolvable when there is no
			// workspace to clean.
			container.add(new WebMarkupContainer("clean"));
			container.get("clean").setVisible(false);

			// A plain container stands in for the tree because there is no workspace to list.
			container.add(new WebMarkupContainer("directoryView"));
			container.add(new Label("errorDetail", 
					"The node might be offline or invalid scripts are embedded in workspace setting of "
					+ "the configuration. Please check server log for details."));
		}
	}
	
	/**
	 * The browser is obtained anew on each call and is not cached in this panel, so every tree
	 * query reflects the node's current state.
	 */
	private WorkspaceBrowser getWorkspaceBrowser() {
		return node.getWorkspaceBrowser(Context.getConfiguration());
	}
	
	/**
	 * Builds the name cell from the "nodeFrag" fragment in WorkspacePanel's markup: an icon plus a
	 * link whose click downloads the file or zipped directory.
	 */
	private class NodePanel extends Fragment {

		public NodePanel(String id, final WorkspaceFile file) {
			super(id, "nodeFrag", WorkspacePanel.this);
			
			// An expanded directory gets the open-folder icon, a collapsed one the closed folder,
			// and a file the file icon.
			if (file.isDirectory()) {
				if (expandedPaths.contains(file.getPath()))
					add(new InternalImage("icon", "/images/folder-open.gif"));
				else
					add(new InternalImage("icon", "/images/folder.gif"));
			} else {
				add(new InternalImage("icon", "/images/file.gif"));
			}
			
			WebMarkupContainer link = new Link<Void>("link") {

				@Override
				public void onClick() {
					// The permission is checked again here because onComponentTag only changes the
					// rendered href. A request sent straight to the link's URL would still reach
					// onClick, so without this check a directory could be downloaded without
					// batch-download permission.
					if (file.isDirectory() && !SecurityHelper.hasPermission(Context.getConfiguration(), 
							ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name())) {
						return;
					}
					if (node.isServer()) {
		    			Configuration configuration = Context.getConfiguration();
						// The workspace directory and the file's relative path are joined by plain
						// string concatenation.
						String absolutePath = node.getWorkspaceDir(configuration.getId()) + file.getPath();
						if (file.isDirectory()) {
							// The temporary zip is deleted by the handler after the response, in a
							// finally block. If zipping fails, the handler is never scheduled, so
							// the catch block deletes the file instead.
							File tempFile = FileUtils.createTempFile("workspace");
							try {
								FileUtils.zip(new File(absolutePath), tempFile);
								IResourceStream resourceStream = new FileResourceStream(new org.apache.wicket.util.file.File(tempFile));
		
								// The download is scheduled to run after the current request, and
								// the ".zip" suffix is added to the offered file name.
								getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceStreamRequestHandler(resourceStream, file.getName() + ".zip") {
									@Override
									public void respond(IRequestCycle requestCycle) {
										try {
											super.respond(requestCycle);
										} finally {
											FileUtils.deleteFile(tempFile);
										}
									}
									
								});
							} catch (Exception e) {
								FileUtils.deleteFile(tempFile);
								logger.error("Error zipping workspace directory '" + absolutePath + "'.", e);
								getSession().error("Failed to download directory '" + file.getName() + "'. "
										+ "Please check server log for details.");
							}
						} else {
							// A single file on the server is streamed straight from the workspace,
							// so no temporary copy is made or cleaned up.
							IResourceStream resourceStream = new FileResourceStream(new org.apache.wicket.util.file.File(absolutePath));
							getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceStreamRequestHandler(resourceStream, file.getName()));
						}
					} else {
						// remote node: copy to a local temp location first, then stream it
						File tempFile = FileUtils.createTempFile("workspace");
						try {
							// The download is sent out through the local grid node.
							Grid buildGrid = Quickbuild.getInstance(Grid.class);
			    			Configuration configuration = Context.getConfiguration();
			    			String srcPath = node.getWorkspaceDir(configuration.getId()) + file.getPath();
			    			if (file.isDirectory()) {
								File tempDir = FileUtils.createTempDir("workspace");
								try {
									// The "**" pattern copies every file under the remote
									// directory into a local temporary directory. The finally
									// block removes that directory whether or not zipping
									// succeeds.
									buildGrid.transferFiles(node, srcPath, "**", buildGrid.getLocalNode(), tempDir.getAbsolutePath(), false, false, null, null);
									FileUtils.zip(tempDir, tempFile);
								} finally {
									FileUtils.deleteDir(tempDir);
								}
								
								IResourceStream resourceStream = new FileResourceStream(new org.apache.wicket.util.file.File(tempFile));
								// As on the server path, the zip is deleted only after it has been
								// written to the response.
								getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceStreamRequestHandler(resourceStream, file.getName() + ".zip") {
									@Override
									public void respond(IRequestCycle requestCycle) {
										try {
											super.respond(requestCycle);
										} finally {
											FileUtils.deleteFile(tempFile);
										}
									}
									
								});
			    			} else {
								// A single remote file is transferred straight into the temporary
								// file that is then streamed.
								buildGrid.transferFile(node, srcPath, buildGrid.getLocalNode(), 
										tempFile.getAbsolutePath(), null, null);
								IResourceStream resourceStream = new FileResourceStream(new org.apache.wicket.util.file.File(tempFile));
								// The copied file is deleted after it has been written to the
								// response.
								getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceStreamRequestHandler(resourceStream, file.getName()) {
									@Override
									public void respond(IRequestCycle requestCycle) {
										try {
											super.respond(requestCycle);
										} finally {
											FileUtils.deleteFile(tempFile);
										}
									}
								});
			    			}
						} catch (Exception e) {
							// If any step fails, the temporary file is removed here, the error is
							// logged, and an error message is added to the session.
							FileUtils.deleteFile(tempFile);
							logger.error("Error transferring workspace file from node '" + node.getAddress() + "'.", e);
							getSession().error("Failed to download '" + file.getName() + "' from node '" 
									+ node.getAddress() + "'. Please check server log for details.");
						}
					}
				}
				
				@Override
				protected void onComponentTag(ComponentTag tag) {
					super.onComponentTag(tag);
					// directories can only be downloaded with batch download permission
					if (file.isDirectory() && !SecurityHelper.hasPermission(Context.getConfiguration(), 
							ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name())) {
						// For a directory the user may not download, the link is turned into inert
						// text by replacing its href and class.
						tag.put("href", "javascript:void(0);");
						tag.put("class", "not-link");
					}
				}
				
			};
			add(link);
			// Only directories the user may download get the confirmation prompt and the tooltip
			// about recursive download.
			if (file.isDirectory() && SecurityHelper.hasPermission(Context.getConfiguration(), 
					ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name())) {
				link.add(new ConfirmBehavior("This will download all files recursively under this directory, and may take "
						+ "a considerable time if there are many files. Do you really want to continue?"));
				link.add(new AttributeModifier("title", "Download all files recursively under this directory."));
			}			
			// The label shows the file's own name, not its full path.
			link.add(new Label("name", new Model<String>(file.getName())));
		}

	}
}
