/*
 * Wraps a file that may be a placeholder holding a marker string followed by a decimal size, so
 * that length() reports that recorded size instead of the placeholder's own byte count. writeTo
 * creates such placeholders and the constructor reads them back.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ArtifactFile extends File {

	private static final long serialVersionUID = 1L;

	private static final String MARK = "<$QuickbuildArtifact$>";
	
	private Long artifactSize;
	
	public ArtifactFile(File file) {
		super(file.getAbsolutePath());
		if (file.isFile()) {
			InputStream is = null;
			try {
				// The buffer holds the marker plus up to as many bytes again for the size digits
				// that follow it.
				byte[] mark = new byte[MARK.length() * 2];
				is = new FileInputStream(file);
				
				int len = is.read(mark);
				
				// More bytes than the marker means at least one digit follows. For example, a file
				// holding the marker then "1024" gives artifactSize 1024. A non-numeric tail makes
				// parseLong throw, and the catch rethrows it unchecked.
				if (len > MARK.length() && new String(mark, 0, MARK.length(), "UTF-8").equals(MARK))
					this.artifactSize = Long.parseLong(new String(mark, MARK.length(), len-MARK.length(), "UTF-8"));
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
	}
	
	public static void writeTo(File file, long artifactSize) {
		FileUtils.writeFile(file, MARK + artifactSize, "UTF-8");
	}
	
	@Override
	public long length() {
		// A null size means a directory, a missing file or a file without the marker, so the real
		// length is reported.
		if (artifactSize != null)
			return artifactSize;
		else 
			return super.length();
	}

}
