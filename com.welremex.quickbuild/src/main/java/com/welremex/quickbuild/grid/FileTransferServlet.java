/*
 * Serves files to grid peers over HTTP GET, after checking the agent token. If a "file" parameter
 * is present, that one file is streamed with a MIME type guessed from its path. Otherwise, the
 * files under "baseDir" that match "filePatterns" are sent as a tar archive, optionally
 * compressed. The archive is either written straight into the response or first built in a temp
 * file and then copied out. An optional "lock" parameter names a path whose read lock is held
 * while files are read. Each branch releases that lock and, on the server, records the elapsed
 * time in a finally block.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.util.ServletUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.util.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String SERVLET_PATH = "/file_transfer";

	private static final Logger logger = LoggerFactory.getLogger(FileTransferServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// Taken before the token check, so the recorded duration covers the whole request.
		long start = System.currentTimeMillis();
		
		SecurityHelper.checkAgentToken(request);
		
		String filePath = request.getParameter("file");
		if (filePath != null) {
			Lock lock = null;
			// The lock guards a separate path, not the served file itself; the finally below
			// releases it even when serving throws.
			String lockPath = request.getParameter("lock");
			if (lockPath != null)
				lock = LockUtils.lockForRead(new File(lockPath));
			try {
				File file = new File(filePath);
				ServletUtils.serve(file, getServletContext().getMimeType(filePath), response);
			} finally {
				if (lock != null)
					lock.unlock();
				// Recorded in finally, so failed downloads are timed too, but only when running as
				// the server.
				if (Bootstrap.isServer()) {
					MetricsManager.instance.downloadRequestProcessed(System.currentTimeMillis() - start);
				}
			}
		} else {
			OutputStream os;
			try {
				// doGet declares only ServletException, so the IOException is rethrown unchecked.
				os = response.getOutputStream();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			String baseDir = request.getParameter("baseDir");
			// A missing baseDir parameter makes the File constructor throw NullPointerException
			// before this check runs.
			if (!new File(baseDir).exists())
				throw new QuickbuildException("Can not find source directory for file transferring: " + baseDir);
			
			String filePatterns = request.getParameter("filePatterns");
			// Only the exact string "true" enables an option; an absent or other value means
			// false.
			boolean compress = "true".equals(request.getParameter("compress"));
			boolean tarToDisk = "true".equals(request.getParameter("tarToDisk"));
			
			logger.debug("Serving files (base dir: {}, file patterns: {}, compress: {}, tar to disk: {})", 
					baseDir, filePatterns, compress, tarToDisk);
			
			// Streaming mode lists and tars the files directly into the response, so the read lock
			// stays held for the whole network transfer.
			if (!tarToDisk) {
				Lock lock = null;
				String lockPath = request.getParameter("lock");
				if (lockPath != null)
					lock = LockUtils.lockForRead(new File(lockPath));
				
				try {
					Collection<File> files = FileUtils.listFiles(new File(baseDir), filePatterns);

					// Re-reads the compress parameter, which gives the same value as the compress
					// variable.
					FileUtils.tar(new File(baseDir), files, "true".equals(request.getParameter("compress")), os);
					
					logger.debug("Finished serving files.");
				} finally {
					if (lock != null)
						lock.unlock();
					if (Bootstrap.isServer()) {
						MetricsManager.instance.downloadRequestProcessed(System.currentTimeMillis() - start);
					}
				}
			} else {
				// Disk mode builds the archive under the lock and releases the lock before
				// sending. The random UUID name keeps concurrent requests from sharing a temp
				// file.
				File tempFile = new File(Bootstrap.getTempDir(), "tar-" + UUID.randomUUID().toString());
				try {
					OutputStream fos = null;
					try {
						fos = new FileOutputStream(tempFile);

						Lock lock = null;
						String lockPath = request.getParameter("lock");
						if (lockPath != null)
							lock = LockUtils.lockForRead(new File(lockPath));
						try {
							FileUtils.tar(new File(baseDir), filePatterns, compress, fos);
							logger.debug("Finished archiving files.");
						} finally {
							if (lock != null)
								lock.unlock();
						}
					} catch (FileNotFoundException e) {
						throw new RuntimeException(e);
					} finally {
						// Closing here flushes the archive and frees the handle before the same
						// file is reopened for reading.
						IOUtils.closeQuietly(fos);
					}
					
					InputStream is = null;
					try {
						is = new FileInputStream(tempFile);
						// Copies in 64 KiB chunks. read returns -1 at end of stream and may fill
						// only part of the buffer, so only count bytes are written each time.
						byte[] data = new byte[65536];
						int count;
						
						while ((count = is.read(data)) != -1) {
							os.write(data, 0, count);
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					} finally {
						IOUtils.closeQuietly(is);
					}
		
					logger.debug("Finished sending files.");
				} finally {
					// Runs on success and failure alike; the exists check covers a failure before
					// the file was created.
					if (tempFile.exists())
						FileUtils.deleteFile(tempFile);
					if (Bootstrap.isServer()) {
						MetricsManager.instance.downloadRequestProcessed(System.currentTimeMillis() - start);
					}
				}
			}
		}
	}
}
