/*
 * Reads the whole serialized build log at construction and keeps the entries matching the given
 * step, or all entries when the step is null. It renders them to HTML and serves the resulting
 * bytes from memory. The log file is a sequence of BuildLogEntry objects ended by a null. An entry
 * whose step path resolves uses that step's renderLogAsHtml; any other entry renders itself
 * without preserving HTML tags. A missing log file gives an empty stream.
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
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class BuildLogHtmlStream extends InputStream {

	private static final int BUFFER_SIZE = 64 * 1024;
	
	private byte[] bytes;
	
	private int position = 0;
	
	public BuildLogHtmlStream(Build build, Step step, boolean showStep) {
		if (build.getLogFile().exists()) {
			StringBuffer buffer = new StringBuffer();
			ObjectInputStream logStream = null;
			InputStream is = null;
			try {
				is = new FileInputStream(build.getLogFile());
				logStream = new ObjectInputStream(new BufferedInputStream(is, BUFFER_SIZE));
				
				int numEntries = 0;
				boolean truncated = false;

				List<BuildLogEntry> entries = new LinkedList<>();
				
				for (BuildLogEntry entry = (BuildLogEntry) logStream.readObject(); entry != null; 
						entry = (BuildLogEntry) logStream.readObject()) {
					if (step == null || step.getPath().equals(entry.getStepPath()) 
							|| step.getPath().contains(entry.getStepPath())) {
						entries.add(entry);
						// Keeps a sliding window of the latest 5000 matches: the 5001st add makes
						// the count 5001, the head is dropped, and the count returns to 5000.
						if (++numEntries > 5000) {
							entries.remove(0);
							truncated = true;
							numEntries--;
						}
					}
				}
				
				if (truncated) {
					buffer.append("<div class='error'>Only the latest 5000 entries in the build log are displayed since it is too large. To get the full log, please click the save button to download the log as text. </div>");
				}
				
				for (BuildLogEntry each: entries) {
					if (each.getStepPath() != null) {
						Step entryStep = build.getStep(each.getStepPath());
						if (entryStep != null) {
							buffer.append(entryStep.renderLogAsHtml(each, showStep));
						} else {
							buffer.append(each.renderAsHtml(showStep, false));
						}
					} else {
						buffer.append(each.renderAsHtml(showStep, false));
					}
				}
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} finally {
				IOUtils.closeQuietly(logStream);
				IOUtils.closeQuietly(is);
			}
			
			// getBytes encodes with the platform default charset.
			bytes = buffer.toString().getBytes();
		} else {
			bytes = new byte[0];
		}		
	}
	
	@Override
	public int read() throws IOException {
		// Masking with 0xFF returns each byte as 0 to 255, so -1 can only mean end of stream.
		if (position < bytes.length)
			return bytes[position++] & 0xFF;
		else
			return -1;
	}

}
