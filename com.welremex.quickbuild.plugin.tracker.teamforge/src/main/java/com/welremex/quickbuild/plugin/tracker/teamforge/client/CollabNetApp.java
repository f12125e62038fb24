/*
 * Signs in when constructed and keeps the session id that each later SOAP call passes. Service
 * stubs are built from the normalized server URL: the main stub once, the tracker, file release,
 * document and file storage stubs anew on every getter call. getProjectById and getIssue give null
 * when the server has no such object; other remote failures become TrackerException. Artifact
 * updates read the Artifact2 data, apply named attributes through CTFUtils.updateArtifact2 and
 * save with an optional comment.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.fault.NoSuchObjectFault;
import com.collabnet.ce.soap50.types.SoapFieldValues;
import com.collabnet.ce.soap50.webservices.ClientSoapStubFactory;
import com.collabnet.ce.soap50.webservices.cemain.ICollabNetSoap;
import com.collabnet.ce.soap50.webservices.docman.IDocumentAppSoap;
import com.collabnet.ce.soap50.webservices.filestorage.IFileStorageAppSoap;
import com.collabnet.ce.soap50.webservices.frs.IFrsAppSoap;
import com.collabnet.ce.soap50.webservices.tracker.Artifact2SoapDO;
import com.collabnet.ce.soap50.webservices.tracker.Artifact2SoapRow;
import com.collabnet.ce.soap50.webservices.tracker.ArtifactSoapDO;
import com.collabnet.ce.soap50.webservices.tracker.ITrackerAppSoap;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFConstants;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;
import com.welremex.quickbuild.plugin.tracker.teamforge.utils.CTFUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One signed-in session with a TeamForge server over its SOAP50 services. Close it with
 * {@link #closeQuietly(CollabNetApp)}.
 */
public class CollabNetApp {

	private static final Logger logger = LoggerFactory.getLogger(CollabNetApp.class);

	private static final String SOAP_PATH = "/ce-soap50/services/";

	private static final int UPLOAD_CHUNK = 64 * 1024;

	/**
	 * Main service stub, made once; login, logoff, user and project calls go through it, and the
	 * static closeQuietly reads it from the app passed in.
	 */
	final ICollabNetSoap icns;

	private final String serverUrl;

	private final String userName;

	private final String sessionId;

	public CollabNetApp(TeamForgeSetting setting) {
		this(setting.getHost(), setting.getUser(), setting.getPassword());
	}

	/**
	 * Signs in; a wrong user name or password gives a TrackerException.
	 */
	public CollabNetApp(String url, String userName, String password) {
		this.serverUrl = StringHelper.normalizeUrl(url);
		this.userName = userName;
		icns = ClientSoapStubFactory.getSoapStub(ICollabNetSoap.class, serverUrl + SOAP_PATH + "CollabNet");
		try {
			// Every later call passes this session id, and closeQuietly logs it off.
			sessionId = icns.login(userName, password);
		} catch (RemoteException e) {
			throw new TrackerException("Unable to log in to TeamForge server " + serverUrl + " as " + userName, e);
		}
	}

	/**
	 * A session with the TeamForge server of the current configuration.
	 */
	public static CollabNetApp newInstance() {
		TeamForgeSetting setting = TeamForgeSetting.get();
		if (setting == null)
			throw new TrackerException("Current configuration has no TeamForge setting.");
		return new CollabNetApp(setting);
	}

