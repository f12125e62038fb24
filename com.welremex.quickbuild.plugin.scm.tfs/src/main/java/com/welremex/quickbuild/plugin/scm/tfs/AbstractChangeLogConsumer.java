/*
 * Base for consumers that receive TFS command output line by line through LineListConsumer and
 * turn it into the list of Changesets that getChanges returns.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;

import java.util.List;

import org.slf4j.Logger;

public abstract class AbstractChangeLogConsumer extends LineListConsumer {

	public abstract List<Changeset> getChanges();

	/**
	 * Shorter constructors fill in defaults and chain down: INFO level first, then
	 * Integer.MAX_VALUE as the line limit, then the logger from Context.
	 */
	public AbstractChangeLogConsumer(String encoding) {
	    this(Log.LogLevel.INFO, encoding);
    }

	public AbstractChangeLogConsumer(Log.LogLevel level, String encoding) {
	    this(Integer.MAX_VALUE, level, encoding);
    }

	public AbstractChangeLogConsumer(int maxLines, Log.LogLevel level, String encoding) {
	    this(maxLines, Context.getLogger(), level, encoding);
    }

	public AbstractChangeLogConsumer(int maxLines, Logger logger, Log.LogLevel level, String encoding) {
		super(maxLines, logger, level, encoding);
	}
}
