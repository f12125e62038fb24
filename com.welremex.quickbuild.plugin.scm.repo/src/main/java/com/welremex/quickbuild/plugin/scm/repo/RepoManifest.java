/*
 * Loads a repo manifest.xml from a .repo directory into remotes keyed by name, a default remote
 * and revision, and a list of projects. readFrom checks that the file exists, and open then reads
 * the remote elements, then the default element, then the project elements. Because of that order,
 * the default remote is already known when a project without its own remote is filled in.
 * getDefaultFetchUrl later looks up the default remote in the map to get its fetch url.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Represents a manifest.xml file in repo repository.
 */
public class RepoManifest {

    /**
     * Holds one remote element's name, fetch url and review url. It is an inner class, so each
     * instance belongs to an enclosing RepoManifest.
     */
    public class Remote {
        private String name;
        private String fetch;
        private String review;
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getFetch() {
            return fetch;
        }
        public void setFetch(String fetch) {
            this.fetch = fetch;
        }
        public String getReview() {
            return review;
        }
        public void setReview(String review) {
            this.review = review;
        }
		@Override
		public String toString() {
			return Objects.toStringHelper(this).add("Name", name).add("Fetch", fetch).add("Review", review).toString();
		}
        
    }
    
    /**
     * getRemotes returns this same map, and setRemotes adds into it.
     */
    Map<String, Remote> remotes = Maps.newHashMap();
    List<RepoProject> projects = Lists.newArrayList();
    private String defaultRemote;
    private String defaultRevision;
    
    public List<RepoProject> getProjects() {
        return projects;
    }

    public void setProjects(List<RepoProject> projects) {
        this.projects = projects;
    }
    
    private void open(File file) {
        // A missing file leaves every field at its initial value instead of failing.
        if (!file.exists())
            return;
        Document doc = XMLHelper.readXML(file);
        List<Element> nodes = doc.getRootElement().elements("remote");
        for (Element each : nodes) {
            Remote remote = new Remote();
            remote.setName(XMLHelper.getString(each, "./@name"));
            remote.setFetch(XMLHelper.getString(each, "./@fetch"));
            remote.setReview(XMLHelper.getString(each, "./@review"));
            // Remotes are keyed by name, so a later remote with the same name replaces an earlier
            // one.
            remotes.put(remote.getName(), remote);
        }
        
        Element element = doc.getRootElement().element("default");
        // Without a default element, defaultRemote and defaultRevision stay null.
        if (element != null) {
            defaultRemote = XMLHelper.getString(element, "remote");
            defaultRevision = XMLHelper.getString(element, "revision");
        }

        nodes = doc.getRootElement().elements("project");
        for (Element each : nodes) {
            RepoProject project = new RepoProject();
            project.setName(XMLHelper.getString(each, "name"));
            project.setPath(XMLHelper.getString(each, "path"));
            project.setRemote(XMLHelper.getString(each, "remote"));
            project.setRevision(XMLHelper.getString(each, "revision"));
            // A project with a null or empty remote takes the default remote, which is itself null
            // if the manifest has no default element. Revision gets no such fallback and stays as
            // read.
            if (Strings.isNullOrEmpty(project.getRemote()))
            	project.setRemote(defaultRemote);
            projects.add(project);
        }
    }
    
    static final String FILE_NAME = "manifest.xml";
    
    public static RepoManifest readFrom(File dotRepo) {
    	File manifestFile = new File(dotRepo, FILE_NAME);
    	// A missing manifest is an error here, unlike in open, which returns quietly.
    	if (!manifestFile.exists())
    		throw new QuickbuildException("Manifest file " + manifestFile + " does not exist!");
        RepoManifest manifest = new RepoManifest();
        manifest.open(manifestFile);
        return manifest;
    }

	public String getDefaultRemote() {
		return defaultRemote;
	}

	public void setDefaultRemote(String defaultRemote) {
		this.defaultRemote = defaultRemote;
	}

	public String getDefaultRevision() {
		return defaultRevision;
	}

	public void setDefaultRevision(String defaultRevision) {
		this.defaultRevision = defaultRevision;
	}

	public Map<String, Remote> getRemotes() {
		return remotes;
	}

	/**
	 * Adds to the existing map rather than replacing it, so a remote whose name is already present
	 * overwrites the old entry.
	 */
	public void setRemotes(Collection<Remote> remotes) {
		for (Remote each : remotes)
			this.remotes.put(each.getName(), each);
	}
	
	public String getDefaultFetchUrl() {
		Remote remote = remotes.get(getDefaultRemote());
		// Throws NullPointerException when no remote is stored under the default remote name, for
		// example when the default is null.
		Preconditions.checkNotNull(remote, "No default remote defined! Expected: " + getDefaultRemote());
		return remote.getFetch();
	}
}
