/*
 * Runs concurrent writes and reads against one category database directory. Three write jobs each
 * take the next build id from a shared counter, delete that id's rows from modifications,
 * changesets and stats, save one fixed stats row and sleep 100 ms. Five read jobs load the stats
 * and modifications reports, print the stats row count and sleep 100 ms. All jobs loop on the
 * shared volatile flags shutdown and paused, which start, stop and pause change from other
 * threads.
 */
package com.welremex.quickbuild.plugin.report.changes.test;

import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class DbTest {

	/**
	 * Single shared instance that TestPanel's links act on.
	 */
	public static DbTest instance = new DbTest();
	
	final ExecutorService writes;
	final ExecutorService reads;
	
	/**
	 * Volatile so pool threads see changes made by the caller of start, stop or pause.
	 */
	volatile boolean shutdown = false;
	
	volatile boolean paused = false;
	
	File dir = new File("/Users/tester/tmp/changes");
	
	public DbTest() {
		writes = Executors.newFixedThreadPool(3);
		reads = Executors.newFixedThreadPool(5);
	}
	
	/**
	 * Submits 3 write jobs and 3 + 2 = 5 read jobs, one per pool thread.
	 */
	public void start() {
		shutdown = false;
		for (int i=0; i<3; i++) {
			writes.execute(new WriteJob());
			reads.execute(new ReadJob());
		}
		for (int i=0; i<2; i++)
			reads.execute(new ReadJob());
	}
	
	/**
	 * Loops end after their current iteration; executor shutdown refuses new jobs but lets running
	 * ones finish.
	 */
	public void stop() {
		shutdown = true;
		writes.shutdown();
		reads.shutdown();
	}
	
	public void pause() {
		paused = !paused;
	}
	
	/**
	 * Starts at 1 and is read with incrementAndGet, so the first build id written is 2 and no two
	 * writers get the same id.
	 */
	AtomicLong buildId = new AtomicLong(1);
	
	private class WriteJob implements Runnable {

		@Override
		public void run() {
			ReportCategory category = ReportHelper.getCategory(ChangesPlugin.class);
			while (!shutdown) {
				
				// Polls every 200 ms while paused; an interrupt leaves the wait and continues the
				// loop.
				while (paused) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						break;
					}
				}
				
				DataReport stats = category.createReport("stats");
				DataRow row = stats.addRow();
				long build = buildId.incrementAndGet();
				row.setValue("buildId", build);
				row.setValue("files", 10);
				row.setValue("commits", 20);
				row.setValue("modifications", 60);
				row.setValue("added", 20);
				row.setValue("modified", 30);
				row.setValue("deleted", 10);
				// The database is opened per iteration and closed in finally, even when the save
				// throws.
				CategoryDb statsDb = category.getCategoryDb(dir);
				statsDb.open(DbStore.Mode.READ_WRITE, "DbTest");
				try {
					statsDb.update("DELETE FROM modifications WHERE buildId=" + build);
					statsDb.update("DELETE FROM changesets WHERE buildId=" + build);
					statsDb.update("DELETE FROM stats WHERE buildId=" + build);
					category.saveReport(statsDb, stats);
					System.out.println("Build [" + build + "] stats saved");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				} finally {
					statsDb.close();
				}
			}
		}

	}
	
	private class ReadJob implements Runnable {

		@Override
		public void run() {
			ReportCategory category = ReportHelper.getCategory(ChangesPlugin.class);
			while (!shutdown) {
				
				while (paused) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						break;
					}
				}
				
				// An empty filter array loads every row.
				DataReport report = category.loadReport(dir, "stats", new Filter[0]);
				System.out.println("Rows: " + report.getRowsCount());
				
				// The result is not used; the call only exercises the read path.
				report = category.loadReport(dir, "modifications", new Filter[0]);
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

	}
}
