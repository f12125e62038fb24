/*
 * Keeps a whole TeamForge server in the memory of the running JVM, one instance per server URL
 * held in a static map, so its users, projects and files last only as long as the process, whereas
 * a real TeamForge server keeps them on the server.
 */
package com.collabnet.ce.soap50.webservices;

import com.collabnet.ce.soap50.fault.NoSuchObjectFault;
import com.collabnet.ce.soap50.types.SoapFieldValues;
import com.collabnet.ce.soap50.webservices.cemain.Group2SoapRow;
import com.collabnet.ce.soap50.webservices.cemain.ICollabNetSoap;
import com.collabnet.ce.soap50.webservices.cemain.ProjectSoapDO;
import com.collabnet.ce.soap50.webservices.cemain.UserSoapDO;
import com.collabnet.ce.soap50.webservices.docman.DocumentFolderSoapDO;
import com.collabnet.ce.soap50.webservices.docman.DocumentSoapDO;
import com.collabnet.ce.soap50.webservices.docman.DocumentSoapRow;
import com.collabnet.ce.soap50.webservices.docman.IDocumentAppSoap;
import com.collabnet.ce.soap50.webservices.filestorage.IFileStorageAppSoap;
import com.collabnet.ce.soap50.webservices.frs.FrsFileSoapDO;
import com.collabnet.ce.soap50.webservices.frs.IFrsAppSoap;
import com.collabnet.ce.soap50.webservices.frs.PackageSoapRow;
import com.collabnet.ce.soap50.webservices.frs.ReleaseSoapDO;
import com.collabnet.ce.soap50.webservices.tracker.Artifact2SoapDO;
import com.collabnet.ce.soap50.webservices.tracker.Artifact2SoapRow;
import com.collabnet.ce.soap50.webservices.tracker.ArtifactSoapDO;
import com.collabnet.ce.soap50.webservices.tracker.ITrackerAppSoap;
import com.collabnet.ce.soap50.webservices.tracker.TrackerSoapRow;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for a CollabNet TeamForge server, which cannot be had here. An in-memory TeamForge,
 * one per server URL, answering the SOAP50 operations of the stand-in SDK: users and groups
 * (log in), projects, trackers and artifacts (with comments), document folders and documents,
 * file release packages, releases and files, and uploaded file contents. Everything is created
 * through these operations or through the seeding methods a test or try calls.
 */
public class InMemoryTeamForge implements ICollabNetSoap, ITrackerAppSoap, IDocumentAppSoap, IFrsAppSoap, IFileStorageAppSoap {

	private static final Map<String, InMemoryTeamForge> servers = new HashMap<String, InMemoryTeamForge>();

	private final Map<String, String> passwords = new HashMap<String, String>();

	private final Map<String, UserSoapDO> users = new LinkedHashMap<String, UserSoapDO>();

	private final Map<String, Group2SoapRow> groups = new LinkedHashMap<String, Group2SoapRow>();

	private final Map<String, List<String>> groupMembers = new HashMap<String, List<String>>();

	private final Map<String, String> sessions = new HashMap<String, String>();

	private final Map<String, ProjectSoapDO> projects = new LinkedHashMap<String, ProjectSoapDO>();

	private final Map<String, TrackerSoapRow> trackers = new LinkedHashMap<String, TrackerSoapRow>();

	private final Map<String, ArtifactSoapDO> artifacts = new LinkedHashMap<String, ArtifactSoapDO>();

	private final Map<String, List<String>> comments = new HashMap<String, List<String>>();

	private final Map<String, DocumentFolderSoapDO> folders = new LinkedHashMap<String, DocumentFolderSoapDO>();

	private final Map<String, DocumentSoapDO> documents = new LinkedHashMap<String, DocumentSoapDO>();

	private final Map<String, PackageSoapRow> packages = new LinkedHashMap<String, PackageSoapRow>();

	private final Map<String, String> packageProjects = new HashMap<String, String>();

	private final Map<String, ReleaseSoapDO> releases = new LinkedHashMap<String, ReleaseSoapDO>();

	private final Map<String, FrsFileSoapDO> frsFiles = new LinkedHashMap<String, FrsFileSoapDO>();

	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();

	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private int nextId = 1001;

