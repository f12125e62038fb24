package com.atlassian.jira.web.action;

/*
 * Stand-in for JiraWebActionSupport of the JIRA host API (a WebWork 1 action base): the issue
 * tracker that the JIRA add-on runs inside, which cannot be had here and is not rebuilt.
 * Keeps the action life cycle (doValidation, doExecute), field errors, error messages and
 * redirects; permissions are asked of the PermissionManager and user the host harness sets.
 */
public class JiraWebActionSupport implements webwork.action.Action, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PERMISSION_VIOLATION_RESULT = "permissionviolation";

	private static com.atlassian.jira.security.PermissionManager permissionManager;

	private static com.atlassian.crowd.embedded.api.User loggedInUser;

	private final java.util.Map<String, String> errors = new java.util.LinkedHashMap<String, String>();

	private final java.util.List<String> errorMessages = new java.util.ArrayList<String>();

	private String redirect;

	/** Lets the host harness say who is logged in and what that user may do. */
	public static void setHostContext(com.atlassian.jira.security.PermissionManager manager, 
			com.atlassian.crowd.embedded.api.User user) {
		permissionManager = manager;
		loggedInUser = user;
	}

	/** Validates, then runs doExecute unless validation recorded errors. */
	@Override
	public String execute() throws Exception {
		doValidation();
		if (hasAnyErrors())
			return ERROR;
		return doExecute();
	}

	public String doDefault() throws Exception {
		return INPUT;
	}

	protected void doValidation() {
	}

	protected String doExecute() throws Exception {
		return SUCCESS;
	}

	public boolean isHasPermission(int permissionId) {
		return permissionManager != null && loggedInUser != null 
				&& permissionManager.hasPermission(permissionId, loggedInUser);
	}

	public void addError(String field, String message) {
		errors.put(field, message);
	}

	public void addErrorMessage(String message) {
		errorMessages.add(message);
	}

	public boolean hasAnyErrors() {
		return !errors.isEmpty() || !errorMessages.isEmpty();
	}

	public java.util.Map<String, String> getErrors() {
		return errors;
	}

	public java.util.Collection<String> getErrorMessages() {
		return errorMessages;
	}

	/** Records where the browser is sent next; the action result is then NONE. */
	public String getRedirect(String url) {
		redirect = url;
		return NONE;
	}

	public String getRedirectUrl() {
		return redirect;
	}
}
