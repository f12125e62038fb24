/*
 * Creates five request timers and two thread gauges once, as the single enum constant, in the
 * default Yammer registry under this class. Callers time requests with the timers through the
 * getters. The gauges instead look up the running Jetty server's thread pool on every read, so
 * they show the pool as it is at that moment and read 0 before a server exists.
 */
package com.welremex.quickbuild.measurement;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ThreadPool;

import com.welremex.quickbuild.Quickbuild;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Timer;

/**
 * Timers of web requests (UI, REST, RPC, download, upload) and gauges of the http connection 
 * threads of the Jetty server.
 */
public enum WebMeasurements {

	INSTANCE;
	
	private final Timer uiTimer = newTimer("ui");
	
	private final Timer restTimer = newTimer("rest");
	
	private final Timer rpcTimer = newTimer("rpc");
	
	private final Timer downloadTimer = newTimer("download");
	
	private final Timer uploadTimer = newTimer("upload");
	
	private final Gauge<Integer> usedHttpConnections = Metrics.newGauge(WebMeasurements.class, "usedHttpConnections", 
			new Gauge<Integer>() {

				@Override
				public Integer value() {
					ThreadPool threadPool = getThreadPool();
					// Busy threads are all threads minus the idle ones: 200 threads with 150 idle
					// give 50. With no pool the gauge reads 0 rather than failing.
					return threadPool != null? threadPool.getThreads() - threadPool.getIdleThreads(): 0;
				}
		
			});
	
	private final Gauge<Integer> totalHttpConnections = Metrics.newGauge(WebMeasurements.class, "totalHttpConnections", 
			new Gauge<Integer>() {

				@Override
				public Integer value() {
					ThreadPool threadPool = getThreadPool();
					return threadPool != null? threadPool.getThreads(): 0;
				}
		
			});
	
	/**
	 * Each timer records durations in milliseconds and reports its rate per second.
	 */
	private static Timer newTimer(String name) {
		return Metrics.newTimer(WebMeasurements.class, name, TimeUnit.MILLISECONDS, TimeUnit.SECONDS);
	}
	
	/**
	 * A null at any of the three steps (no application instance, no Jetty server, no thread pool)
	 * yields null, which both gauges turn into 0.
	 */
	private static ThreadPool getThreadPool() {
		Quickbuild quickbuild = Quickbuild.getInstance();
		Server server = quickbuild != null? quickbuild.getJettyServer(): null;
		return server != null? server.getThreadPool(): null;
	}

	public Timer getUiTimer() {
		return uiTimer;
	}

	public Timer getRestTimer() {
		return restTimer;
	}

	public Timer getRpcTimer() {
		return rpcTimer;
	}

	public Timer getDownloadTimer() {
		return downloadTimer;
	}

	public Timer getUploadTimer() {
		return uploadTimer;
	}

	public Gauge<Integer> getUsedHttpConnections() {
		return usedHttpConnections;
	}

	public Gauge<Integer> getTotalHttpConnections() {
		return totalHttpConnections;
	}
	
}
