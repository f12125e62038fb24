/*
 * Exposes Ant's single-entry extraction so a caller holding an open stream can write one entry
 * beneath a directory.
 */
package com.welremex.quickbuild.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.tools.ant.util.IdentityMapper;

class Expand extends org.apache.tools.ant.taskdefs.Expand  {

    public void extract(File dir, InputStream compressedInputStream, String entryName, Date entryDate, boolean isDirectory) throws IOException {
        // The identity mapper keeps the entry name unchanged as its path beneath dir.
        extractFile(org.apache.tools.ant.util.FileUtils.getFileUtils(), null, dir, compressedInputStream, entryName, entryDate, isDirectory, new IdentityMapper());
    }
    
}
