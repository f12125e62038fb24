/*
 * Turns slf4j logging calls into build log entries and streams them into one object-serialized
 * file. Every level method goes through format or log, which filter by the configured level, stamp
 * the entry with the time, current step and local node, write it under the lock on this logger,
 * and then hand it to the live log outside that lock. The constructor opens the stream, and close
 * ends it. Entries written after close are dropped, so append must copy another log's entries in
 * before that point.
 */
package com.welremex.quickbuild.log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.bootstrap.LogMessageTransformer;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.stepsupport.Step;

/**
 * Logger of a build (or of a build job on a node). Entries at or above the log level are written 
 * to the log file as serialized {@link BuildLogEntry} objects, closed by a null entry, which is the 
 * form {@link BuildLogTextStream} and {@link BuildLogHtmlStream} read. Each entry also goes to the 
 * live log of the build on this node.
 */
public class BuildLogger extends MarkerIgnoringBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Buffer size in bytes for the output stream here and the input stream in append. Each entry
	 * is flushed at once, so on output the buffer only groups the bytes of one entry.
	 */
	private static final int BUFFER_SIZE = 64000;
	
	// The object stream is reset after this many entries so it does not keep all written entries
	private static final int RESET_INTERVAL = 100;
	
	private final File file;
	
	/**
	 * Most verbose level that is written; see isEnabled for how levels compare.
	 */
	private final Log.LogLevel logLevel;
	
	/**
	 * Opened in the constructor and closed by close. Every write goes through write while the lock
	 * on this logger is held: close and append are synchronized, and log takes the lock itself.
	 */
	private transient ObjectOutputStream oos;
	
	/**
	 * Count of entries written so far, used only to time the periodic reset.
	 */
	private int numWritten;
	
	/**
	 * Set once by close and never cleared; write checks it, so entries logged after close are
	 * skipped without an error.
	 */
	private boolean closed;
	
	public BuildLogger(File file, Log.LogLevel logLevel) {
		this.file = file;
		this.logLevel = logLevel;
		this.name = file.getName();
		try {
			// Creating an ObjectOutputStream writes the stream header. Flushing puts that header
			// into the file at once, so a reader that opens the file before the first entry can
			// read the header.
			oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE));
			oos.flush();
		} catch (IOException e) {
			// A log that cannot be opened fails construction, so no logger exists without a
			// stream.
			throw new RuntimeException("Error opening build log file: " + file.getAbsolutePath(), e);
		}
	}
	
	public File getFile() {
		return file;
	}

	public Log.LogLevel getLogLevel() {
		return logLevel;
	}
	
	public synchronized boolean isClosed() {
		return closed;
	}
	
	/**
	 * Writes the null entry that ends the log, and closes the file. 
	 */
	public synchronized void close() {
		// A second close does nothing, so the null end marker is written only once.
		if (!closed) {
			// The flag is set before the marker is written, so even if that write fails, no
			// further entries follow a broken end.
			closed = true;
			try {
				oos.writeObject(null);
				oos.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				// Runs even when writing the marker throws, so the file handle is released either
				// way.
				IOUtils.closeQuietly(oos);
			}
		}
	}
	
	/**
	 * Appends the entries of another build log file (for instance the log of a job), to the end of 
	 * this log.
	 */
	public synchronized void append(File logFile) {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(logFile), BUFFER_SIZE));
			// Reads up to the null end marker that close writes. Each entry goes through write, so
			// it is not filtered again by this logger's level, and nothing is appended once this
			// logger is closed.
			for (BuildLogEntry entry = (BuildLogEntry) ois.readObject(); entry != null; 
					entry = (BuildLogEntry) ois.readObject()) {
				write(entry);
			}
		} catch (EOFException e) {
			// A log not closed properly ends without the null entry
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("Error appending build log file: " + logFile.getAbsolutePath(), e);
		} finally {
			IOUtils.closeQuietly(ois);
		}
	}
	
	private void write(BuildLogEntry entry) {
		if (closed)
			return;
		try {
			oos.writeObject(entry);
			// ObjectOutputStream keeps a reference to every object it has written so it can write
			// back-references. Resetting after every 100th entry (the 100th, the 200th and so on)
			// drops those references, so memory stays bounded however long the log grows.
			if (++numWritten % RESET_INTERVAL == 0)
				oos.reset();
			// Flushing after every entry puts it into the file at once, so the file can be read
			// while the build is still running.
			oos.flush();
		} catch (IOException e) {
			throw new RuntimeException("Error writing build log file: " + file.getAbsolutePath(), e);
		}
	}
	
	private boolean isEnabled(Log.LogLevel level) {
		// A level passes when its ordinal is not greater than the configured level's ordinal, so
		// the order of the Log.LogLevel constants decides what is written. A call at exactly the
		// configured level always passes.
		return level.ordinal() <= logLevel.ordinal();
	}
	
	private void log(Log.LogLevel level, String message, Throwable throwable) {
		// Checked before any work is done, so a disabled level costs no message transformation and
		// no stack trace rendering.
		if (!isEnabled(level))
			return;
		
		BuildLogEntry entry = new BuildLogEntry();
		entry.setDate(new Date());
		entry.setLogLevel(level);
		entry.setMessage(LogMessageTransformer.transform(message));
		if (throwable != null)
			entry.setStackTrace(LogMessageTransformer.transform(ExceptionUtils.getFullStackTrace(throwable)));
		// Step and node are taken from the calling thread's context and from the grid; each is
		// left unset when absent.
		Step step = Context.getStep();
		if (step != null)
			entry.setStepPath(step.getPath());
		if (Grid.instance.getLocalNode() != null)
			entry.setNodeAddress(Grid.instance.getLocalNode().getAddress());
		
		// Only the file write is locked, so other threads can write to the file while this one
		// feeds the live log.
		synchronized (this) {
			write(entry);
		}
		
		Build build = Context.getBuild();
		// Entries logged outside a build, or for a build without an id, go only to the file.
		if (build != null && build.getId() != null)
			LivelogManager.instance.log(build.getId(), entry);
	}
	
	private void format(Log.LogLevel level, String format, Object... args) {
		if (isEnabled(level)) {
			// The level is checked before formatting, so disabled calls skip it. arrayFormat fills
			// the {} placeholders in order and returns a trailing Throwable that no placeholder
			// used as the throwable. For example, error("Failed {}", name, e) gives the message
			// "Failed " followed by name, with e's stack trace attached.
			FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
			log(level, tuple.getMessage(), tuple.getThrowable());
		}
	}

	/**
	 * Each slf4j method below maps onto one level. Plain messages, with or without a throwable, go
	 * to log; format strings with arguments go to format.
	 */
	@Override
	public boolean isTraceEnabled() {
		return isEnabled(Log.LogLevel.TRACE);
	}

	@Override
	public void trace(String msg) {
		log(Log.LogLevel.TRACE, msg, null);
	}

	@Override
	public void trace(String format, Object arg) {
		format(Log.LogLevel.TRACE, format, arg);
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		format(Log.LogLevel.TRACE, format, arg1, arg2);
	}

	@Override
	public void trace(String format, Object... arguments) {
		format(Log.LogLevel.TRACE, format, arguments);
	}

	@Override
	public void trace(String msg, Throwable t) {
		log(Log.LogLevel.TRACE, msg, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return isEnabled(Log.LogLevel.DEBUG);
	}

	@Override
	public void debug(String msg) {
		log(Log.LogLevel.DEBUG, msg, null);
	}

	@Override
	public void debug(String format, Object arg) {
		format(Log.LogLevel.DEBUG, format, arg);
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		format(Log.LogLevel.DEBUG, format, arg1, arg2);
	}

	@Override
	public void debug(String format, Object... arguments) {
		format(Log.LogLevel.DEBUG, format, arguments);
	}

	@Override
	public void debug(String msg, Throwable t) {
		log(Log.LogLevel.DEBUG, msg, t);
	}

	@Override
	public boolean isInfoEnabled() {
		return isEnabled(Log.LogLevel.INFO);
	}

	@Override
	public void info(String msg) {
		log(Log.LogLevel.INFO, msg, null);
	}

	@Override
	public void info(String format, Object arg) {
		format(Log.LogLevel.INFO, format, arg);
	}

	@Override
	public void info(String format, Object arg1, Object arg2) {
		format(Log.LogLevel.INFO, format, arg1, arg2);
	}

	@Override
	public void info(String format, Object... arguments) {
		format(Log.LogLevel.INFO, format, arguments);
	}

	@Override
	public void info(String msg, Throwable t) {
		log(Log.LogLevel.INFO, msg, t);
	}

	@Override
	public boolean isWarnEnabled() {
		return isEnabled(Log.LogLevel.WARN);
	}

	@Override
	public void warn(String msg) {
		log(Log.LogLevel.WARN, msg, null);
	}

	@Override
	public void warn(String format, Object arg) {
		format(Log.LogLevel.WARN, format, arg);
	}

	@Override
	public void warn(String format, Object arg1, Object arg2) {
		format(Log.LogLevel.WARN, format, arg1, arg2);
	}

	@Override
	public void warn(String format, Object... arguments) {
		format(Log.LogLevel.WARN, format, arguments);
	}

	@Override
	public void warn(String msg, Throwable t) {
		log(Log.LogLevel.WARN, msg, t);
	}

	@Override
	public boolean isErrorEnabled() {
		return isEnabled(Log.LogLevel.ERROR);
	}

	@Override
	public void error(String msg) {
		log(Log.LogLevel.ERROR, msg, null);
	}

	@Override
	public void error(String format, Object arg) {
		format(Log.LogLevel.ERROR, format, arg);
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		format(Log.LogLevel.ERROR, format, arg1, arg2);
	}

	@Override
	public void error(String format, Object... arguments) {
		format(Log.LogLevel.ERROR, format, arguments);
	}

	@Override
	public void error(String msg, Throwable t) {
		log(Log.LogLevel.ERROR, msg, t);
	}

}