	/**
	 * The in-memory server for a server URL or SOAP service URL, created on first use.
	 */
	public static synchronized InMemoryTeamForge forUrl(String url) {
		String key = url;
		int index = key.indexOf("/ce-soap50");
		if (index >= 0)
			key = key.substring(0, index);
		while (key.endsWith("/"))
			key = key.substring(0, key.length() - 1);
		InMemoryTeamForge server = servers.get(key);
		if (server == null) {
			server = new InMemoryTeamForge();
			servers.put(key, server);
		}
		return server;
	}

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	// ---- seeding, for the test or try ----

	public synchronized void addUser(String userName, String password, String fullName, String email, String... groupNames) {
		UserSoapDO user = new UserSoapDO();
		user.setId(newId("user"));
		user.setUsername(userName);
		user.setFullName(fullName);
		user.setEmail(email);
		user.setStatus("Active");
		users.put(userName, user);
		passwords.put(userName, password);
		for (String each: groupNames) {
			Group2SoapRow group = null;
			for (Group2SoapRow g: groups.values()) {
				if (g.getFullName().equals(each))
					group = g;
			}
			if (group == null) {
				group = new Group2SoapRow();
				group.setId(newId("group"));
				group.setFullName(each);
				groups.put(group.getId(), group);
			}
			members(group.getId()).add(userName);
		}
	}

	/** Creates a project with its root document folder; returns the project id. */
	public synchronized String addProject(String title) {
		ProjectSoapDO project = new ProjectSoapDO();
		project.setId(newId("proj"));
		project.setTitle(title);
		project.setPath("projects." + title.toLowerCase(Locale.ENGLISH).replaceAll("\\W+", "_"));
		projects.put(project.getId(), project);
		DocumentFolderSoapDO root = new DocumentFolderSoapDO();
		root.setId(newId("docf"));
		root.setTitle("Root Folder");
		root.setPath("Root Folder");
		root.setFolderId(project.getId());
		folders.put(root.getId(), root);
		return project.getId();
	}

	/** Adds a tracker to a project; returns the tracker id. */
	public synchronized String addTracker(String projectId, String title, String icon) {
		TrackerSoapRow tracker = new TrackerSoapRow();
		tracker.setId(newId("tracker"));
		tracker.setTitle(title);
		tracker.setIcon(icon);
		tracker.setProjectId(projectId);
		trackers.put(tracker.getId(), tracker);
		return tracker.getId();
	}

	/** Adds a file release package to a project; returns the package id. */
	public synchronized String addPackage(String projectId, String title) {
		PackageSoapRow pkg = new PackageSoapRow();
		pkg.setId(newId("pkg"));
		pkg.setTitle(title);
		packages.put(pkg.getId(), pkg);
		packageProjects.put(pkg.getId(), projectId);
		return pkg.getId();
	}

	public synchronized List<String> getComments(String artifactId) {
		List<String> list = comments.get(artifactId);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** Content of an uploaded file, or null. */
	public synchronized byte[] getFileContent(String fileId) {
		return files.get(fileId);
	}

	// ---- helpers ----

	private List<String> members(String groupId) {
		List<String> list = groupMembers.get(groupId);
		if (list == null) {
			list = new ArrayList<String>();
			groupMembers.put(groupId, list);
		}
		return list;
	}

	/**
	 * Only checks that the session id maps to a logged-in user name. Unlike TeamForge, which also
	 * enforces project role permissions, any valid session here may read or change every object.
	 */
	private String user(String sessionId) throws RemoteException {
		String user = sessionId == null ? null : sessions.get(sessionId);
		if (user == null)
			throw new RemoteException("Invalid or expired session");
		return user;
	}

	private static <T> T required(Map<String, T> map, String id, String what) throws RemoteException {
		T value = id == null ? null : map.get(id);
		if (value == null)
			throw new NoSuchObjectFault("No such " + what + ": " + id);
		return value;
	}

	// ---- ICollabNetSoap ----

	@Override
	public synchronized String login(String userName, String password) throws RemoteException {
		String expected = passwords.get(userName);
		if (expected == null || !expected.equals(password))
			throw new RemoteException("Invalid username or password");
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, userName);
		return sessionId;
	}

	@Override
	public synchronized void logoff(String userName, String sessionId) throws RemoteException {
		if (!userName.equals(sessions.get(sessionId)))
			throw new RemoteException("Invalid session");
		sessions.remove(sessionId);
	}

