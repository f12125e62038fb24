/*
 * Keeps a list of build ids in memory and stores it as the file latest.id inside the given
 * directory. load appends ids read from that file, and add passes the list through
 * ReportUtils.limitAddingValue. save sorts the list ascending, passes it to
 * ReportUtils.limitListSize with 50, and writes it under a write lock.
 */
package com.welremex.quickbuild.plugin.report.engine.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class LastBuildsFile {
	private final File dir;
	private List<Long> buildIds = Lists.newArrayList();
	
	public LastBuildsFile(File dir) {
		this.dir = dir;
	}
	
	public void add(Build build) {
		buildIds = ReportUtils.limitAddingValue(buildIds, build.getId());
	}
	
	public File getFile() {		
		return new File(dir, "latest.id");
	}
	
	public void save() {
		Lock lock = LockUtils.lockForWrite(getFile());
		try {
			Collections.sort(buildIds);
			buildIds = ReportUtils.limitListSize(buildIds, 50, false);
			FileUtils.writeFile(getFile(), DataTypes.LIST_LONG.asString(buildIds, null));
		} finally {
			lock.unlock();
		}
	}
	
	public void load(){
		File file = getFile();
		// A missing file leaves the list as it is; load never clears existing ids, so ids added
		// earlier stay and a second load repeats entries.
		if(!file.exists()) return;
		
		Lock lock = LockUtils.lockForRead(file);
		try {
			// The early return on empty content still releases the lock through finally.
			String str = FileUtils.readFileAsString(getFile());
			if(Strings.isNullOrEmpty(str)) return;			
			List<Long> ids = (List<Long>) DataTypes.LIST_LONG.fromString(str, null);
			for(Long each: ids) {
				if(each!=null) buildIds.add(each);
			}
		} catch(Exception e) {
			// I/O failures are ignored, anything else is rethrown
			Throwable t = ExceptionUtils.extractException(e, IOException.class);
			if(t==null) throw ExceptionUtils.wrapAsUnchecked(e);
		}finally {
			lock.unlock();
		}
	}

	public List<Long> getBuildIds() {
		return buildIds;
	}

	public void setBuildIds(List<Long> buildIds) {
		this.buildIds = buildIds;
	}
	
}
