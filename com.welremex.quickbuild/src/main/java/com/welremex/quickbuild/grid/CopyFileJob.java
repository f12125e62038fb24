/*
 * Copies one file to a destination path on the node running this job. The five parameters are the
 * source node, source path, destination path and optional paths to lock for reading and for
 * writing. When the source node is this node, the file is copied locally, and the copy is skipped
 * if both paths normalize to the same file. Otherwise the file is downloaded from the source
 * node's file transfer URL, with the read-lock path passed as a lock parameter.
 */
package com.welremex.quickbuild.grid;

import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.util.ServletUtils;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.FilenameUtils;

public class CopyFileJob implements NodeJob {

	@Override
	public Serializable execute(Serializable... params) {
		GridNode fromNode = (GridNode) params[0];
		String srcPath = (String) params[1];
		String destPath = (String) params[2];
		String lockForReadPath = (String) params[3];
		String lockForWritePath = (String) params[4];
		
		if (Grid.instance.getLocalNode().getId().equals(fromNode.getId())) {
			// do local copy only when the path is not itself
			if (!FilenameUtils.equalsNormalizedOnSystem(srcPath, destPath)) {
				// The read lock is taken before the write lock and released after it, because of
				// how the try blocks nest.
				Lock readLock = null;
				if (lockForReadPath != null)
					readLock = LockUtils.lockForRead(new File(lockForReadPath));
				try {
					Lock writeLock = null;
					if (lockForWritePath != null)
						writeLock = LockUtils.lockForWrite(new File(lockForWritePath));
					try {
						File destFile = new File(destPath);
						// Parent directories of the destination are created before copying.
						FileUtils.createDir(destFile.getParentFile());
						FileUtils.copyFile(new File(srcPath), destFile);
					} finally {
						if (writeLock != null)
							writeLock.unlock();
					}
				} finally {
					if (readLock != null)
						readLock.unlock();
				}
			}
		} else {
			long time = System.currentTimeMillis();

			try {
				// Paths are URL-encoded as query values, so a space in a path is sent as '+'.
				String content = "file=" + URLEncoder.encode(srcPath, "UTF-8");
				if (lockForReadPath != null)
					content += "&lock=" + URLEncoder.encode(lockForReadPath, "UTF-8");
				Lock writeLock = null;
				if (lockForWritePath != null)
					writeLock = LockUtils.lockForWrite(new File(lockForWritePath));
				try {
					File destFile = new File(destPath);
					FileUtils.createDir(destFile.getParentFile());
					ServletUtils.download(fromNode.getFileTransferUrl() + "?" + content, 
							fromNode.getToken(), new File(destPath));
				} finally {
					if (writeLock != null)
						writeLock.unlock();
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} finally {
				// Upload time is recorded only when this process is the server.
				if (Bootstrap.isServer())
					MetricsManager.instance.uploadRequestProcessed(System.currentTimeMillis()-time);
			}
		}
		
		return null;
	}

}
