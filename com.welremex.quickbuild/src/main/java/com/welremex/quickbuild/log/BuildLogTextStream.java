/*
 * Streams a build log as plain text lazily, deserializing and rendering one entry at a time as
 * read is called, unlike the HTML stream, which loads everything up front. The constructor only
 * opens the object stream. read refills a byte buffer from the next matching entry whenever the
 * current buffer is used up. It closes the object stream when the terminating null entry is
 * reached.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.apache.commons.io.IOUtils;

public class BuildLogTextStream extends InputStream {

	private static final int BUFFER_SIZE = 64000;
	
	private ObjectInputStream ois;

	private Build build;
	
	private Step step;
	
	private byte[] buffer = new byte[0];
	
	private int pos = 0;
	
	private boolean showStep;
	
	private String lineSeparator;
	
	public BuildLogTextStream(Build build, Step step, String lineSeparator, boolean showStep) {
		this.build = build;
		this.step = step;
		this.showStep = showStep;
		this.lineSeparator = lineSeparator;
		if (build.getLogFile().exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(build.getLogFile());
				ois = new ObjectInputStream(new BufferedInputStream(is, BUFFER_SIZE));
			} catch (Exception e) {
				IOUtils.closeQuietly(is);
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
	}
	
	@Override	
	public int read() throws IOException {
		// Null when no log file exists or after the end was reached, so every later read returns
		// -1.
		if (ois != null) {
			if (pos == buffer.length) {
				while (true) {
					BuildLogEntry entry;
					try {
						entry = (BuildLogEntry) ois.readObject();
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
					
					if (entry != null) {
						// Unlike the unfiltered case, once a step is set an entry without a step
						// path is skipped.
						if (step == null || (entry.getStepPath() != null && (step.getPath().equals(entry.getStepPath()) 
								|| step.getPath().contains(entry.getStepPath())))) {
							String renderResult;
							if (entry.getStepPath() != null) {
								Step entryStep = build.getStep(entry.getStepPath());
								if (entryStep != null) {
									renderResult = entryStep.renderLogAsText(entry, lineSeparator, showStep);
								} else {
									renderResult = entry.renderAsText(lineSeparator, showStep);									
								}
							} else {
								renderResult = entry.renderAsText(lineSeparator, showStep);
							}
							buffer = renderResult.getBytes();
							// The first byte is returned directly, so pos starts at 1 for the next
							// call.
							pos = 1;
							return buffer[0] & 0xFF;
						}
					} else {
						break;
					}
				}
				ois.close();
				ois = null;
				return -1;
			} else {
				return buffer[pos++] & 0xFF;
			}
		} else {
			return -1;
		}
	}

	@Override
	public void close() throws IOException {
		IOUtils.closeQuietly(ois);
	}

}
