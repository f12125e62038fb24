package com.welremex.quickbuild.log;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.taskschedule.SchedulableTask;

@ImplementedBy(DefaultLivelogManager.class)
public interface LivelogManager extends SchedulableTask {

	public static LivelogManager instance = Quickbuild.getInstance(LivelogManager.class);
	
	/**
	 * Log specified log entry into livelog associated with specified build.
	 * 
	 * @param buildId
	 * 			build id of the livelog
	 * @param logEntry
	 * 			log entry to be logged
	 */
	void log(Long buildId, BuildLogEntry logEntry);
	
	/**
	 * Obtain livelog of specified build. 
	 * 
	 * @param buildId
	 * 			build id of the livelog
	 * @param stepPath
	 * 			step path of livelog
	 * @param fromIndex
	 * 			index of log entries about to retrieve. All entries associated with specified 
	 * 			build are stored in an internal list, clients of this interface retrieving live 
	 * 			log will need to pass in a seen index to next call so that entries with an index
	 * 			not less than this seen index can be returned, thus guaranteeing entries will not be 
	 * 			repeated. 
	 * @return
	 * 			live log of specified build
	 */
	LiveLog getLiveLog(Long buildId, StepPath stepPath, int fromIndex);

}
