/*
 * Keeps in memory the entries logged for each build so clients can poll for new ones, and
 * periodically discards the lists of builds that are no longer running. log appends a copy stamped
 * with System.nanoTime to the build's list. getLiveLog scans from the end back to a
 * caller-supplied index and reports the current size as the next start index. Each list is guarded
 * by synchronizing on itself, while creating a list is serialized by the manager's own lock.
 */
package com.welremex.quickbuild.log;

import com.google.inject.Singleton;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.taskschedule.schedule.PeriodicalSchedule;
import com.welremex.quickbuild.taskschedule.schedule.Schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultLivelogManager implements LivelogManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultLivelogManager.class);
	
	private static final long CLEANUP_INTERVAL = 60;
	
	private Map<Long, List<BuildLogEntryEx>> logEntries = new ConcurrentHashMap<>();
	
	@Override
	public LiveLog getLiveLog(Long buildId, StepPath stepPath, int fromIndex) {
		LiveLog liveLog = new LiveLog();
		
		List<BuildLogEntryEx> buildLogEntries = getLogEntriesOf(buildId);
		
		synchronized(buildLogEntries) {
			// Walks newest first, so entries come back in reverse order. With ten entries and
			// fromIndex 7, indices 9, 8 and 7 are examined and startIndex becomes 10. The break
			// lets at most 5001 entries through.
			for (int i=buildLogEntries.size()-1; i>=fromIndex; i--) {
				BuildLogEntryEx entry = buildLogEntries.get(i);
				if (stepPath == null || stepPath.equals(entry.getStepPath()) || stepPath.contains(entry.getStepPath())) {
					liveLog.getEntries().add(entry);
					if (liveLog.getEntries().size() > 5000)
						break;
				}
			}
			liveLog.setStartIndex(buildLogEntries.size());
		}
		
		return liveLog;
	}

	private synchronized List<BuildLogEntryEx> getLogEntriesOf(Long buildId) {
		List<BuildLogEntryEx> buildLogEntries = logEntries.get(buildId);
		if (buildLogEntries == null) {
			buildLogEntries = new ArrayList<>();
			logEntries.put(buildId, buildLogEntries);
		}
		return buildLogEntries;
	}
	
	@Override
	public void log(Long buildId, BuildLogEntry logEntry) {
		List<BuildLogEntryEx> logEntriesOfBuild = getLogEntriesOf(buildId);
		synchronized(logEntriesOfBuild) {
			logEntriesOfBuild.add(new BuildLogEntryEx(logEntry));
		}
	}

	@Override
	public void execute() {
		try {
			for (Long buildId: logEntries.keySet()) {
				Build.Status status = BuildManager.instance.getStatus(buildId);
				// A build with no status, or any status other than RUNNING, loses its whole list.
				if (status == null || status != Build.Status.RUNNING) {
					logger.debug("Removing obsolete live log entries of build: " + buildId);
					logEntries.remove(buildId);					
				}
			}
		} catch (Exception e) {
			logger.error("Error cleaning up livelog entries.", e);
		}
	}

	@Override
	public Schedule getSchedule() {
		PeriodicalSchedule schedule = new PeriodicalSchedule();
		schedule.setRepeatInterval(String.valueOf(CLEANUP_INTERVAL));
		return schedule;
	}

}