	/**
	 * Logs off; a null app is ignored and a failure is only logged.
	 */
	public static void closeQuietly(CollabNetApp app) {
		if (app == null)
			return;
		try {
			app.icns.logoff(app.userName, app.sessionId);
		} catch (RemoteException e) {
			logger.warn("Unable to log off from TeamForge server " + app.serverUrl, e);
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public IDocumentAppSoap getDocumentAppSoap() {
		// Here and in the three getters below, a new stub is built on each call, so callers such
		// as CTFProject.getTrackers get one per operation.
		return ClientSoapStubFactory.getSoapStub(IDocumentAppSoap.class, serverUrl + SOAP_PATH + "DocumentApp");
	}

	ITrackerAppSoap getTrackerAppSoap() {
		return ClientSoapStubFactory.getSoapStub(ITrackerAppSoap.class, serverUrl + SOAP_PATH + "TrackerApp");
	}

	IFrsAppSoap getFrsAppSoap() {
		return ClientSoapStubFactory.getSoapStub(IFrsAppSoap.class, serverUrl + SOAP_PATH + "FrsApp");
	}

	IFileStorageAppSoap getFileStorageAppSoap() {
		return ClientSoapStubFactory.getSoapStub(IFileStorageAppSoap.class, serverUrl + SOAP_PATH + "FileStorageApp");
	}

	/**
	 * The signed-in user with the groups it belongs to.
	 */
	public CTFUser getMyself() {
		try {
			// Two calls, the user's data and the user's group list, both by user name; CTFUser
			// keeps only the groups' full names.
			return new CTFUser(this, icns.getUserData(sessionId, userName), icns.getUserGroupList(sessionId, userName));
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	public CTFProject getProjectById(String projectId) {
		try {
			return new CTFProject(this, icns.getProjectData(sessionId, projectId));
		} catch (NoSuchObjectFault e) {
			// getPackages and createArtifact turn this null into a TrackerException naming the
			// project.
			return null;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	public CTFList<CTFPackage> getPackages(String projectId) {
		CTFProject project = getProjectById(projectId);
		if (project == null)
			throw new TrackerException("Project " + projectId + " does not exist.");
		return project.getPackages();
	}

	/**
	 * The artifact with the given id, or null if the server has none.
	 */
	public CTFIssue getIssue(String key) {
		try {
			return new CTFIssue(getTrackerAppSoap().getArtifactData(sessionId, key));
		} catch (NoSuchObjectFault e) {
			return null;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * Unlike getIssue, a missing artifact is not mapped to null here; every failure becomes a
	 * TrackerException.
	 */
	public Artifact2SoapDO getArtifact2Soap(String key) {
		try {
			return getTrackerAppSoap().getArtifact2Data(sessionId, key);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * Creates an artifact in the project's tracker of the given title. The fields are further
	 * attributes as CTFUtils.updateArtifact2 takes them ({@link CTFConstants} names and
	 * <code>flex:</code> fields); they are applied right after creation.
	 */
	public CTFIssue createArtifact(String projectId, String trackerName, String title, String description, 
			String status, int priority, String assignedTo, Map<String, String> fields) {
		CTFProject project = getProjectById(projectId);
		if (project == null)
			throw new TrackerException("Project " + projectId + " does not exist.");
		CTFTracker tracker = project.getTrackers().byTitle(trackerName);
		if (tracker == null)
			throw new TrackerException("Tracker '" + trackerName + "' does not exist in project " + projectId + ".");
		// Created with empty flex fields; flex and other extra attributes are applied in a second
		// save below.
		CTFArtifact artifact = tracker.createArtifact(title, description, status, priority, assignedTo, new SoapFieldValues());
		if (fields != null && !fields.isEmpty()) {
			// Copied so removing the comment leaves the caller's map unchanged.
			Map<String, String> attributes = new HashMap<String, String>(fields);
			String comment = attributes.remove(CTFConstants.COMMENT);
			// Reads the new artifact's Artifact2 data, applies the remaining attributes and saves
			// with the comment, null if none was given; fields {flex:Severity=High} set that flex
			// field and add no comment.
			updateIssue(CTFUtils.updateArtifact2(getArtifact2Soap(artifact.getId()), attributes), comment);
			// Read again so the returned issue shows the values after the second save rather than
			// those from creation.
			return getIssue(artifact.getId());
		}
		return new CTFIssue(artifact);
	}

	/**
	 * Artifacts of the project matching the search query.
	 */
	public List<CTFIssue> findIssues(String projectId, String query) {
		try {
			List<CTFIssue> issues = new ArrayList<CTFIssue>();
			for (Artifact2SoapRow each: getTrackerAppSoap().findArtifacts(sessionId, query, projectId))
				issues.add(new CTFIssue(each));
			return issues;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * Applies the attributes to the artifact; a "comment" attribute is added as comment.
	 */
	public void updateIssue(String key, Map<String, String> attributes) {
		Map<String, String> map = new HashMap<String, String>(attributes);
		String comment = map.remove(CTFConstants.COMMENT);
		updateIssue(CTFUtils.updateArtifact2(getArtifact2Soap(key), map), comment);
	}

	/**
	 * Saves the artifact data, adding the comment if it is not null.
	 */
	public void updateIssue(ArtifactSoapDO artifact, String comment) {
		try {
			// Also receives the Artifact2SoapDO returned by updateArtifact2, an ArtifactSoapDO
			// subtype as its generic bound shows.
			getTrackerAppSoap().setArtifactData(sessionId, artifact, comment);
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * Uploads the file content to the server's file storage.
	 */
	public CTFFile upload(File file) {
		IFileStorageAppSoap storage = getFileStorageAppSoap();
		InputStream in = null;
		try {
			// The server gives the file id first; each chunk and the final endFileUpload name it.
			String fileId = storage.startFileUpload(sessionId);
			in = new FileInputStream(file);
			byte[] buffer = new byte[UPLOAD_CHUNK];
			int n;
			// Only the n bytes read are copied and sent, since a read may fill only part of the
			// buffer; with full reads a 150000-byte file goes as 65536, 65536 and 18928 bytes.
			while ((n = in.read(buffer)) > 0)
				storage.write(sessionId, fileId, Arrays.copyOf(buffer, n));
			storage.endFileUpload(sessionId, fileId);
			// This id is what CTFRelease.addFile hands to createFrsFile.
			return new CTFFile(this, fileId);
		} catch (IOException e) {
			// RemoteException is a subclass of IOException, so server failures land here as well
			// as file read failures.
			throw new TrackerException("Unable to upload " + file, e);
		} finally {
			// Runs on success and failure; commons-io closeQuietly ignores a null stream, as when
			// startFileUpload fails before the file is opened.
			IOUtils.closeQuietly(in);
		}
	}
}
