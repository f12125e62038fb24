/*
 * Reads and writes a data version string in one file, holding a LockUtils read lock while reading
 * and a write lock while writing; an IOException is rethrown unchecked.
 */
package com.welremex.quickbuild.plugin.report.engine.migration;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

public class VersionFile {
	
	private final File file;

	public static final String START_VERSION = "0";

	public VersionFile(File file) {
		this.file = file;
	}

	/**
	 * A missing file or an empty first line reads as START_VERSION "0"; a first line without "xml"
	 * is the version itself; otherwise the whole file is read through BeanUtils.readFile and cast
	 * to String.
	 */
	public String read() {
		if (!file.exists())
			return START_VERSION;

		Lock lock = LockUtils.lockForRead(file);
		try {
			String line = Files.readFirstLine(file, Charsets.UTF_8);
			if (Strings.isNullOrEmpty(line))
				return START_VERSION;
			else if (!line.contains("xml"))
				return line;
			else
				return (String) BeanUtils.readFile(file, null);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			lock.unlock();
		}
	}
	
	public void write(String version) {
		Lock lock = LockUtils.lockForWrite(file);
		try {
			// The file's whole content is replaced by the version string.
			Files.write(version, file, Charsets.UTF_8);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		} finally {
			lock.unlock();
		}
	}
}
