/*
 * Copies files matching a pattern from a source directory on one grid node into a destination
 * directory on the node running the job. When the source node is the local node, files are copied
 * on disk under optional read and write locks. Otherwise they are fetched over HTTP from the
 * source node's file transfer URL as a tar stream, optionally compressed, and extracted into the
 * destination. The TAR_TO_DISK property picks between extracting the stream as it arrives or
 * saving it to a temp file first, so the write lock covers only extraction.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.util.ServletUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyFilesJob implements NodeJob {
	
	private static final Logger logger = LoggerFactory.getLogger(CopyFilesJob.class);

	@Override
	public Serializable execute(Serializable... params) {
		GridNode fromNode = (GridNode) params[0];
		String srcPath = (String) params[1];
		String filePatterns = (String) params[2];
		String destPath = (String) params[3];
		Boolean compress = (Boolean) params[4];
		Boolean failUponDuplication = (Boolean) params[5];
		String lockForReadPath = (String) params[6];
		String lockForWritePath = (String) params[7];
		// Only the exact string "true" enables disk buffering; an absent or other value streams
		// directly.
		boolean tarToDisk = "true".equals(System.getProperty("TAR_TO_DISK"));
		
		GridNode localNode = Grid.instance.getLocalNode();
		if (localNode.getId().equals(fromNode.getId())) {
			// If both paths normalize to the same directory on the same node, nothing is copied,
			// since source and destination are one directory.
			if (!FilenameUtils.equalsNormalizedOnSystem(srcPath, destPath)) {
				logger.debug("Copying files (from dir: {}, to dir: {}, files: {}).", srcPath, destPath, 
						filePatterns);
				Lock readLock = null;
				if (lockForReadPath != null)
					readLock = LockUtils.lockForRead(new File(lockForReadPath));
				try {
					Lock writeLock = null;
					if (lockForWritePath != null) 
						writeLock = LockUtils.lockForWrite(new File(lockForWritePath));
					// The write lock is taken after the read lock and released before it by the
					// nested finally blocks.
					try {
						File destDir = new File(destPath);
						FileUtils.createDir(destDir);
						// This check runs after the destination is created, so a missing source
						// still leaves an empty destination directory behind.
						if (!new File(srcPath).exists())
							throw new QuickbuildException("Can not find source directory: " + srcPath);
						FileUtils.copyFiles(new File(srcPath), filePatterns, destDir, failUponDuplication);
					} finally {
						if (writeLock != null)
							writeLock.unlock();
					}
				} finally {
					if (readLock != null)
						readLock.unlock();
				}
			} else {
				logger.debug("No need to copy files since nodes and directories are the same.");
			}
			return null;
		} else {
			long time = System.currentTimeMillis();
			logger.debug("Downloading files (from node: {}, from dir: {}, to dir: {}, files: {}, "
					+ "compress: {}, tar to disk: {})...", fromNode.getAddress(), srcPath, destPath, 
					filePatterns, compress, tarToDisk);
			// A null pattern becomes an empty string so encoding gives an empty parameter instead
			// of failing.
			if (filePatterns == null)
				filePatterns = "";
			
			String content;
			try {
				// Values are form-encoded; for example, a source path "/a b" is sent as "%2Fa+b".
				content = "baseDir=" + URLEncoder.encode(srcPath, "UTF-8") 
						+ "&filePatterns=" + URLEncoder.encode(filePatterns, "UTF-8");
				content += "&compress=" + compress;
				content += "&tarToDisk=" + tarToDisk;
			
				// The read-lock path is not locked here; it is passed to the source node as the
				// lock parameter.
				if (lockForReadPath != null)
					content += "&lock=" + URLEncoder.encode(lockForReadPath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			
			if (!tarToDisk) {
				Lock writeLock = null;
				// In streaming mode the write lock is held for the whole download and extraction.
				if (lockForWritePath != null)
					writeLock = LockUtils.lockForWrite(new File(lockForWritePath));
				try {
					File destDir = new File(destPath);
					HttpURLConnection urlConn = null;
					InputStream bis = null;
					InputStream is = null;
					
					try {
						FileUtils.createDir(destDir);
						urlConn = (HttpURLConnection) new URL(fromNode.getFileTransferUrl() + "?" + content).openConnection();
						urlConn.setConnectTimeout(120000);
						// The connect timeout is 120000 ms (two minutes); the read timeout is
						// 1*60*60*1000 = 3600000 ms (one hour).
						urlConn.setReadTimeout(1 * 60 * 60 * 1000);
						// The node token is sent as a Basic credential; getBytes uses the platform
						// default charset.
						byte[] encoded = Base64.encodeBase64(fromNode.getToken().getBytes());
						urlConn.setRequestProperty("Authorization", "Basic " + new String(encoded));
						
						is = urlConn.getInputStream();
						bis = new BufferedInputStream(is, 65536);
						FileUtils.untar(bis, compress, destDir, failUponDuplication);
						logger.debug("Finished downloading files.");
					} catch (MalformedURLException e) {
						throw new RuntimeException(e);
					} catch (IOException e) {
						throw ServletUtils.wrapException(urlConn, e);
					} finally {
						// closeQuietly ignores nulls and close errors, so this is harmless when
						// the connection never opened.
						IOUtils.closeQuietly(bis);
						IOUtils.closeQuietly(is);
					}
				} finally {
					if (writeLock != null)
						writeLock.unlock();
					// This runs in finally, so elapsed time is recorded for failed downloads as
					// well.
					if (Bootstrap.isServer())
						MetricsManager.instance.uploadRequestProcessed(System.currentTimeMillis() - time);
				}
			} else {
				// Receive the whole archive into a temp file first, then extract it under the write lock
				File tempFile = new File(Bootstrap.getTempDir(), "untar-" + UUID.randomUUID().toString());
				try {
					HttpURLConnection urlConn = null;
					InputStream is = null;
					InputStream bis = null;
					OutputStream bos = null;
					
					try {
						urlConn = (HttpURLConnection) new URL(fromNode.getFileTransferUrl() + "?" + content).openConnection();
						urlConn.setConnectTimeout(120000);
						urlConn.setReadTimeout(1 * 60 * 60 * 1000);
						byte[] encoded = Base64.encodeBase64(fromNode.getToken().getBytes());
						urlConn.setRequestProperty("Authorization", "Basic " + new String(encoded));
						
						is = urlConn.getInputStream();
						bis = new BufferedInputStream(is, 65536);
						byte[] data = new byte[65536];
						int count;
						// The temp file is opened only after the response stream is obtained, so a
						// failed connection creates no file.
						bos = new BufferedOutputStream(new FileOutputStream(tempFile), 65536);
						// Copies in chunks of up to 64 KB until read returns -1 at end of stream.
						while ((count = bis.read(data)) > -1) {
							bos.write(data, 0, count);
						}
						// An explicit close flushes the buffer, so write errors surface here as
						// IOException; the later closeQuietly is then a no-op.
						bos.close();
						 
					} catch (MalformedURLException e) {
						throw new RuntimeException(e);
					} catch (IOException e) {
						throw ServletUtils.wrapException(urlConn, e);
					} finally {
						IOUtils.closeQuietly(bis);
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(bos);
					}
					
					logger.debug("Finished receiving files.");

					// The write lock is taken only after the whole archive is on disk, keeping it
					// out of the network transfer.
					Lock writeLock = null;
					if (lockForWritePath != null)
						writeLock = LockUtils.lockForWrite(new File(lockForWritePath));
					try {
						File destDir = new File(destPath);

						InputStream fis = null;
						try {
							fis = new FileInputStream(tempFile);
							FileUtils.createDir(destDir);
							FileUtils.untar(fis, compress, destDir, failUponDuplication);
							logger.debug("Finished extracting files.");
						} catch (FileNotFoundException e) {
							throw new RuntimeException(e);
						} finally {
							IOUtils.closeQuietly(fis);
						}
					} finally {
						if (writeLock != null)
							writeLock.unlock();
					}
				} finally {
					// The temp file is removed on success and failure alike; the exists check
					// covers the case where it was never created.
					if (tempFile.exists())
						FileUtils.deleteFile(tempFile);
					if (Bootstrap.isServer())
						MetricsManager.instance.uploadRequestProcessed(System.currentTimeMillis() - time);
				}
			}
			return null;
		}
	}
}
