/*
 * Wraps one TeamForge project, known by id and title, and reaches its trackers, file release
 * packages, artifacts and document folders through the service stubs of the shared CollabNetApp
 * session. Nothing fetched is cached: each lookup asks the server again, so getTrackerNames and
 * getArtifact each make a fresh tracker list call. Remote failures are rethrown as the unchecked
 * TrackerException, while a missing artifact gives null.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.fault.NoSuchObjectFault;
import com.collabnet.ce.soap50.webservices.cemain.ProjectSoapDO;
import com.collabnet.ce.soap50.webservices.frs.PackageSoapRow;
import com.collabnet.ce.soap50.webservices.tracker.ArtifactSoapDO;
import com.collabnet.ce.soap50.webservices.tracker.TrackerSoapRow;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class CTFProject extends CTFObject implements ObjectWithTitle {

	private static final long serialVersionUID = 1L;

	private final String title;

	CTFProject(CollabNetApp app, ProjectSoapDO data) {
		super(app, data.getId());
		title = data.getTitle();
	}

	@Override
	public String getTitle() {
		return title;
	}

	public CTFList<CTFTracker> getTrackers() {
		try {
			CTFList<CTFTracker> list = new CTFList<CTFTracker>();
			for (TrackerSoapRow each: app.getTrackerAppSoap().getTrackerList(app.getSessionId(), getId()))
				list.add(new CTFTracker(this, each));
			return list;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	public List<String> getTrackerNames() {
		List<String> names = new ArrayList<String>();
		for (CTFTracker each: getTrackers())
			names.add(each.getTitle());
		return names;
	}

	public CTFList<CTFPackage> getPackages() {
		try {
			CTFList<CTFPackage> list = new CTFList<CTFPackage>();
			for (PackageSoapRow each: app.getFrsAppSoap().getPackageList(app.getSessionId(), getId()))
				list.add(new CTFPackage(app, each));
			return list;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * The artifact with the given id if it is in one of this project's trackers, otherwise null.
	 */
	public ArtifactSoapDO getArtifact(String id) {
		ArtifactSoapDO artifact;
		try {
			artifact = app.getTrackerAppSoap().getArtifactData(app.getSessionId(), id);
		} catch (NoSuchObjectFault e) {
			return null;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
		// The artifact's folder id is the tracker that holds it; if no tracker of this project has
		// that id, the artifact belongs elsewhere and null is returned.
		if (getTrackers().byId(artifact.getFolderId()) == null)
			return null;
		return artifact;
	}

	public CTFDocumentFolder getRootFolder() {
		try {
			return new CTFDocumentFolder(this, app.getDocumentAppSoap().getRootDocumentFolder(app.getSessionId(), getId()));
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * The document folder at the given '/'-separated path, creating the missing folders. The path
	 * is taken below the root folder; it may start with the root folder's own path.
	 */
	public CTFDocumentFolder getOrCreateDocumentFolder(String path) {
		CTFDocumentFolder folder = getRootFolder();
		// A path equal to the root's own path means the root itself, and a path that starts with
		// the root path and a slash loses that prefix. For a root path 'docs', 'docs/a/b' becomes
		// 'a/b' and 'docs' becomes ''. Any other path is taken as already relative.
		String relative = path;
		if (relative.equals(folder.getPath()))
			relative = "";
		else if (relative.startsWith(folder.getPath() + "/"))
			relative = relative.substring(folder.getPath().length() + 1);
		for (String title: relative.split("/")) {
			// Empty parts from leading, trailing or doubled slashes, and the single part of an
			// empty path, are skipped, so '/a//b' walks only 'a' and 'b'.
			if (title.trim().length() == 0)
				continue;
			CTFDocumentFolder child = null;
			// There is no break, so if several children share the title, the last one listed is
			// used; titles are compared exactly, case included.
			for (CTFDocumentFolder each: folder.getFolders()) {
				if (each.getTitle().equals(title))
					child = each;
			}
			// A missing level is created under the current folder and becomes the parent for the
			// next part.
			folder = child != null ? child : folder.createFolder(title);
		}
		return folder;
	}
}
