/*
 * Holds nothing but an active flag, set by begin and cleared by commit or rollback; nothing is
 * sent anywhere. The status queries return fixed values and do not depend on that flag.
 */
package com.welremex.quickbuild.persistence;

import java.io.Serializable;

import javax.transaction.Synchronization;

import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.engine.transaction.spi.LocalStatus;

public class AgentTransaction implements Transaction, Serializable {

	private static final long serialVersionUID = 1L;

	private boolean active;
	
	@Override
	public void begin() throws HibernateException {
		active = true;
	}

	@Override
	public void commit() throws HibernateException {
		active = false;
	}

	@Override
	public boolean isActive() throws HibernateException {
		return active;
	}

	/**
	 * Synchronizations are rejected, so callbacks cannot be attached.
	 */
	@Override
	public void registerSynchronization(Synchronization synchronization) throws HibernateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void rollback() throws HibernateException {
		active = false;
	}

	/**
	 * The timeout is discarded.
	 */
	@Override
	public void setTimeout(int seconds) {
		// Will do nothing
	}

	/**
	 * Always -1, whatever was passed to setTimeout.
	 */
	@Override
	public int getTimeout() {
		return -1;
	}

	/**
	 * Always true, even before commit or after rollback.
	 */
	@Override
	public boolean wasCommitted() throws HibernateException {
		return true;
	}

	/**
	 * Always false, even after rollback.
	 */
	@Override
	public boolean wasRolledBack() throws HibernateException {
		return false;
	}

	@Override
	public boolean isInitiator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public LocalStatus getLocalStatus() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isParticipating() {
		throw new UnsupportedOperationException();
	}

}
