/*
 * Builds Audit records from a user name, an optional configuration, a source, an action and
 * content text. Every public overload funnels into the private six-argument audit. A record is
 * saved unless its content equals the previous content, or unless a configured acceptance script
 * evaluates to false. maintain deletes audits older than the configured number of days.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.AuditManager;
import com.welremex.quickbuild.model.Audit;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultAuditManager extends AbstractEntityManager<Audit> implements AuditManager {
	private static final Logger logger = LoggerFactory.getLogger(DefaultAuditManager.class);
	
	@Override
	public void audit(String userName, String source, String action, String content, String previousContent) {
		audit(userName, null, source, action, content, previousContent);
	}
	
	private void audit(String userName, Configuration configuration, String source, 
			String action, String content, String previousContent) {
		// A change whose content equals the previous content is not recorded; for example, "a" and
		// "a" saves nothing. When both are null the audit is still saved.
		if (content != null && Objects.equal(content, previousContent))
			return;

		Preconditions.checkNotNull(action, "Event action should not be empty.");
		
		Audit audit = new Audit();
		
		// A null user name falls back to the display name of the current Context user, or to
		// "Anonymous" when there is no user.
		if (userName == null) {
			User u = Context.getUser();
			if (u != null) 
				audit.setUser(u.getDisplayName());
			else 
				audit.setUser("Anonymous");
		}
		else
			audit.setUser(userName);
		
		audit.setConfiguration(configuration);
		
		// With a source, the action is stored prefixed, e.g. "Administration::Authorization -
		// Authorization deleted (...)".
		if (source != null)
			audit.setAction(source + " - " + action);
		else
			audit.setAction(action);
		
		audit.setContent(content);
		audit.setPreviousContent(previousContent);
		audit.setTimestamp(new Date());
		
		String auditAcceptanceScript = CacheManager.instance.getSystemSetting().getAuditAcceptanceScript();
		if (auditAcceptanceScript != null) {
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("audit", audit);			
			// The script sees the built audit as the variable "audit", and the audit is saved only
			// when the script's result is true.
			if ((Boolean) ScriptEngine.instance.evaluate(
					auditAcceptanceScript, Context.buildEvalContext(null, context))) {
				save(audit);
			}
		} else {
			save(audit);
		}
	}
	
	@Override
	public void audit(String source, String action) {
		audit(source, action, null, null);
	}

	@Override
	public void audit(Configuration configuration, String action, String content, String previousContent) {
		audit(null, configuration, null, action, content, previousContent);
	}

	@Override
	public void audit(Configuration configuration, String action) {
		audit(configuration, action, null, null);
	}

	@Override
	@SessionAware(transactional=true)
	public void maintain() {
		logger.info("Removing obsolete audit entries.");
		
		int auditPreserveDays = CacheManager.instance.getSystemSetting().getAuditPreserveDays();
		// Days are converted to milliseconds with long arithmetic, and the cutoff is passed as a
		// Date because timestamp is compared here as a date.
		long reserveMillis = auditPreserveDays * 24L * 3600L * 1000L;
		Query query = getSession().createQuery("delete from Audit where timestamp<:date");
		query.setParameter("date", new Date(System.currentTimeMillis()-reserveMillis));
		query.executeUpdate();
	}

	@Override
	public void audit(String source, String action, String content, String previousContent) {
		audit(null, source, action, content, previousContent);
	}

}