	@Override
	public synchronized UserSoapDO getUserData(String sessionId, String userName) throws RemoteException {
		user(sessionId);
		return required(users, userName, "user");
	}

	@Override
	public synchronized Group2SoapRow[] getUserGroupList(String sessionId, String userName) throws RemoteException {
		user(sessionId);
		List<Group2SoapRow> result = new ArrayList<Group2SoapRow>();
		for (Group2SoapRow each: groups.values()) {
			if (members(each.getId()).contains(userName))
				result.add(each);
		}
		return result.toArray(new Group2SoapRow[result.size()]);
	}

	@Override
	public synchronized ProjectSoapDO getProjectData(String sessionId, String projectId) throws RemoteException {
		user(sessionId);
		return required(projects, projectId, "project");
	}

	@Override
	public synchronized void addGroupMember(String sessionId, String groupId, String userName) throws RemoteException {
		user(sessionId);
		required(groups, groupId, "group");
		required(users, userName, "user");
		if (!members(groupId).contains(userName))
			members(groupId).add(userName);
	}

	// ---- ITrackerAppSoap ----

	@Override
	public synchronized TrackerSoapRow[] getTrackerList(String sessionId, String projectId) throws RemoteException {
		user(sessionId);
		required(projects, projectId, "project");
		List<TrackerSoapRow> result = new ArrayList<TrackerSoapRow>();
		for (TrackerSoapRow each: trackers.values()) {
			if (each.getProjectId().equals(projectId))
				result.add(each);
		}
		return result.toArray(new TrackerSoapRow[result.size()]);
	}

	@Override
	public synchronized ArtifactSoapDO createArtifact(String sessionId, String trackerId, String title, String description, 
			String status, int priority, String assignedUsername, SoapFieldValues flexFields) throws RemoteException {
		String user = user(sessionId);
		TrackerSoapRow tracker = required(trackers, trackerId, "tracker");
		if (title == null || title.trim().length() == 0)
			throw new RemoteException("Title is required");
		if (assignedUsername != null && assignedUsername.length() != 0)
			required(users, assignedUsername, "user");
		ArtifactSoapDO artifact = new ArtifactSoapDO();
		artifact.setId(newId("artf"));
		artifact.setFolderId(tracker.getId());
		artifact.setPath(tracker.getTitle() + "/" + artifact.getId());
		artifact.setTitle(title);
		artifact.setDescription(description);
		artifact.setStatus(status == null || status.length() == 0 ? "Open" : status);
		artifact.setStatusClass(statusClass(artifact.getStatus()));
		artifact.setPriority(priority);
		artifact.setAssignedTo(assignedUsername);
		artifact.setFlexFields(flexFields);
		Date now = new Date();
		artifact.setCreatedBy(user);
		artifact.setCreatedDate(now);
		artifact.setLastModifiedBy(user);
		artifact.setLastModifiedDate(now);
		artifact.setVersion(1);
		artifacts.put(artifact.getId(), artifact);
		return copy(artifact, new ArtifactSoapDO());
	}

	private static String statusClass(String status) {
		return "Closed".equalsIgnoreCase(status) || "Fixed".equalsIgnoreCase(status) ? "Close" : "Open";
	}

	private static <T extends ArtifactSoapDO> T copy(ArtifactSoapDO from, T to) {
		to.setId(from.getId());
		to.setTitle(from.getTitle());
		to.setPath(from.getPath());
		to.setFolderId(from.getFolderId());
		to.setCreatedBy(from.getCreatedBy());
		to.setCreatedDate(from.getCreatedDate());
		to.setLastModifiedBy(from.getLastModifiedBy());
		to.setLastModifiedDate(from.getLastModifiedDate());
		to.setVersion(from.getVersion());
		to.setDescription(from.getDescription());
		to.setGroup(from.getGroup());
		to.setCategory(from.getCategory());
		to.setStatus(from.getStatus());
		to.setStatusClass(from.getStatusClass());
		to.setCustomer(from.getCustomer());
		to.setPriority(from.getPriority());
		to.setEstimatedEffort(from.getEstimatedEffort());
		to.setActualEffort(from.getActualEffort());
		to.setRemainingEffort(from.getRemainingEffort());
		to.setAutosumming(from.isAutosumming());
		to.setPoints(from.getPoints());
		to.setAssignedTo(from.getAssignedTo());
		to.setReportedReleaseId(from.getReportedReleaseId());
		to.setResolvedReleaseId(from.getResolvedReleaseId());
		to.setPlanningFolderId(from.getPlanningFolderId());
		to.setCloseDate(from.getCloseDate());
		SoapFieldValues flex = from.getFlexFields();
		if (flex != null) {
			SoapFieldValues c = new SoapFieldValues();
			c.setNames(flex.getNames() == null ? null : flex.getNames().clone());
			c.setValues(flex.getValues() == null ? null : flex.getValues().clone());
			c.setTypes(flex.getTypes() == null ? null : flex.getTypes().clone());
			to.setFlexFields(c);
		}
		return to;
	}

