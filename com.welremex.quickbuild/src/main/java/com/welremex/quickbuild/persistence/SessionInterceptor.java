/*
 * Wraps calls to methods annotated @SessionAware so they run with a Hibernate session bound to the
 * current thread. If this interceptor already bound one, that session is reused. Otherwise a
 * session opened through SessionManager is borrowed, or else a new session is opened and closed
 * here. For transactional methods with no active transaction, it begins one under COMMIT flush
 * mode, commits after the call, and rolls back and rethrows on any throwable. On reused or
 * borrowed sessions the flush mode is then restored.
 */
package com.welremex.quickbuild.persistence;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.SessionAware;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.Validate;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionInterceptor implements MethodInterceptor {
	
	private static final Logger logger = LoggerFactory.getLogger(SessionInterceptor.class);
	
	/**
	 * Holds the session only for the duration of the outermost intercepted call on this thread, so
	 * nested calls take the first branch.
	 */
	private static ThreadLocal<Session> sessionHolder = new ThreadLocal<Session>();
	
	public Object invoke(MethodInvocation mi) throws Throwable {
		SessionAware sessionAware = mi.getMethod().getAnnotation(SessionAware.class);
		// Validate.notNull throws IllegalArgumentException if the intercepted method lacks
		// @SessionAware.
		Validate.notNull(sessionAware);
		Session session = getSession();
		if (session == null) {
			session = SessionManager.getSession();
			if (session == null) {
				session = Quickbuild.getInstance(SessionFactory.class).openSession();
				sessionHolder.set(session);
				try {
					if (!sessionAware.transactional()) {
						// MANUAL mode means nothing is flushed unless the method flushes
						// explicitly.
						session.setFlushMode(FlushMode.MANUAL);
						return mi.proceed();
					} else {
						try {
							session.setFlushMode(FlushMode.COMMIT);
							
							session.getTransaction().begin();
							Object result = mi.proceed();
							session.getTransaction().commit();
							return result;
						} catch (Throwable throwable) {
							try {
								// A rollback failure is only logged, so the original throwable is
								// what propagates.
								session.getTransaction().rollback();
							} catch (Throwable rbex) {
								logger.error("Error rolling back transaction.", rbex);
							}
							throw throwable;
						}
					}
				} finally {
					session.close();
					// Clearing the holder prevents later calls on this thread from picking up the
					// closed session.
					sessionHolder.set(null);
				}
			} else {
				// The borrowed session is bound but never closed here, since
				// SessionManager.closeSession owns its lifetime.
				sessionHolder.set(session);
				try {
					// An active transaction is joined without commit, leaving completion to
					// whoever began it.
					if (!sessionAware.transactional() || session.getTransaction().isActive()) {
						return mi.proceed();
					} else {
						FlushMode previousMode = session.getFlushMode();
						try {
							session.setFlushMode(FlushMode.COMMIT);
							
							session.getTransaction().begin();
							Object result = mi.proceed();
							session.getTransaction().commit();
							
							// Restores the mode the session had before, such as MANUAL as set by
							// SessionManager.openSession.
							session.setFlushMode(previousMode);
							return result;
						} catch (Throwable throwable) {
							try {
								session.getTransaction().rollback();
							} catch (Throwable rbex) {
								logger.error("Error rolling back transaction.", rbex);
							}
							session.setFlushMode(previousMode);
							throw throwable;
						}
					}
				} finally {
					sessionHolder.set(null);
				}
			}
		} else {
			// Session already opened: only start a transaction if required and none is active.
			if (sessionAware.transactional() && !session.getTransaction().isActive()) {
				FlushMode previousMode = session.getFlushMode();
				try {
					session.setFlushMode(FlushMode.COMMIT);
					
					session.getTransaction().begin();
					Object result = mi.proceed();
					session.getTransaction().commit();
					
					session.setFlushMode(previousMode);
					return result;
				} catch (Throwable throwable) {
					try {
						session.getTransaction().rollback();
					} catch (Throwable rbex) {
						logger.error("Error rolling back transaction.", rbex);
					}
					session.setFlushMode(previousMode);
					throw throwable;
				}
			} else {
				return mi.proceed();
			}
		}
	}
	
	/**
	 * Returns null outside an intercepted call, and never returns a session bound only through
	 * SessionManager.
	 */
	public static Session getSession() {
		return sessionHolder.get();
	}
}
