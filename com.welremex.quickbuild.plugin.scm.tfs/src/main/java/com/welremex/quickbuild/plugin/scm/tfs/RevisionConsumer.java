/*
 * Reads a revision number from command output. Each line's first whitespace-separated token is
 * parsed as a Long, and the value kept is from the last line where that parse succeeded.
 */
package com.welremex.quickbuild.plugin.scm.tfs;

import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;

import org.apache.commons.lang.StringUtils;

/**
 * This will get the first digit number for each line as the revision. 
 */
public class RevisionConsumer extends LineListConsumer {

	private Long revsion = null;

	public RevisionConsumer() {
		this(Log.LogLevel.DEBUG);
	}

	public RevisionConsumer(Log.LogLevel level) {
		super(level, null);
	}

	@Override
	public void consume(String line) {
		logLine(line);

		String[] tokens = StringUtils.split(line);
		if (tokens == null || tokens.length == 0)
			return;

		String revision = tokens[0];
		// A line whose first token is not a number leaves the stored value unchanged, and the
		// value stays null if no line parses.
		try {
            revsion = Long.valueOf(revision);
        } catch (NumberFormatException e) {
        }
	}

	public Long getRevsion() {
		return revsion;
	}

	public void setRevsion(Long revsion) {
		this.revsion = revsion;
	}
}