	@Override
	public synchronized ArtifactSoapDO getArtifactData(String sessionId, String artifactId) throws RemoteException {
		user(sessionId);
		return copy(required(artifacts, artifactId, "artifact"), new ArtifactSoapDO());
	}

	@Override
	public synchronized Artifact2SoapDO getArtifact2Data(String sessionId, String artifactId) throws RemoteException {
		user(sessionId);
		return copy(required(artifacts, artifactId, "artifact"), new Artifact2SoapDO());
	}

	/**
	 * Saves the artifact; the version must be the current one (optimistic locking as on the real
	 * server). A non-empty comment is added to the artifact.
	 */
	@Override
	public synchronized void setArtifactData(String sessionId, ArtifactSoapDO data, String comment) throws RemoteException {
		String user = user(sessionId);
		ArtifactSoapDO stored = required(artifacts, data.getId(), "artifact");
		if (data.getVersion() != stored.getVersion())
			throw new RemoteException("Artifact " + data.getId() + " was changed by someone else (version " 
					+ stored.getVersion() + ", given " + data.getVersion() + ")");
		if (data.getAssignedTo() != null && data.getAssignedTo().length() != 0)
			required(users, data.getAssignedTo(), "user");
		if (data.getResolvedReleaseId() != null && data.getResolvedReleaseId().length() != 0)
			required(releases, data.getResolvedReleaseId(), "release");
		if (data.getReportedReleaseId() != null && data.getReportedReleaseId().length() != 0)
			required(releases, data.getReportedReleaseId(), "release");
		String oldStatusClass = stored.getStatusClass();
		copy(data, stored);
		stored.setStatusClass(statusClass(stored.getStatus()));
		if (!"Close".equals(oldStatusClass) && "Close".equals(stored.getStatusClass()))
			stored.setCloseDate(new Date());
		stored.setLastModifiedBy(user);
		stored.setLastModifiedDate(new Date());
		stored.setVersion(stored.getVersion() + 1);
		if (comment != null && comment.length() != 0) {
			List<String> list = comments.get(stored.getId());
			if (list == null) {
				list = new ArrayList<String>();
				comments.put(stored.getId(), list);
			}
			list.add(comment);
		}
	}

	private static final Pattern TERM = Pattern.compile("(?:(\\w+):)?(\"[^\"]*\"|\\S+)");

	/**
	 * Searches the artifacts of a project. The query is a list of terms, all of which must match
	 * (a term "AND" is skipped): <code>field:value</code> with field id, title, description,
	 * status, assignedTo, priority or tracker compares equal ignoring case (title and description:
	 * contains); a bare word must occur in title or description. Values may be quoted.
	 */
	@Override
	public synchronized Artifact2SoapRow[] findArtifacts(String sessionId, String query, String projectId) throws RemoteException {
		user(sessionId);
		required(projects, projectId, "project");
		List<String[]> terms = new ArrayList<String[]>();
		Matcher m = TERM.matcher(query == null ? "" : query);
		while (m.find()) {
			String value = m.group(2);
			if (m.group(1) == null && value.equals("AND"))
				continue;
			if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
				value = value.substring(1, value.length() - 1);
			terms.add(new String[] {m.group(1), value.toLowerCase(Locale.ENGLISH)});
		}
		List<Artifact2SoapRow> result = new ArrayList<Artifact2SoapRow>();
		for (ArtifactSoapDO each: artifacts.values()) {
			if (!trackers.get(each.getFolderId()).getProjectId().equals(projectId))
				continue;
			boolean match = true;
			for (String[] term: terms)
				match &= matches(each, term[0], term[1]);
			if (match)
				result.add(toRow(each, projectId));
		}
		return result.toArray(new Artifact2SoapRow[result.size()]);
	}

