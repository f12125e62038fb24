/*
 * Serves an RSS 2.0 feed of one configuration's builds whose status date falls within the last 24
 * hours, optionally limited to one status. doGet parses the configuration id and status from the
 * path and derives the feed title, link and description from them. It queries BuildManager with
 * Hibernate criteria, turns each build into an entry with an HTML summary, and writes the feed
 * with ROME's SyndFeedOutput.
 */
package com.welremex.quickbuild.web;

import com.google.inject.Inject;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.util.DateUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Provides RSS feed for referenced configuration.
 */
public class RssFeedServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	public static final String SERVLET_PATH = "/rss_feed";
	
	@Inject
	private ConfigurationManager configurationManager;
	
	@Inject
	private BuildManager buildManager;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		AccessLogger.log(request, null);
		// The first path segment is parsed as the configuration id; Long.valueOf throws
		// NumberFormatException when it is not numeric.
		String[] values = StringUtils.split(request.getPathInfo()!=null?request.getPathInfo():"", "/");
		Configuration configuration = configurationManager.load(Long.valueOf(values[0]));
		
		Build.Status status = null;
		// A status is used only when exactly two segments are present; the name is upper-cased to
		// match a Build.Status constant, and valueOf throws IllegalArgumentException for an
		// unknown name.
		if (values.length == 2)
			status = Build.Status.valueOf(values[1].toUpperCase());
		
		SyndFeed feed = new SyndFeedImpl();
		feed.setFeedType("rss_2.0");
		if (status != null) 
			feed.setTitle(status.name().toLowerCase() + " builds of " + configuration);
		else 
			feed.setTitle("builds of " + configuration);
		// The link points at the configuration's history page, with the lower-cased status
		// appended as an extra segment when one was given.
		String link = Quickbuild.getInstance().getUrl() + "/history/" + configuration.getId();
		if (status != null)
			link = link + "/" + status.name().toLowerCase();
		feed.setLink(link);
		if (status != null)
			feed.setDescription("This feed lists recent " + status.name().toLowerCase() + " builds of configuration " + configuration + ".");
		else 
			feed.setDescription("This feed lists recent bulids of configuration " + configuration + ".");

		SearchCriteria searchCriteria = new SearchCriteria();

		List<Criterion> criterions = new ArrayList<>();
		criterions.add(Restrictions.eq("configuration", configuration));
		if (status != null) 
			criterions.add(Restrictions.eq("status", status));
		// The window is the last 1000*3600*24 = 86,400,000 ms, that is 24 hours up to now, so
		// older builds never appear; results come newest first by descending id.
		criterions.add(Restrictions.between("statusDate", new Date(System.currentTimeMillis()-1000L*3600*24), new Date()));
		searchCriteria.setOrders(new Order[]{Order.desc("id")});
		searchCriteria.setCriterions(criterions.toArray(new Criterion[criterions.size()]));

		List<SyndEntry> entries = new ArrayList<>();
		for (Build build: buildManager.search(searchCriteria, 0, 0)) {
			SyndEntry entry = new SyndEntryImpl();
			entry.setTitle(build.getVersion());
			entry.setLink(build.getUrl());
			entry.setPublishedDate(build.getStatusDate());
			SyndContent description = new SyndContentImpl();
			description.setType("text/html");
			StringBuffer value = new StringBuffer();
			value.append("ID: " + build.getId() + "<br>");
			value.append("Status: " + build.getStatus().name().toLowerCase() + "<br>");
			value.append("Triggered By: " + build.getRequesterName() + "<br>");
			// Duration is optional and its line is left out when null; the other lines are always
			// written.
			if (build.getDuration() != null)
				value.append("Duration: " + DateUtils.formatDuration(build.getDuration())+ "<br>");
			value.append("Begin Date: " + DateUtils.formatDateTime(build.getBeginDate()) + "<br>");
			description.setValue(value.toString());
			entry.setDescription( description );
			entries.add(entry);
		}
		
		feed.setEntries(entries);

		response.setContentType("application/xml;charset=UTF-8");
		try {
			SyndFeedOutput output = new SyndFeedOutput();
			output.output(feed, response.getWriter());
		} catch (Exception e) {
			// doGet does not declare IOException, so any failure while writing the feed is
			// rethrown unchecked.
			throw ExceptionUtils.wrapAsUnchecked(e);
		} finally {
			try {
				// Closes the writer whatever the outcome; an IOException from getWriter or close
				// here is ignored.
				response.getWriter().close();
			} catch (IOException e) {
			}
		}
	}

}
