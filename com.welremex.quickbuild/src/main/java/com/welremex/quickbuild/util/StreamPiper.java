/*
 * Turns a PipedOutputStream into a writer whose bytes are read on a task from the Quickbuild
 * executor. The constructor connects a 64 KB pipe and submits a task that passes the input side to
 * the subclass's consume, then drains and closes it. getFuture lets callers wait for the consumer
 * after they close this stream.
 */
package com.welremex.quickbuild.util;

import com.welremex.quickbuild.Quickbuild;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public abstract class StreamPiper extends PipedOutputStream {

	private static final int BUFFER_SIZE = 64*1024;
	
	private final Future<?> future;
	
	public StreamPiper() {
		final PipedInputStream input = new PipedInputStream(BUFFER_SIZE);
		try {
			// The pipe is connected before the task is submitted, so consume always receives a
			// connected input.
			connect(input);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		future = Quickbuild.getInstance().getExecutor().submit(new Runnable() {

			public void run() {
				try {
					consume(input);
				} finally {
					// drain whatever the consumer left so the writing side never blocks
					byte[] buffer = new byte[BUFFER_SIZE];
					try {
						while (input.read(buffer) != -1);
					} catch (IOException e) {
					}
					IOUtils.closeQuietly(input);
				}
			}
		});
		
	}
	
	public Future<?> getFuture() {
		return future;
	}

	protected abstract void consume(InputStream input);
	
}
