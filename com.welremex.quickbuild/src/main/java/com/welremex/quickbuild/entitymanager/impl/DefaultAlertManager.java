/*
 * Persists alerts and keeps the most recent ones in an in-memory ring buffer guarded by a Monitor.
 * start fills the buffer with up to 2048 stored alerts, oldest first. publish adds the alerts to
 * the buffer, then hands the event to every Notifier extension on a pool of five threads. Other
 * methods read cached copies, delete expired rows, bulk-save through a separately opened session,
 * or read the newest creation time.
 */
package com.welremex.quickbuild.entitymanager.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.Monitor;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.entitymanager.AlertManager;
import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.util.RingBuffer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultAlertManager extends AbstractEntityManager<Alert> implements AlertManager {
	private static final Logger logger = LoggerFactory.getLogger(DefaultAlertManager.class);

	@Inject
	private PluginManager pluginManager;
	
	private final ListeningExecutorService executor;
	
	private final AlertRingBuffer ringBuffer;
	
	/**
	 * lock guarding access to the ring buffer
	 */
	private final Monitor monitor = new Monitor();

	/**
	 * Used both as the capacity of the executor's task queue and as the number of alerts preloaded
	 * by start.
	 */
	private static final int MAX_ALERT_SIZE = 2048;
	
	DefaultAlertManager() {
		ThreadFactory tf = new ThreadFactoryBuilder().
				setNameFormat("alert-notification-handler-%d").
				setPriority(Thread.NORM_PRIORITY).
				build();
		// A fixed pool of five threads with a queue of at most 2048 waiting tasks. Once both are
		// full, ThreadPoolExecutor's default policy rejects further submissions with
		// RejectedExecutionException.
		this.executor =  MoreExecutors.listeningDecorator(new ThreadPoolExecutor(
				5, 5, 0L, TimeUnit.MILLISECONDS, 
				new ArrayBlockingQueue<Runnable>(MAX_ALERT_SIZE), 
				tf));
		// The buffer capacity of 4096 is twice the number of alerts that start preloads.
		ringBuffer = new AlertRingBuffer(4096);
	}
	@Override
	public void start()  { 
		// getLastN returns alerts newest first, so the list is reversed so that the buffer
		// receives them oldest first.
		List<Alert> last = getLastN(MAX_ALERT_SIZE);
		addToCache(Lists.reverse(last));
	}

	@SessionAware
	public List<Alert> getLastN(int n) {
		Criteria criteria = getSession().createCriteria(Alert.class);
		criteria.addOrder(Order.desc("ctime"));
		// Rows come newest first, capped at n.
		criteria.setMaxResults(n);
				
		return criteria.list();
	}
	
	@Override
	public void stop() { 
		executor.shutdownNow();
	}

	/**
	 * Alerts are cached before notification is queued, so getLastNFromCache sees them even while
	 * notifiers are still pending or if they fail.
	 */
	@Override
	public void publish(final NodeAlertEvent event) {
		/*
		 *  cache the entries first
		 */
		addToCache(event.getAlerts());
		
		ListenableFuture<Void> future = executor.submit(new Callable<Void>() { 

			@Override
			public Void call() throws Exception{

				for (Notifier notifier: pluginManager.getExtensions(Notifier.class)) {
					// Each notifier is called in its own try block, so one failing notifier is
					// logged and the remaining ones are still called. The task then completes
					// normally.
					try { 
						notifier.notify(event);
					} catch (Throwable e) { 
						logger.error("Failed post node alert event [" + event + "] to notifier " + 
									Joiner.on(", ").join(notifier.getChannelNames()));
					}
				}
				return null;
			}
			 
		});
		 
		// onFailure runs only if the task itself throws outside the per-notifier try blocks, for
		// example while obtaining the extensions.
		Futures.addCallback(future, new FutureCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				logger.debug("Post node alert event successfully.");
			}

			@Override
			public void onFailure(Throwable t) {
				logger.error("Failed post node alert event [" + event + "].");
			}
		});
	}

	@Override
	@SessionAware
	public void alert(Alert alert) {
		// The alert is saved before it is published, so the cached and notified alert is the same
		// object that was passed to save.
		save(alert);
		
		publish(new NodeAlertEvent(Collections.singletonList(alert)));
	}

	@Override
	public List<Alert> getLastNFromCache(int n) {
		// Returns clones rather than buffer entries, because each buffer slot object is reused by
		// add. Entries with a null or empty subject are skipped, so the result may hold fewer than
		// n alerts.
		monitor.enter();
		try {
			List<Alert> alerts = ringBuffer.getLastN(n);
			List<Alert> actual = Lists.newArrayList();
			for (Alert each : alerts) { 				
				if (! Strings.isNullOrEmpty(each.getSubject())) {
					actual.add(each.clone());
				}
			}
			
			return actual;
		} finally {
			monitor.leave();
		}
	}

	private void addToCache(List<Alert> alerts) {
		monitor.enter();
		try {
			ringBuffer.addAll(alerts);
		} finally {
			monitor.leave();
		}
	}
	
	private static class AlertEventFactory implements RingBuffer.EventFactory<Alert> { 

		@Override
		public Alert newInstance() {
			return new Alert();
		}
		
	}
	
	private static class AlertRingBuffer extends RingBuffer<Alert> { 

		public AlertRingBuffer(int bufferSize) {
			super(new AlertEventFactory(), bufferSize);
		}
		
		/**
		 * Copies the alert into the preallocated slot for the claimed sequence instead of storing
		 * the caller's reference, then publishes that sequence.
		 */
		public void add(Alert alert) { 
			long seq = next();
			Alert entry = get(seq);
			entry.copy(alert);
			publish(seq);
		}
	
		public void addAll(List<Alert> alerts) { 
			if (alerts == null || alerts.isEmpty())
				return;
				
			for (Alert each : alerts) { 
				add(each);
			}
		}

	}
	
	@Override
	@SessionAware
	public void maintain() { 
		logger.info("Removing obsolete message entries.");
		
		// Converts the retention days to milliseconds with long arithmetic; for example, 30 days
		// gives 2,592,000,000 ms, which would overflow an int. Alerts whose ctime is older than
		// now minus that span are deleted.
		int alertPreserveDays = CacheManager.instance.getAlertRetentionSetting().getPerserveDays();
		long reserveMillis = alertPreserveDays * 24L * 3600L * 1000L;
		Query query = getSession().createQuery("delete from Alert where ctime<:date");
		query.setParameter("date", System.currentTimeMillis()-reserveMillis);
		query.executeUpdate();
	}
	
	private static void flushAndClear(Session session) { 
		session.flush();
		session.clear();
	}
	
	@Override
	public void save(List<Alert> alerts) { 
		Session session = SessionManager.openSession();
		try {
			Transaction tx = session.beginTransaction();
			int i = 0;
			for (Alert each : alerts) { 
				session.saveOrUpdate(each);
				i++;
				if (i % 200 == 0) { 
					flushAndClear(session);
				}
			}
			flushAndClear(session);
			tx.commit();
		} finally { 
			SessionManager.closeSession();
		}
	}

	/**
	 * Reads only the newest row by ctime, and returns -1 when no alert is stored.
	 */
	@Override
	public long getLatestAlertTime() { 
		Session session = SessionManager.openSession();
		try {
			Criteria criteria = session.createCriteria(Alert.class);
			criteria.setFirstResult(0);
			criteria.setMaxResults(1);
			criteria.addOrder(Order.desc("ctime"));
			Alert alert = (Alert) criteria.uniqueResult();
			if (alert == null)
				return -1;
			else
				return alert.getCtime();
		} finally { 
			SessionManager.closeSession();
		}
	}
}
