/*
 * Exposes the audit log over REST to admins only. One endpoint returns a page of matching entries,
 * newest first, and the other returns how many entries match. Both build the same list of
 * Hibernate criteria from optional query parameters, where any parameter left out adds no
 * restriction, and hand that list to AuditManager.
 */
package com.welremex.quickbuild.rest.resources;

import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.model.Audit;
import com.welremex.quickbuild.security.SecurityHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

@Path("/audits")
public class AuditLogResource {

	@GET
	public List<Audit> query(
			@QueryParam("username") String userName, 
			@QueryParam("source") String source, 
			@QueryParam("action") String action, 
			@QueryParam("since") String since, 
			@QueryParam("until") String until, 
			@QueryParam("first") int first, 
			@QueryParam("count") int count) {
		// The admin check comes before any parsing, so non-admins are refused even when they send
		// malformed dates.
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());		

		List<Criterion> criterions = new ArrayList<Criterion>();

		if (userName != null)
			criterions.add(Restrictions.eq("user", userName));
		if (source != null) {
			// A source matches actions that begin with the source followed by " - ", and '*'
			// becomes the SQL wildcard. For example, source "Admin*" yields the pattern "Admin% -
			// %", while "Administration" yields "Administration - %".
			if (source.indexOf('*') != -1)
				criterions.add(Restrictions.like("action", source.replace('*', '%') + " - %"));
			else
				criterions.add(Restrictions.like("action", source + " - %"));
		}
		if (action != null)
			criterions.add(Restrictions.eq("action", action));
		
		try {
			if (since != null) {
				// A value containing a space is parsed with hours and minutes. Otherwise it is
				// parsed as a bare date, meaning midnight in the default time zone, so a bare-date
				// until bound excludes entries later that same day.
				if (since.indexOf(' ') != -1)
					criterions.add(Restrictions.ge("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(since)));
				else
					criterions.add(Restrictions.ge("timestamp", new SimpleDateFormat("yyyy-MM-dd").parse(since)));
			}
			if (until != null) {
				if (until.indexOf(' ') != -1)
					criterions.add(Restrictions.le("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(until)));
				else
					criterions.add(Restrictions.le("timestamp", new SimpleDateFormat("yyyy-MM-dd").parse(until)));
			}
		} catch (ParseException e) {
			// An unparseable date surfaces as an unchecked exception wrapping the ParseException.
			throw new RuntimeException(e);
		}
		
		SearchCriteria criteria = new SearchCriteria(
				criterions.toArray(new Criterion[0]),
				new Order[]{Order.desc("timestamp")});

		// An absent count query parameter binds to 0 for the int, so callers must always pass
		// count. An absent first likewise binds to 0, the first entry.
		if (count == 0)
			throw new RuntimeException("Please specify number of audits to query.");
		else
			return AuditManager.instance.search(criteria, first, count);
	}
	
	@Path("/count")
	@GET
	public int count(
			@QueryParam("username") String userName, 
			@QueryParam("source") String source, 
			@QueryParam("action") String action, 
			@QueryParam("since") String since, 
			@QueryParam("until") String until) {
		if (!SecurityHelper.isAdmin())
			throw new AccessDeniedException(SecurityHelper.getAccessDeniedMessage());		

		List<Criterion> criterions = new ArrayList<Criterion>();

		if (userName != null)
			criterions.add(Restrictions.eq("user", userName));
		if (source != null) {
			if (source.indexOf('*') != -1)
				criterions.add(Restrictions.like("action", source.replace('*', '%') + " - %"));
			else
				criterions.add(Restrictions.like("action", source + " - %"));
		}
		if (action != null)
			criterions.add(Restrictions.eq("action", action));
		
		try {
			if (since != null) {
				if (since.indexOf(' ') != -1)
					criterions.add(Restrictions.ge("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(since)));
				else
					criterions.add(Restrictions.ge("timestamp", new SimpleDateFormat("yyyy-MM-dd").parse(since)));
			}
			if (until != null) {
				if (until.indexOf(' ') != -1)
					criterions.add(Restrictions.le("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(until)));
				else
					criterions.add(Restrictions.le("timestamp", new SimpleDateFormat("yyyy-MM-dd").parse(until)));
			}
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		
		// Same filters as query, but without ordering or paging, since only the total is needed.
		SearchCriteria criteria = new SearchCriteria(criterions.toArray(new Criterion[0]));
		return AuditManager.instance.count(criteria);
	}
	
}
