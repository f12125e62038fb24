/*
 * Thin client for the Redmine REST API that exchanges XML through a Jersey resource built from
 * host, username and password. It fetches issues and id-to-name lists (priorities, statuses,
 * trackers, custom fields), finds users by login, and creates issues under the configured project.
 * Unexpected statuses are turned into TrackerException. The fields are fixed at construction, so a
 * client keeps the settings it had when newInstance was called.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.RestClientFactory;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedmineCli {
	
	private static final Logger logger = LoggerFactory.getLogger(RedmineCli.class);
	
	private final String host;
	
	private final String username;
	
	private final String password;
	
	private final String projectId;
	
	public RedmineCli(String username, String password, String host, String projectId) {
		this.host = host;
		this.projectId = projectId;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Takes host, credentials and project from the current configuration's RedmineSetting.
	 */
	public static RedmineCli newInstance() {
		RedmineSetting setting = RedmineSetting.get();
		return new RedmineCli(setting.getUser(), 
				setting.getPassword(), 
				setting.getHost(), 
				setting.getAssociatedProject());
	}
	
	/**
	 * Returns the raw XML body on 200 and null on 404; any other status closes the response and
	 * throws. An id the server answers with 404 therefore gives null rather than an exception.
	 */
	String getIssueDocument(String id) {
		logger.debug("Retriving issue " + id);
		ClientResponse response = getRestXMLResponse("/issues/" + id + ".xml");
		int status = response.getStatus();
		if (status == 200) {
			return response.getEntity(String.class);
		}
		response.close();
		if (status == 404) {
			return null;
		}
		throw new TrackerException("Fetch issue " + id + " failed. " + response);		
	}
	
	public Issue getIssue(String id) {
		String doc = getIssueDocument(id);
		return RedmineHelper.parseIssue(doc);
	}
	
	/**
	 * Serialises the option map to an issue XML document and posts it to the project's issues
	 * collection. Only status 201 counts as success, and the body is read before the status check,
	 * so it is consumed in both cases.
	 */
	public Issue createIssue(Map<String, String> options) {
	    Document doc = RedmineHelper.mapToIssueDocument(options);
	    logger.debug(doc.asXML());
		ClientResponse response = resource().path("/projects/" + projectId + "/issues.xml").type("text/xml").post(ClientResponse.class, doc.asXML());
		int status = response.getStatus();
        String entity = response.getEntity(String.class);
        if (status == 201) {
			return RedmineHelper.parseIssue(entity);
		}
		throw new TrackerException("Create issue failed. " + response);		
	}

	/**
	 * Always returns an empty list; no project query is made.
	 */
	public List<String> getProjects() {
		return Collections.emptyList();
	}
	
	/**
	 * Transport failures during the GET are wrapped in TrackerException naming the path; HTTP
	 * error statuses are handed back for the caller to judge.
	 */
	private ClientResponse getRestXMLResponse(String path) {
		WebResource resource = resource().path(path);
		try {
			return resource.accept(MediaType.TEXT_XML).get(ClientResponse.class);
		} catch (Exception e) {
			throw new TrackerException("Unable to get response from URI " + path, e);
		}
	}
	
	private Document getRestXML(String path) {
        ClientResponse response = getRestXMLResponse(path);
        int status = response.getStatus();
        
        if (status == 200) {
            String xml = response.getEntity(String.class);
            return XMLHelper.readXML(xml);
        }
        throw new TrackerException("Unable to get " + path + " from remote server with status " + status);
	}
	
	/**
	 * Reads each child element named elementName under the root and maps its id text to its name
	 * text. A missing or non-numeric id throws NumberFormatException. A name repeated under a
	 * different id makes HashBiMap.put throw IllegalArgumentException, because the map must stay
	 * invertible for lookups by name.
	 */
	private BiMap<Integer, String> getNamedEntities(String path, String elementName) {
        Document doc = getRestXML(path);
        BiMap<Integer, String> map = HashBiMap.create();
        @SuppressWarnings("unchecked") 
        List<Element> priorities = doc.getRootElement().elements(elementName);
        for (Element e: priorities) {
            Integer id = Integer.valueOf(e.elementText("id"));
            String name = e.elementText("name");
            map.put(id, name);
        }
        return map;
	}
	
	public BiMap<Integer, String> getPriorities() {
        return getNamedEntities("/enumerations/issue_priorities.xml", "issue_priority");
	}

   public BiMap<Integer, String> getStatuses() {
        return getNamedEntities("/issue_statuses.xml", "issue_status");
    }   
   
   public BiMap<Integer, String> getTrackers() {
       return getNamedEntities("/trackers.xml", "tracker");
   }

   public BiMap<Integer, String> getCustomFields() {
       return getNamedEntities("/custom_fields.xml", "custom_field");
   }
   
   /**
    * Searches users with the name query parameter, then keeps only a user whose login equals name
    * exactly; if the response lists jo and john, searching jo returns jo's id. A non-200 status,
    * an empty body or no exact match all throw.
    */
   public Integer findUserId(String name) {
       WebResource resource = resource().path("/users.xml").queryParam("name", name);
       ClientResponse response = resource.accept(MediaType.TEXT_XML, MediaType.APPLICATION_XML).get(ClientResponse.class);
       int status = response.getStatus();
       if (status == 200) {
           String xml = response.getEntity(String.class);
           if (Strings.isNullOrEmpty(xml)) {
               throw new TrackerException("Unable to find any user matching name like " + name);
           }
           Document doc = XMLHelper.readXML(xml);
           @SuppressWarnings("unchecked")
           List<Element> users = doc.getRootElement().elements("user");
           for (Element e: users) {
               String login = e.elementText("login");
               if (Objects.equal(login, name)) {
                   return Integer.valueOf(e.elementText("id"));
               }
           }
       }
       throw new TrackerException("Unable to find any user matching name like " + name);
   }
   
	/**
	 * A new resource is built on every call from the stored host and credentials.
	 */
	WebResource resource() {
		return RestClientFactory.resource(host, username, password);
	}

}