	private boolean matches(ArtifactSoapDO artifact, String field, String value) throws RemoteException {
		if (field == null)
			return contains(artifact.getTitle(), value) || contains(artifact.getDescription(), value);
		if (field.equals("id"))
			return value.equalsIgnoreCase(artifact.getId());
		if (field.equals("title"))
			return contains(artifact.getTitle(), value);
		if (field.equals("description"))
			return contains(artifact.getDescription(), value);
		if (field.equals("status"))
			return value.equalsIgnoreCase(artifact.getStatus());
		if (field.equals("assignedTo"))
			return value.equalsIgnoreCase(artifact.getAssignedTo());
		if (field.equals("priority"))
			return value.equals(String.valueOf(artifact.getPriority()));
		if (field.equals("tracker")) {
			TrackerSoapRow tracker = trackers.get(artifact.getFolderId());
			return value.equalsIgnoreCase(tracker.getId()) || value.equalsIgnoreCase(tracker.getTitle());
		}
		throw new RemoteException("Unsupported search field: " + field);
	}

	private static boolean contains(String text, String value) {
		return text != null && text.toLowerCase(Locale.ENGLISH).contains(value);
	}

	private static Artifact2SoapRow toRow(ArtifactSoapDO artifact, String projectId) {
		Artifact2SoapRow row = new Artifact2SoapRow();
		row.setId(artifact.getId());
		row.setTitle(artifact.getTitle());
		row.setDescription(artifact.getDescription());
		row.setStatus(artifact.getStatus());
		row.setStatusClass(artifact.getStatusClass());
		row.setPriority(artifact.getPriority());
		row.setFolderId(artifact.getFolderId());
		row.setProjectId(projectId);
		row.setAssignedToUsername(artifact.getAssignedTo());
		row.setSubmittedByUsername(artifact.getCreatedBy());
		row.setSubmittedDate(artifact.getCreatedDate());
		row.setLastModifiedDate(artifact.getLastModifiedDate());
		return row;
	}

	// ---- IDocumentAppSoap ----

	@Override
	public synchronized DocumentSoapDO getDocumentData(String sessionId, String documentId, int version) throws RemoteException {
		user(sessionId);
		DocumentSoapDO doc = required(documents, documentId, "document");
		if (version != 0 && version != doc.getCurrentVersion())
			throw new RemoteException("Only the current version of " + documentId + " is kept");
		return copy(doc);
	}

	private static DocumentSoapDO copy(DocumentSoapDO from) {
		DocumentSoapDO to = new DocumentSoapDO();
		to.setId(from.getId());
		to.setTitle(from.getTitle());
		to.setPath(from.getPath());
		to.setFolderId(from.getFolderId());
		to.setCreatedBy(from.getCreatedBy());
		to.setCreatedDate(from.getCreatedDate());
		to.setLastModifiedBy(from.getLastModifiedBy());
		to.setLastModifiedDate(from.getLastModifiedDate());
		to.setVersion(from.getVersion());
		to.setDescription(from.getDescription());
		to.setStatus(from.getStatus());
		to.setLocked(from.isLocked());
		to.setCurrentVersion(from.getCurrentVersion());
		to.setLatestVersion(from.getLatestVersion());
		to.setVersionComment(from.getVersionComment());
		to.setFileName(from.getFileName());
		to.setMimeType(from.getMimeType());
		to.setFileId(from.getFileId());
		return to;
	}

	/**
	 * Saves the document data; with a file id a new version holding that file is added.
	 */
	@Override
	public synchronized void setDocumentData(String sessionId, DocumentSoapDO data, String fileId) throws RemoteException {
		String user = user(sessionId);
		DocumentSoapDO stored = required(documents, data.getId(), "document");
		stored.setTitle(data.getTitle());
		stored.setDescription(data.getDescription());
		stored.setStatus(data.getStatus());
		stored.setVersionComment(data.getVersionComment());
		if (fileId != null) {
			required(files, fileId, "uploaded file");
			if (data.getCurrentVersion() != stored.getLatestVersion() + 1)
				throw new RemoteException("A new version of " + data.getId() + " must be " + (stored.getLatestVersion() + 1));
			stored.setFileId(fileId);
			stored.setLatestVersion(data.getCurrentVersion());
			stored.setCurrentVersion(data.getCurrentVersion());
		}
		stored.setLastModifiedBy(user);
		stored.setLastModifiedDate(new Date());
	}

