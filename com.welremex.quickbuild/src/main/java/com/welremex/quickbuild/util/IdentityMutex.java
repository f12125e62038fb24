package com.welremex.quickbuild.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An identity mutex class, acquired by an identity and can be re-entered by the 
 * identity that acquires the mutex.
 * 
 *
 */
public class IdentityMutex {

	private Logger logger = LoggerFactory.getLogger(IdentityMutex.class);
	
	private Object owner;
	
	private int count;
	
	private String name;
	
	public IdentityMutex(String name) {
		this.name = name;
	}
	
	/**
	 * Acquire the mutex.
	 * 
	 * @param acquirer
	 * 			identity of the acquirer
	 * @throws InterruptedException
	 * 			if interrupted while waiting for acquiring
	 */
	public synchronized void acquire(Object acquirer) throws InterruptedException {
		logger.trace("Acquiring identity mutex (name: {}, owner: {}, count: {}, new owner: {})", 
				name, owner, count, acquirer);
		// Waits while another identity holds the mutex. Acquirers are compared with equals(), so
		// equal identities re-enter. The acquirer must not be null.
		while (count != 0 && !acquirer.equals(owner))
			wait();
		
		if (count == 0) {
			owner = acquirer;
			count = 1;
		} else {
			count++;
		}
	}
	
	/**
	 * Release the mutex. Call of this method must be preceded by a successful 
	 * {@link #acquire(Object)} call, otherwise the mutex will be released 
	 * permanently, with this and all future {@link #acquire(Object)} call
	 * pending forever.
	 */
	public synchronized void release() {
		logger.trace("Releasing identity mutex (name: {}, owner: {}, count: {})", 
				name, owner, count);
		// No owner check is done here. Each acquire needs exactly one release. Only the final
		// release wakes waiters, and a stale owner is ignored once the count reaches 0.
		count--;
		if (count == 0)
			notifyAll();
	}
}
