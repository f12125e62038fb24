/*
 * Describes one QuickBuild server: its id, name, host and credentials, plus a map from JIRA
 * project keys to lists of configuration paths. The password is kept encrypted: setPassword
 * encrypts and getPassword decrypts, while fromXML and toXML carry the stored form unchanged. The
 * getConfigurations methods turn each project's path text into configuration paths with CSVParser.
 * createClient hands this record to a QuickBuildClient, which reads the host, credentials and
 * configurations from it.
 */
package com.welremex.quickbuild.addons.jira.service;

import com.welremex.quickbuild.addons.jira.utils.EncryptionUtils;
import com.welremex.quickbuild.addons.jira.utils.Utils;
import com.welremex.quickbuild.addons.jira.utils.XMLHelper;
import com.welremex.quickbuild.addons.jira.utils.csv.CSVParser;

import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Representing a QuickBuild server
 */
public class QuickBuild implements Comparable<QuickBuild> {
	private Long id;
	private String name;
	private String description;
	private String host;
	private String username;
	private String password;// encrypted
	/**
	 * Keys are JIRA project keys. Each value is one text holding several configuration paths that
	 * CSVParser splits, and the map keeps insertion order.
	 */
	private Map<String, String> projectPathAssociations = new LinkedHashMap<String, String>();

	public QuickBuild() {
	}

	// clone constructor
	public QuickBuild(QuickBuild other) {
		// The association map is copied into a new LinkedHashMap, so later edits to one server's
		// associations do not reach the other. The password is copied in its encrypted form,
		// without a decrypt and encrypt cycle.
		this.id = other.id;
		this.name = other.name;
		this.description = other.description;
		this.host = other.host;
		this.username = other.username;
		this.password = other.password;
		this.projectPathAssociations = new LinkedHashMap<String, String>();
		this.projectPathAssociations.putAll(other.projectPathAssociations);
	}

	public void addPathMap(String project, String path) {
		// Replaces any path text already stored for the project.
		projectPathAssociations.put(project, path);
	}

	public void removePathMap(String project) {
		projectPathAssociations.remove(project);
	}

	public QuickBuildClient createClient() {
		return new QuickBuildClient(this);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHost() {
		// The raw host is stored, and normalization happens on each read, so toXML writes the raw
		// value.
		return Utils.normalizeUrl(host);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		// Decrypts on every call, and QuickBuildClient reads it once when it is built.
		return EncryptionUtils.decrypt(password);
	}

	public void setPassword(String password) {
		this.password = EncryptionUtils.encrypt(password);
	}

	public Map<String, String> getProjectPathAssociations() {
		// Returns the live map, so edits made through it change this server's associations.
		return projectPathAssociations;
	}

	public void setProjectPathAssociations(
			Map<String, String> projectPathAssociations) {
		this.projectPathAssociations = projectPathAssociations;
	}

	public Set<String> getConfigurations(String projectKey) {
		String pathValue = this.projectPathAssociations.get(projectKey);
		Set<String> result = new LinkedHashSet<String>();
		// A missing or blank entry gives an empty set without running the parser.
		if (StringUtils.isBlank(pathValue)) {
			return result;
		}
		pathValue = pathValue.trim();
		String[] configurations = new CSVParser().parse(pathValue);
		if (configurations.length > 0) {
			// A LinkedHashSet drops repeated paths and keeps the first-seen order.
			result.addAll(Arrays.asList(configurations));
		}

		return result;
	}
	
	public Set<String> getConfigurations() {
		Set<String> result = new LinkedHashSet<String>();
		// Unions the configurations of every project, in order of first appearance, so a path
		// shared by two projects appears once.
		for (String key: projectPathAssociations.keySet()) {
			Set<String> configurations = getConfigurations(key);
			if (configurations.size() > 0) result.addAll(configurations);
		}
		return result;
	}

	public boolean isProjectDefined(String projectKey) {
		// True when the project's entry yields at least one configuration path.
		return !getConfigurations(projectKey).isEmpty();
	}

	public void fromXML(String text) {
		// Null or empty text leaves every field as it was.
		if (StringUtils.isEmpty(text)) {
			return;
		}

		try {
			// reject doctype declarations so no external entities get resolved
			SAXReader reader = new SAXReader();
			// setFeature throws SAXException when the parser does not support the feature; that is
			// caught below and rethrown unchecked.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new StringReader(text));
			Element node = doc.getRootElement();
			// 0 is passed as the fallback when no id is read. The password is taken as it is
			// stored, without going through setPassword, so it stays in encrypted form.
			this.id = XMLHelper.getLong(node, "id", 0L);
			this.name = XMLHelper.getString(node, "name");
			this.description = XMLHelper.getString(node, "description");
			this.host = XMLHelper.getString(node, "host");
			this.username = XMLHelper.getString(node, "user");
			this.password = XMLHelper.getString(node, "password");

			Element projectsNode = node.element("projects");
			// Associations are replaced only when a projects element is present; otherwise the
			// current map is kept.
			if (projectsNode != null) {
				String projectsText = projectsNode.getText();
				this.projectPathAssociations = Utils.stringToMap(projectsText);
			}

		} catch (DocumentException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	public String toXML() {
		Element node = DocumentHelper.createElement("qbserver");
		// String.valueOf writes "null" when the id is unset. The password attribute holds the
		// encrypted form, and the host attribute holds the raw value without normalization.
		node.addAttribute("id", String.valueOf(id));
		node.addAttribute("name", name);
		node.addAttribute("description", description);
		node.addAttribute("host", this.host);
		node.addAttribute("user", username);
		node.addAttribute("password", password);

		Element projectsNode = node.addElement("projects");
		// The association map is flattened by Utils.mapToString into CDATA, which is the same text
		// fromXML passes to Utils.stringToMap.
		projectsNode.addCDATA(Utils
				.mapToString(this.projectPathAssociations));
		return node.asXML();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ").append(getName()).append(", Host: ")
				.append(getHost()).append(", User: ").append(getUsername());
		return sb.toString();
	}

	@Override
	public int compareTo(QuickBuild other) {
		// Orders servers by ascending id.
		return this.id.compareTo(other.id);
	}

}
