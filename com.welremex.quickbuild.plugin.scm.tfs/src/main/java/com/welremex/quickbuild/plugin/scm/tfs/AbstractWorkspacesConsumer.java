/*
 * Base for consumers that collect a TFS workspace listing line by line and then answer with either
 * the full list of workspaces or whether one expected workspace is present.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;

import java.util.List;

import org.slf4j.Logger;

public abstract class AbstractWorkspacesConsumer extends LineListConsumer {

    public abstract List<Workspace> getWorkspaces();
    
    public abstract boolean hasWorkspace(Workspace workspace);

	/**
	 * Constructors chain down, supplying INFO level, Integer.MAX_VALUE as the line limit and the
	 * Context logger in turn.
	 */
	public AbstractWorkspacesConsumer(String encoding) {
	    this(Log.LogLevel.INFO, encoding);
    }

	public AbstractWorkspacesConsumer(Log.LogLevel level, String encoding) {
	    this(Integer.MAX_VALUE, level, encoding);
    }

	public AbstractWorkspacesConsumer(int maxLines, Log.LogLevel level, String encoding) {
	    this(maxLines, Context.getLogger(), level, encoding);
    }

	public AbstractWorkspacesConsumer(int maxLines, Logger logger, Log.LogLevel level, String encoding) {
		super(maxLines, logger, level, encoding);
	}
}
