/*
 * These tests run real shell commands through Commandline with sh, and the last one also reads
 * /proc, so they need Linux. The first checks that output lines are streamed per stream, that
 * secrets are masked and that the return code is kept. The second checks that an output write
 * error fails the command. The third checks that interrupting the running thread kills the command
 * and its background child even when the pre-kill script throws.
 */
package com.welremex.quickbuild.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.execution.Commandline.ExecuteResult;
import com.welremex.quickbuild.model.Configuration;

/** Outside tools run through Commandline: their lines are streamed with secrets masked, and their exit code kept. */
public class CommandlineTest {

	@Test
	public void runsStreamsMaskedLinesAndKeepsTheReturnCode() {
		// The script writes the secret to stdout and one line to stderr, then exits with 4.
		Commandline cmdline = new Commandline("sh").addArgValue("-c").addArgValue("echo token=s3cret; echo oops >&2; exit 4");
		cmdline.setSecretMasker(new SecretMasker() {

			@Override
			public String mask(String message) {
				return message.replace("s3cret", "******");
			}
			
		});
		final List<String> out = new ArrayList<String>(), err = new ArrayList<String>();
		ExecuteResult result = cmdline.execute(new LineConsumer() {

			@Override
			public void consume(String line) {
				out.add(line);
			}
			
		}, new LineConsumer() {

			@Override
			public void consume(String line) {
				err.add(line);
			}
			
		});
		assertEquals("[token=******]", out.toString());
		assertEquals("[oops]", err.toString());
		assertEquals(4, result.getReturnCode());
		// The arguments hold the secret, so describe() must not reveal it; the description doubles
		// as the failure message.
		assertFalse(cmdline.describe(), cmdline.describe().contains("s3cret"));
		try {
			result.checkReturnCode();
			fail("A non-zero return code fails the check.");
		} catch (QuickbuildException e) {
		}
	}
	
	@Test
	public void outputThatCannotBeWrittenFailsTheCommand() {
		OutputStream fullDisk = new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
			
		};
		try {
			// The middle argument is a stream that throws on every byte, and the write error must
			// surface as a QuickbuildException.
			new Commandline("sh").addArgValue("-c").addArgValue("echo done").execute(null, fullDisk, null);
			fail("Output lost while copying fails the command.");
		} catch (QuickbuildException e) {
		}
	}
	
	@Test
	public void stoppingTheCallerEndsTheCommandWithItsChildrenAlthoughThePreKillScriptFails() throws Exception {
		// sh starts sleep in the background, prints its pid and waits, so the first stdout line is
		// the child's pid.
		final Commandline cmdline = new Commandline("sh").addArgValue("-c").addArgValue("sleep 600 & echo $!; wait");
		final BlockingQueue<String> pids = new LinkedBlockingQueue<String>();
		Thread caller = new Thread() {

			@Override
			public void run() {
				// The pushed configuration's pre-kill script throws, so the test covers a kill
				// that follows a failed pre-kill step.
				Context.push(new Configuration() {

					@Override
					public void runCommandPreKillScript() {
						throw new RuntimeException("pre-kill script failed");
					}
					
				});
				try {
					cmdline.execute(new LineConsumer() {

						@Override
						public void consume(String line) {
							pids.add(line);
						}
						
					}, null);
				} catch (RuntimeException e) {
				}
			}
			
		};
		caller.start();
		// take() blocks until the pid arrives, so the interrupt only comes once the child exists.
		File child = new File("/proc/" + pids.take() + "/stat");
		caller.interrupt();
		caller.join();
		// a killed child left to a parent that does not reap it stays a zombie (state Z)
		for (int i=0; i<50 && child.exists() && !new String(Files.readAllBytes(child.toPath())).contains(") Z "); i++)
			Thread.sleep(100);
		// Passes if the child's stat file is gone or shows a zombie; the loop above waits up to 50
		// × 100 ms.
		assertFalse(child.exists() && !new String(Files.readAllBytes(child.toPath())).contains(") Z "));
	}
	
}
