/*
 * Lists one directory below a root directory and replaces the whole panel through Ajax whenever
 * the path field changes. The path, relative to the root, is the only browsing state. The up link
 * drops its last segment and a directory link appends a name. getCurrentDir resolves the path
 * against the root on every use. The file list is loaded once per request by a detachable model
 * that both the list view and the empty notice read, and the zip link streams the current
 * directory recursively as a download.
 */
package com.welremex.quickbuild.web.component;

import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.DownloadLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.util.resource.AbstractResourceStreamWriter;

/**
 * Browses a directory on the server: sub directories are entered through Ajax, files are
 * downloaded. Browsing never leaves the root directory. When batch download is allowed, the
 * directory shown can be downloaded as a zip file.
 */
@SuppressWarnings("serial")
public class DirectoryView extends Panel {

	private final IModel<File> rootDirModel;
	
	private final boolean batchDownloadAllowed;
	
	/**
	 * Path of the directory shown, relative to the root directory; empty for the root itself.
	 */
	private String path = "";
	
	public DirectoryView(String id, IModel<File> rootDirModel) {
		this(id, rootDirModel, false);
	}
	
	public DirectoryView(String id, IModel<File> rootDirModel, boolean batchDownloadAllowed) {
		super(id);
		this.rootDirModel = rootDirModel;
		this.batchDownloadAllowed = batchDownloadAllowed;
		// Needed so target.add(DirectoryView.this) can replace the whole panel through Ajax.
		setOutputMarkupId(true);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new AjaxLink<Void>("up") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				// Example: path "a/b" becomes "a", while path "a" has no slash and becomes "",
				// which is the root.
				int index = path.lastIndexOf('/');
				path = index != -1 ? path.substring(0, index) : "";
				target.add(DirectoryView.this);
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Hidden at the root, where the path is empty.
				setVisible(path.length() != 0);
			}
			
		});
		
		add(new Label("path", new AbstractReadOnlyModel<String>() {

			@Override
			public String getObject() {
				return "/" + path;
			}
			
		}));
		
		add(new Link<Void>("downloadAsZip") {

			@Override
			public void onClick() {
				// The directory is resolved at click time; the stream writing it runs in a handler
				// scheduled after the current request.
				final File dir = getCurrentDir();
				AbstractResourceStreamWriter stream = new AbstractResourceStreamWriter() {

					@Override
					public void write(Response output) {
						try {
							ZipOutputStream zip = new ZipOutputStream(output.getOutputStream());
							// Entry names are relative to dir, so the archive holds no root path.
							// finish writes the end of the zip without closing the response
							// stream.
							zip(zip, dir, "");
							zip.finish();
						} catch (IOException e) {
							throw ExceptionUtils.wrapAsUnchecked(e);
						}
					}

					@Override
					public String getContentType() {
						return "application/zip";
					}
					
				};
				// Names the archive after the directory shown, e.g. path "a/b" gives "b.zip".
				String name = path.length() != 0 ? dir.getName() : getRootDir().getName();
				getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceStreamRequestHandler(stream, name + ".zip"));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				setVisible(batchDownloadAllowed);
			}
			
		});
		
		final IModel<List<File>> filesModel = new LoadableDetachableModel<List<File>>() {

			@Override
			protected List<File> load() {
				// listFiles returns null when the directory cannot be read; that case gives an
				// empty list, which shows the noFiles notice.
				File[] files = getCurrentDir().listFiles();
				List<File> list = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
				// Directories first, then by name.
				Collections.sort(list, new Comparator<File>() {

					@Override
					public int compare(File file1, File file2) {
						if (file1.isDirectory() != file2.isDirectory())
							return file1.isDirectory() ? -1 : 1;
						return file1.getName().compareToIgnoreCase(file2.getName());
					}
					
				});
				return list;
			}
			
		};
		
		add(new ListView<File>("files", filesModel) {

			@Override
			protected void populateItem(ListItem<File> item) {
				final File file = item.getModelObject();
				WebMarkupContainer link;
				if (file.isDirectory()) {
					link = new AjaxLink<Void>("link") {

						@Override
						public void onClick(AjaxRequestTarget target) {
							// Example: path "a" and directory "b" give "a/b"; at the root the name
							// is used alone, so no leading slash appears.
							path = path.length() != 0 ? path + "/" + file.getName() : file.getName();
							target.add(DirectoryView.this);
						}
						
					};
					// Directories get an empty size cell, so every row has the same components.
					item.add(new Label("size", ""));
				} else {
					link = new DownloadLink("link", file);
					item.add(new Label("size", FileUtils.byteCountToDisplaySize(file.length())));
				}
				link.add(new Label("name", file.getName() + (file.isDirectory() ? "/" : "")));
				item.add(link);
				item.add(new Label("modified", DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))));
			}
			
		});
		
		add(new WebMarkupContainer("noFiles") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Reads the same loaded list as the list view, so the directory is listed only
				// once per request.
				setVisible(filesModel.getObject().isEmpty());
			}
			
		});
	}
	
	private File getRootDir() {
		return rootDirModel.getObject();
	}
	
	/**
	 * The directory shown. When it has vanished, browsing goes back to the root.
	 */
	private File getCurrentDir() {
		// An empty path means the root. When the path no longer names a directory, it is reset, so
		// later renders and the up link also start from the root.
		File dir = path.length() != 0 ? new File(getRootDir(), path) : getRootDir();
		if (!dir.isDirectory()) {
			path = "";
			dir = getRootDir();
		}
		return dir;
	}
	
	/**
	 * Writes everything under dir depth first: each directory as an entry ending in "/" followed
	 * by its contents, where prefix is the archive path of dir. A directory that cannot be listed
	 * adds nothing.
	 */
	private void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file: files) {
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				zip.closeEntry();
				zip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					IOUtils.copy(in, zip);
				} finally {
					// Each file is closed even when copying fails, while the zip stream stays open
					// for the next entry.
					IOUtils.closeQuietly(in);
				}
				zip.closeEntry();
			}
		}
	}

	@Override
	protected void onDetach() {
		// Detaching the root model lets a detachable model load the root directory again on the
		// next request.
		rootDirModel.detach();
		super.onDetach();
	}
	
}
