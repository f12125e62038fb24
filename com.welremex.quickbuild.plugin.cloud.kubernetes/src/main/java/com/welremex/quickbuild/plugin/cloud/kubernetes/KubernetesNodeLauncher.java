/*
 * Drives the Kubernetes REST API over plain HttpURLConnection. launchNode builds a pod
 * description, posts it to the namespace's pods collection and returns the server-assigned pod
 * name as the launch id. terminateNode and isTerminated then delete or read the pod by that id.
 * Every call goes through request, which returns the status code and body without throwing on HTTP
 * errors, so each caller decides which codes count as failure. shouldRetest compares the four
 * settings against their earlier values.
 */
package com.welremex.quickbuild.plugin.cloud.kubernetes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.grid.cloud.HasToWaitException;
import com.welremex.quickbuild.grid.cloud.LaunchResult;
import com.welremex.quickbuild.grid.cloud.NodeLauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Launches each build agent as a pod through the Kubernetes API. The pod's container gets the
 * node's user data in environment variable QuickBuildK8SLaunchData, which the agent reads on start
 * (see KubernetesNodeCloud) to connect back to this server.
 */
@Editable(name="Kubernetes", description="Launch build agents as pods of a Kubernetes cluster.")
public class KubernetesNodeLauncher extends NodeLauncher {

	private static final long serialVersionUID = 1L;

	private String apiServerUrl;
	
	private String token;
	
	/**
	 * Inserted into the URL without encoding.
	 */
	private String namespace = "default";
	
	private String image;
	
	@Editable(order=100, name="API Server URL", description="URL of the Kubernetes API server, for example "
			+ "<i>https://kubernetes.example.com:6443</i>.")
	@NotEmpty
	public String getApiServerUrl() {
		return apiServerUrl;
	}

	public void setApiServerUrl(String apiServerUrl) {
		this.apiServerUrl = apiServerUrl;
	}

	@Editable(order=200, name="Access Token", description="Bearer token of a service account allowed to "
			+ "create, read and delete pods in the namespace below. Leave empty if the API server needs none.")
	@Password
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Editable(order=300, description="Namespace to create agent pods in.")
	@NotEmpty
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Editable(order=400, name="Agent Image", description="Container image of the build agent.")
	@NotEmpty
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	private String getPodsUrl() {
		String url = apiServerUrl.trim();
		while (url.endsWith("/"))
			url = url.substring(0, url.length()-1);
		return url + "/api/v1/namespaces/" + namespace + "/pods";
	}
	
	/**
	 * Status code plus the response body decoded as UTF-8.
	 */
	private static class Response {
		
		final int status;
		
		final String body;
		
		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
		
	}
	
	private Response request(String method, String url, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			// The header is sent only for a non-blank token, and the token is trimmed first.
			if (token != null && token.trim().length() != 0)
				connection.setRequestProperty("Authorization", "Bearer " + token.trim());
			// GET and DELETE pass a null body; only POST writes one.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream os = connection.getOutputStream()) {
					os.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			// getInputStream throws for codes of 400 and above, so the error stream is read
			// instead. That stream may be null, hence the check below, which leaves the body
			// empty.
			InputStream is = status < 400? connection.getInputStream(): connection.getErrorStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (is != null) {
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = is.read(buffer)) != -1)
						baos.write(buffer, 0, count);
				} finally {
					is.close();
				}
			}
			return new Response(status, new String(baos.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new QuickbuildException("Error contacting Kubernetes API server '" + apiServerUrl + "'.", e);
		}
	}
	
	@Override
	public LaunchResult launchNode(String userData, boolean testLaunch) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode pod = mapper.createObjectNode();
		pod.put("apiVersion", "v1");
		pod.put("kind", "Pod");
		ObjectNode metadata = pod.putObject("metadata");
		// The server appends a random suffix to this prefix, so the pod name is known only from
		// the create response.
		metadata.put("generateName", "quickbuild-agent-");
		metadata.putObject("labels").put("app", "quickbuild-agent");
		ObjectNode spec = pod.putObject("spec");
		// With no restarts, an exited container leaves the pod in phase Succeeded or Failed, which
		// isTerminated relies on.
		spec.put("restartPolicy", "Never");
		ObjectNode container = spec.putArray("containers").addObject();
		container.put("name", "agent");
		container.put("image", image);
		ArrayNode env = container.putArray("env");
		ObjectNode variable = env.addObject();
		variable.put("name", KubernetesNodeCloud.LAUNCH_DATA_ENV);
		variable.put("value", userData);
		
		Response response = request("POST", getPodsUrl(), pod.toString());
		// A quota rejection becomes HasToWaitException so the launch can be tried later; any other
		// error status fails outright.
		if (response.status == 403 && response.body.contains("exceeded quota"))
			throw new HasToWaitException("Kubernetes namespace quota exceeded: " + response.body);
		if (response.status != 200 && response.status != 201 && response.status != 202)
			throw new QuickbuildException("Error creating agent pod (" + response.status + "): " + response.body);
		try {
			JsonNode created = mapper.readTree(response.body);
			// path never throws on a missing field, so a body without a name yields a launch id
			// instead of an exception.
			return new LaunchResult(created.path("metadata").path("name").asText());
		} catch (IOException e) {
			throw new QuickbuildException("Unexpected response creating agent pod: " + response.body, e);
		}
	}

	@Override
	public void terminateNode(String launchId) {
		Response response = request("DELETE", getPodsUrl() + "/" + launchId, null);
		// A 404 is accepted, so deleting a pod that is already gone succeeds.
		if (response.status >= 400 && response.status != 404)
			throw new QuickbuildException("Error deleting agent pod '" + launchId + "' (" + response.status + "): " + response.body);
	}

	/**
	 * A pod that is gone or whose containers have ended counts as terminated.
	 */
	@Override
	public boolean isTerminated(String launchId) {
		Response response = request("GET", getPodsUrl() + "/" + launchId, null);
		// A pod that is gone counts as terminated.
		if (response.status == 404)
			return true;
		if (response.status >= 400)
			throw new QuickbuildException("Error reading agent pod '" + launchId + "' (" + response.status + "): " + response.body);
		try {
			String phase = new ObjectMapper().readTree(response.body).path("status").path("phase").asText();
			// Pending, Running and Unknown phases return false.
			return phase.equals("Succeeded") || phase.equals("Failed");
		} catch (IOException e) {
			throw new QuickbuildException("Unexpected response reading agent pod: " + response.body, e);
		}
	}

	@Override
	public boolean shouldRetest(NodeLauncher beforeModification) {
		// Switching to a different launcher type always calls for a retest.
		if (!(beforeModification instanceof KubernetesNodeLauncher))
			return true;
		KubernetesNodeLauncher before = (KubernetesNodeLauncher) beforeModification;
		// A change to any one of the four settings triggers a retest; for example, changing only
		// the image returns true.
		return !Objects.equal(apiServerUrl, before.apiServerUrl) || !Objects.equal(token, before.token) 
				|| !Objects.equal(namespace, before.namespace) || !Objects.equal(image, before.image);
	}

}
