package com.welremex.quickbuild.persistence;

import com.welremex.quickbuild.Quickbuild;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Provides facility to manage (open/close) hibernate session programmatically.
 *
 */
public class SessionManager {
	
	private static ThreadLocal<Session> sessionHolder = new ThreadLocal<Session>();
			 
	private static ThreadLocal<Integer> openCountHolder = new ThreadLocal<Integer>();
	
	/**
	 * Get the session currently bound with the thread.
	 * 
	 * @return
	 * 			session bound with the thread, or <code>null</code>
	 * 			if no session exists
	 */
	public static Session getSession() {
		return sessionHolder.get();
		
	}

	/**
	 * Does not touch the open count.
	 */
	public static void setSession(Session session) {
		sessionHolder.set(session);
	}
	
	/**
	 * Reference-counted per thread. Only the outermost call opens a session (MANUAL flush); nested
	 * calls return the same one. Each call must be paired with closeSession.
	 */
	public static Session openSession() {
		setOpenCount(getOpenCount() + 1);
		if (getOpenCount() == 1) {
			Session session = Quickbuild.getInstance(SessionFactory.class).openSession();
			session.setFlushMode(FlushMode.MANUAL);
			setSession(session);
		}
		return getSession();
	}
	
	public static void closeSession() {
		// The session closes only when the count returns to 0. Example: open, open, close leaves
		// it open; a second close closes it.
		setOpenCount(getOpenCount()-1);
		if (getOpenCount() == 0) {
			Session session = getSession();
			if (session != null)
				session.close();
			setSession(null);
		}
	}
	
	private static int getOpenCount() {
		Integer countObj = openCountHolder.get();
		if (countObj == null)
			return 0;
		else
			return countObj;
	}
	
	private static void setOpenCount(int count) {
		openCountHolder.set(count);
	}
	
}