	@Override
	public synchronized DocumentFolderSoapDO getRootDocumentFolder(String sessionId, String projectId) throws RemoteException {
		user(sessionId);
		required(projects, projectId, "project");
		for (DocumentFolderSoapDO each: folders.values()) {
			if (each.getParentFolderId() == null && projectId.equals(each.getFolderId()))
				return each;
		}
		throw new RemoteException("Project " + projectId + " has no root folder");
	}

	@Override
	public synchronized DocumentFolderSoapDO[] getDocumentFolderList(String sessionId, String parentFolderId) throws RemoteException {
		user(sessionId);
		required(folders, parentFolderId, "document folder");
		List<DocumentFolderSoapDO> result = new ArrayList<DocumentFolderSoapDO>();
		for (DocumentFolderSoapDO each: folders.values()) {
			if (parentFolderId.equals(each.getParentFolderId()))
				result.add(each);
		}
		return result.toArray(new DocumentFolderSoapDO[result.size()]);
	}

	@Override
	public synchronized DocumentFolderSoapDO createDocumentFolder(String sessionId, String parentFolderId, String title, 
			String description) throws RemoteException {
		String user = user(sessionId);
		DocumentFolderSoapDO parent = required(folders, parentFolderId, "document folder");
		for (DocumentFolderSoapDO each: folders.values()) {
			if (parentFolderId.equals(each.getParentFolderId()) && each.getTitle().equals(title))
				throw new RemoteException("Folder " + title + " already exists in " + parent.getPath());
		}
		DocumentFolderSoapDO folder = new DocumentFolderSoapDO();
		folder.setId(newId("docf"));
		folder.setTitle(title);
		folder.setDescription(description);
		folder.setParentFolderId(parentFolderId);
		folder.setFolderId(parentFolderId);
		folder.setPath(parent.getPath() + "/" + title);
		folder.setCreatedBy(user);
		folder.setCreatedDate(new Date());
		folders.put(folder.getId(), folder);
		return folder;
	}

	@Override
	public synchronized DocumentSoapRow[] getDocumentList(String sessionId, String folderId) throws RemoteException {
		user(sessionId);
		required(folders, folderId, "document folder");
		List<DocumentSoapRow> result = new ArrayList<DocumentSoapRow>();
		for (DocumentSoapDO each: documents.values()) {
			if (folderId.equals(each.getFolderId())) {
				DocumentSoapRow row = new DocumentSoapRow();
				row.setId(each.getId());
				row.setTitle(each.getTitle());
				row.setDescription(each.getDescription());
				row.setFolderId(each.getFolderId());
				row.setStatus(each.getStatus());
				row.setCurrentVersion(each.getCurrentVersion());
				result.add(row);
			}
		}
		return result.toArray(new DocumentSoapRow[result.size()]);
	}

	@Override
	public synchronized DocumentSoapDO createDocument(String sessionId, String folderId, String title, String description, 
			String versionComment, String status, boolean createLocked, String fileName, String mimeType, 
			String fileId, String associationId, String associationDesc) throws RemoteException {
		String user = user(sessionId);
		DocumentFolderSoapDO folder = required(folders, folderId, "document folder");
		required(files, fileId, "uploaded file");
		DocumentSoapDO doc = new DocumentSoapDO();
		doc.setId(newId("doc"));
		doc.setFolderId(folderId);
		doc.setPath(folder.getPath() + "/" + title);
		doc.setTitle(title);
		doc.setDescription(description);
		doc.setVersionComment(versionComment);
		doc.setStatus(status);
		doc.setLocked(createLocked);
		doc.setFileName(fileName);
		doc.setMimeType(mimeType);
		doc.setFileId(fileId);
		doc.setCurrentVersion(1);
		doc.setLatestVersion(1);
		doc.setCreatedBy(user);
		doc.setCreatedDate(new Date());
		doc.setLastModifiedBy(user);
		doc.setLastModifiedDate(doc.getCreatedDate());
		documents.put(doc.getId(), doc);
		return copy(doc);
	}

	// ---- IFrsAppSoap ----

	@Override
	public synchronized PackageSoapRow[] getPackageList(String sessionId, String projectId) throws RemoteException {
		user(sessionId);
		required(projects, projectId, "project");
		List<PackageSoapRow> result = new ArrayList<PackageSoapRow>();
		for (PackageSoapRow each: packages.values()) {
			if (projectId.equals(packageProjects.get(each.getId())))
				result.add(each);
		}
		return result.toArray(new PackageSoapRow[result.size()]);
	}

	@Override
	public synchronized ReleaseSoapDO[] getReleaseList(String sessionId, String packageId) throws RemoteException {
		user(sessionId);
		required(packages, packageId, "package");
		List<ReleaseSoapDO> result = new ArrayList<ReleaseSoapDO>();
		for (ReleaseSoapDO each: releases.values()) {
			if (packageId.equals(each.getFolderId()))
				result.add(each);
		}
		return result.toArray(new ReleaseSoapDO[result.size()]);
	}

	@Override
	public synchronized ReleaseSoapDO createRelease(String sessionId, String packageId, String title, String description, 
			String status, String maturity) throws RemoteException {
		String user = user(sessionId);
		PackageSoapRow pkg = required(packages, packageId, "package");
		if (!Arrays.asList("active", "pending").contains(status))
			throw new RemoteException("Invalid release status: " + status);
		for (ReleaseSoapDO each: releases.values()) {
			if (packageId.equals(each.getFolderId()) && each.getTitle().equals(title))
				throw new RemoteException("Release " + title + " already exists in package " + pkg.getTitle());
		}
		ReleaseSoapDO release = new ReleaseSoapDO();
		release.setId(newId("rel"));
		release.setFolderId(packageId);
		release.setPath(pkg.getTitle() + "/" + title);
		release.setTitle(title);
		release.setDescription(description);
		release.setStatus(status);
		release.setMaturity(maturity);
		release.setCreatedBy(user);
		release.setCreatedDate(new Date());
		releases.put(release.getId(), release);
		return release;
	}

	@Override
	public synchronized FrsFileSoapDO[] getFrsFileList(String sessionId, String releaseId) throws RemoteException {
		user(sessionId);
		required(releases, releaseId, "release");
		List<FrsFileSoapDO> result = new ArrayList<FrsFileSoapDO>();
		for (FrsFileSoapDO each: frsFiles.values()) {
			if (releaseId.equals(each.getFolderId()))
				result.add(each);
		}
		return result.toArray(new FrsFileSoapDO[result.size()]);
	}

	@Override
	public synchronized FrsFileSoapDO createFrsFile(String sessionId, String releaseId, String fileName, String mimeType, 
			String fileId) throws RemoteException {
		String user = user(sessionId);
		ReleaseSoapDO release = required(releases, releaseId, "release");
		byte[] content = required(files, fileId, "uploaded file");
		for (FrsFileSoapDO each: frsFiles.values()) {
			if (releaseId.equals(each.getFolderId()) && each.getTitle().equals(fileName))
				throw new RemoteException("File " + fileName + " already exists in release " + release.getTitle());
		}
		FrsFileSoapDO file = new FrsFileSoapDO();
		file.setId(newId("frs"));
		file.setFolderId(releaseId);
		file.setPath(release.getPath() + "/" + fileName);
		file.setTitle(fileName);
		file.setMimeType(mimeType);
		file.setFileId(fileId);
		file.setSize(content.length);
		file.setCreatedBy(user);
		file.setCreatedDate(new Date());
		frsFiles.put(file.getId(), file);
		return file;
	}

	@Override
	public synchronized void deleteFrsFile(String sessionId, String frsFileId) throws RemoteException {
		user(sessionId);
		required(frsFiles, frsFileId, "file");
		frsFiles.remove(frsFileId);
	}

	// ---- IFileStorageAppSoap ----

	@Override
	public synchronized String startFileUpload(String sessionId) throws RemoteException {
		user(sessionId);
		String fileId = newId("file");
		uploads.put(fileId, new ByteArrayOutputStream());
		return fileId;
	}

	@Override
	public synchronized void write(String sessionId, String fileId, byte[] data) throws RemoteException {
		user(sessionId);
		required(uploads, fileId, "upload").write(data, 0, data.length);
	}

	@Override
	public synchronized void endFileUpload(String sessionId, String fileId) throws RemoteException {
		user(sessionId);
		files.put(fileId, required(uploads, fileId, "upload").toByteArray());
		uploads.remove(fileId);
	}
}
