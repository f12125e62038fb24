package com.welremex.quickbuild.util;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;
import com.welremex.quickbuild.entitymanager.IdManager;
import com.welremex.quickbuild.equinoxadapter.EquinoxAdapter;
import com.welremex.quickbuild.migration.VersionedDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.SelectorUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.io.XPP3Reader;
import org.hibernate.internal.util.SerializationHelper;

/**
 * Adds to the commons-io FileUtils. Most methods rethrow IOException unchecked.
 */
@SuppressWarnings({"serial", "deprecation"})
public class FileUtils extends org.apache.commons.io.FileUtils {
	
    /**
     * Deletes a file. Deletion is retried up to a maximum number of tries,
     * sleeping between the tries.
     * 
     * @param file
     * 			the file to delete
     */
    public static void deleteFile(File file) {
    	int maxTries = 10;
    	int numTries = 1;
    	
    	// Stops as soon as the file no longer exists, even if delete() itself failed. Gives up
    	// after 10 failed attempts, which is about 0.9 seconds of sleeping. An interrupt during
    	// the sleep is swallowed and does not stop the retries.
    	while (!file.delete() && file.exists()) {
            if (numTries == maxTries) {
                throw new QuickbuildException("Failed to delete file '"
                        + file.getAbsolutePath() + "'.");
            } else {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                numTries++;
            }
        }
    }
    
	public static File createTempFile(String prefix, String suffix) {
		return BootstrapUtils.createTempFile(prefix, suffix);
	}
	
	public static File createTempFile(String prefix) {
		return BootstrapUtils.createTempFile(prefix, ".tmp");
	}
	
    /**
	 * Create a directory with random name under the temp directory of the
	 * application. Throws exception if the directory can not be created.
	 * 
	 * @param prefix
	 *            Prefix of the temporary directory.
	 * @return
	 * 			Created directory
	 */
	public static File createTempDir(String prefix) {
		File tempDir = new File(Bootstrap.getTempDir(), prefix + UUID.randomUUID().toString());
		// mkdir, not mkdirs, so the application temp directory must already exist.
		if (!tempDir.mkdir())
			throw new QuickbuildException("Can not create temp directory.");
		return tempDir;
	}

    /**
     * Create a random directory under system temp directory.
     * 
     * @return
     *          newly created directory
     */
    public static File createTempDir() {
        // Unlike createTempDir(String), this uses the system temp directory, not the application
        // one.
        return Files.createTempDir();
    }

	public static void cleanDir(File dir) {
		// When the workspace of a request-triggered build is cleaned while a step is still
		// running, uploaded files listed as file input variables must survive the wipe. They are
		// copied to a temp dir first, because they may live inside the directory being deleted.
		if (Context.getBuild() != null
				&& Context.getBuild().getRequest() != null
				&& dir.equals(Context.getConfiguration().getWorkspaceDir())
				&& Context.getStep() != null && !Context.getStep().isFinished()) {
			// do special cleaning for user uploaded files under the base dir
			File tempDir = FileUtils.createTempDir();
			try {
				for (Map.Entry<String, String> entry: Context.getBuild().getRequest().getVariables().entrySet()) {
					if (Context.getBuild().getRequest().getFileInputVarNames().contains(entry.getKey())) {
						File uploadFile = new File(entry.getValue());
						if (uploadFile.exists())
							FileUtils.copyFile(uploadFile, new File(tempDir, uploadFile.getName()));
					}
				}
				
				// delete the whole base dir, re-create it, and copy uploaded files back
				if (dir.exists())
					FileUtils.deleteDir(dir);
				FileUtils.createDir(dir);
			} finally {
				// Runs in finally, so uploads are restored even if deleting or recreating dir
				// failed. Uploads are flattened by file name, so two uploads with the same name
				// overwrite each other.
				for (File file: tempDir.listFiles()) {
					File destFile = new File(dir, "qb_build_uploads/" + file.getName());
					FileUtils.createDir(destFile.getParentFile());
					FileUtils.copyFile(file, destFile);
				}
				FileUtils.deleteDir(tempDir);
			}
		} else {
			if (dir.exists())
				FileUtils.deleteDir(dir);
			FileUtils.createDir(dir);
		}
	}
	
	// Synchronized so that concurrent callers in this JVM do not race on the same path.
	public static synchronized void createDir(File dir) {
		if (dir.exists()) {
			if (dir.isFile()) {
				throw new QuickbuildException("Unable to create directory since the path is "
						+ "already used by a file: " + dir.getAbsolutePath());
			}
		} else if (!dir.mkdirs() && !dir.exists()) {
			throw new QuickbuildException("Unable to create directory: " + dir);
		}
	}
	
	/**
	 * Read the specific file as string.
	 * 
	 * @param file
	 * 			the file to read as string
	 * 
	 * @return
	 * 			file content as string. Default charset will be used 
	 * to parse the file content properly
	 */
	public static String readFileAsString(File file) {
		try {
			return org.apache.commons.io.FileUtils.readFileToString(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String readFileAsString(File file, String encoding) {
		try {
			return org.apache.commons.io.FileUtils.readFileToString(file, encoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String readFileAsString(File file, String pattern, int range) {
		return readFileAsString(file, getDefaultEncoding(), pattern, range);
	}
	
	/**
	 * Read the specified file as string.
	 *
	 * @param pattern
	 * 			Lines matching the pattern will be read with also extra
	 * 			<em>range</em> lines above and below those matching lines.
	 * @param range
	 * 			Extra range lines to read above and below the lines matching
	 * 			the pattern.
	 * @param file
	 * 			File to read as string.
	 * @return
	 * 			Part of the file with matching lines and their surroundings, or
	 * 			empty string if no line is read.
	 */
	public static String readFileAsString(File file, String encoding, String pattern, int range) {
		Pattern linePattern = Pattern.compile(pattern);
		Set<Integer> markedLines = new HashSet<Integer>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding)); 
			String line;
			int position = 0;
			while ((line = reader.readLine()) != null)  {
				// Lines of 1024 characters or more are never tested against the pattern.
				if (line.length()<1024 && linePattern.matcher(line).find()) {
					// Marks position-(range-1) through position+(range-1). A match on line 10 with
					// range 3 marks lines 8 to 12. Range 1 marks only the matching line, and range
					// 0 or less marks nothing. Negative positions are harmless because the second
					// pass starts at 0.
					for (int i=0; i<range; i++) {
						markedLines.add(position-i);
						markedLines.add(position+i);
					}
				}
				position++;
			}
			
			StringBuffer content = new StringBuffer();
			// Every separate block of marked lines is preceded by this marker, and one more marker
			// closes the output.
			String abbreviation = "...\n...\n...\n";
			boolean markingBlock = false;

			reader.close();
			reader = null;

            boolean lineAppended = false;
			// Second pass over the file. The marked set must be complete before the blocks can be
			// assembled.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
			position = 0;
			while ((line = reader.readLine()) != null)  {
				if (markedLines.contains(position)) {
					if (!markingBlock) 
						content.append(abbreviation);
					markingBlock = true;
					// Lines are HTML-escaped, so the result is meant for HTML display, not for the
					// raw file text.
					content .append(StringEscapeUtils.escapeHtml(line));
                    lineAppended = true;
					content.append("\n");
				} else
					markingBlock = false;
				position++;
			}
			content.append(abbreviation);
            // The closing marker is always appended, so this test, not content length, decides
            // whether anything was found.
            if (!lineAppended) {
                return "";
            } else {
                return content.toString();
            }
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public static void writeFile(File file, String content) {
		try {
			org.apache.commons.io.FileUtils.writeStringToFile(file, content);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void writeFile(File file, VersionedDocument dom) {
		writeFile(file, dom, false, true, true);
	}
	
	public static void writeFile(File file, VersionedDocument dom, boolean clearPasswords, boolean newlines, boolean indent) {
		if (clearPasswords) {
	    	// Masks the passed document in place. The caller's DOM keeps the masked values after
	    	// writing.
	    	for (Node node: dom.selectNodes("//*[@secret]")) {
	    		Element element = (Element)node;
	    		element.addAttribute("secret", "mask");
	    		element.setText("*****");
	    	}
		}
		
    	OutputStream os = null;
        try {
        	os = new FileOutputStream(file);
            OutputFormat format = new OutputFormat();
			
			format.setIndent(indent);
			format.setNewlines(newlines);
            format.setEncoding("UTF-8");
            XMLWriter writer = new XMLWriter(os, format);
            
            writer.write(dom);
        } catch (Exception e) {
            throw ExceptionUtils.wrapAsUnchecked(e);
        } finally {
        	IOUtils.closeQuietly(os);
		}
	}
	
	public static VersionedDocument readFileAsDom(File file) {
		try {
			// Read as UTF-8 to match the encoding that writeFile(File, VersionedDocument, ...)
			// always writes.
			return new VersionedDocument(new XPP3Reader().read(readFileAsString(file, "UTF-8").toCharArray()));
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}

	public static void writeFile(File file, String content, String encoding) {
		try {
			org.apache.commons.io.FileUtils.writeStringToFile(file, content, encoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void copyDir(File srcDir, File destDir) {
		try {
			org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copy files matching specified patterns under the base source directory
	 * to a destination directory. Conflicting files will be overwritten if 
	 * failUponDuplication is false.
	 * 
	 * @param srcDir
	 * 			the base source directory containing files to copy
	 * @param filePatterns
	 * 			the patterns the files to be copied matches, separated by new lines
	 * 			or commas. If a file matches a pattern starting with <tt>+</tt> and
	 * 			not matching any patterns starting with <tt>-</tt>, it will be 
	 * 			copied.
	 * @param destDir
	 * 			the destination directory to save copied files
	 * @param failUponDuplication
	 * 			whether or not to fail if a destination file already exists
	 */
	public static void copyFiles(File srcDir, String filePatterns, File destDir, boolean failUponDuplication) {
		for (File file: FileUtils.listFiles(srcDir, filePatterns)) {
			String relativePath = getRelativePath(file.getAbsolutePath(), srcDir.getAbsolutePath());
			File destFile = new File(destDir, relativePath);
			if (file.isFile()) {
				FileUtils.createDir(destFile.getParentFile());
				// Only regular files are checked for duplicates. Existing directories are reused
				// silently.
				if (destFile.exists() && failUponDuplication) {
					throw new QuickbuildException("File already exists: " + destFile.getAbsolutePath());
				}
				FileUtils.copyFile(file, destFile);
				// The executable flag is carried over because copyFile does not copy permissions.
				if (file.canExecute())
					destFile.setExecutable(true);
			} else {
				FileUtils.createDir(destFile);
			}
		}
	}
	
	public static void copyFile(File srcFile, File destFile) {
		try {
			org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void copyFile(File srcFile, File destFile, boolean preserveFileDate) {
		try {
			org.apache.commons.io.FileUtils.copyFile(srcFile, destFile, preserveFileDate);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void copyFile(File srcFile, File destFile, boolean preserveFileDate, boolean preserveReadOnly) {
		try {
			org.apache.commons.io.FileUtils.copyFile(srcFile, destFile, preserveFileDate);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Read-only is applied after copying, because a read-only destination could not have been
		// written.
		if (preserveReadOnly && !srcFile.canWrite())
			destFile.setReadOnly();
	}
	
    public static List<String> readFileAsLines(File file) {
    	try {
			return org.apache.commons.io.FileUtils.readLines(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    public static List<String> readFileAsLines(File file, String encoding) {
    	try {
			return org.apache.commons.io.FileUtils.readLines(file, encoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
	
    public static void writeFile(File file, Collection<String> lines) {
    	try {
			org.apache.commons.io.FileUtils.writeLines(file, lines);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    public static void writeFile(File file, Collection<String> lines, String encoding) {
    	try {
			org.apache.commons.io.FileUtils.writeLines(file, encoding, lines);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
    public static void writeFile(File file, byte[] bytes) {
    	try {
			org.apache.commons.io.FileUtils.writeByteArrayToFile(file, bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
    public static void writeFile(File file, Serializable serializable) {
    	// The Hibernate helper does the Java serialization. readFileAsObject is the matching
    	// reader.
    	writeFile(file, SerializationHelper.serialize(serializable));
    }
    
    // An existing file is deleted first, so the result is always an empty file.
    public static void createFile(File file) {
    	if (file.exists()) 
			deleteFile(file);
    	try {
			file.createNewFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
    public static byte[] readFileAsBytes(File file) {
    	InputStream is = null;
    	try {
    		is = new FileInputStream(file);
			return IOUtils.toByteArray(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
    }
    
    public static Object readFileAsObject(File file) {
    	return SerializationHelper.deserialize(readFileAsBytes(file));
    }
    
	/**
	 * Delete files matching specified include patterns from base directory.  
	 * 
	 * @param baseDir
	 * 			directory where including files locates
	 * @param filePatterns
	 * 			the patterns the files to be deleted matches, separated by new 
	 * 			lines or commas. If a file matches a pattern starting with 
	 * 			<tt>+</tt>	and not matching any patterns starting with <tt>-</tt>, 
	 * 			it will be deleted.
	 */
    public static void deleteFiles(File baseDir, String filePatterns) {
    	if (!baseDir.exists())
    		return;
    	
    	Delete deleteTask = new Delete();
    	deleteTask.setProject(MiscUtils.createAntProject(Context.getLogger()));

    	FileSet fileset = new FileSet();
    	fileset.setProject(deleteTask.getProject());
    	fileset.setDir(baseDir);
    	
		// matching is case insensitive on Windows systems by default
		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS)
			fileset.setCaseSensitive(false);

		Pair<String[], String[]> includesExcludes = getIncludesExcludes(filePatterns);
    	fileset.appendIncludes(includesExcludes.getFirst());
    	fileset.appendExcludes(includesExcludes.getSecond());
    	
		// Option tokens are detected as substrings anywhere in the pattern text.
		if (filePatterns.contains("defaultexcludes=no"))
			fileset.setDefaultexcludes(false);

        // Only "no" is honoured here. On Windows, matching therefore stays case insensitive.
        if (filePatterns.contains("casesensitive=no"))
            fileset.setCaseSensitive(false);
    	
    	deleteTask.addFileset(fileset);
    	// Also removes directories that match the patterns and are left empty.
    	deleteTask.setIncludeEmptyDirs(true);
    	deleteTask.execute();
    }

    /**
     * List all files matching specified patterns under base directory.
     * @param baseDir
     * 			base directory containing files matching specified patterns 
     * @param filePatterns
     * 			the patterns the files to be listed matches, separated by new lines
     * 			or commas. If a file matches a pattern starting with <tt>+</tt> and
     * 			not matching any patterns starting with <tt>-</tt>, it will be 
     * 			listed.
     * @return
     * 			list of files matching specified patterns
     */
	public static Collection<File> listFiles(File baseDir, String filePatterns) {
		FileSet fileset = new FileSet();
		fileset.setProject(MiscUtils.createAntProject());
		fileset.setDir(baseDir);
		
		// matching is case insensitive on Windows systems by default
		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS)
			fileset.setCaseSensitive(false);

		Pair<String[], String[]> includesExcludes = getIncludesExcludes(filePatterns);
		fileset.appendIncludes(includesExcludes.getFirst());
		fileset.appendExcludes(includesExcludes.getSecond());
		
		if (filePatterns.contains("defaultexcludes=no"))
			fileset.setDefaultexcludes(false);

        if (filePatterns.contains("casesensitive=no"))
            fileset.setCaseSensitive(false);
		else if (filePatterns.contains("casesensitive=yes"))
			fileset.setCaseSensitive(true);
		
		Collection<File> files = new ArrayList<File>();
		DirectoryScanner scanner = fileset.getDirectoryScanner(fileset.getProject());
		// Directories are listed before files. Callers such as tar and zip therefore emit
		// directory entries first.
		for (String path: scanner.getIncludedDirectories())
			files.add(new File(baseDir, path));
		for (String path: scanner.getIncludedFiles())
			files.add(new File(baseDir, path));
		
		return files;
	}
	
	public static List<Pair<String, Boolean>> parsePathPatterns(String pathPatterns) {
		// Both characters are delimiters, so patterns may be split by newlines, commas or both. A
		// leading "+" or "-" marks include or exclude, and an unprefixed pattern is an include.
		final String DELIMITOR = "\n,"; 
		String[] splits = StringUtils.split(pathPatterns, DELIMITOR);
		List<Pair<String, Boolean>> parsed = new ArrayList<Pair<String, Boolean>>();
		for (String split: splits) {
			split = split.trim();
			if (split.length() != 0) {
				if (split.startsWith("+"))
					parsed.add(new Pair<String, Boolean>(split.substring(1).trim(), true));
				else if (split.startsWith("-"))
					parsed.add(new Pair<String, Boolean>(split.substring(1).trim(), false));
				else
					parsed.add(new Pair<String, Boolean>(split, true));
			}
		}
		Collections.reverse(parsed);
		return parsed;
	}
	
	/**
	 * Get relative path of a longer path against a shorter path.
	 * 
	 * @param longer
	 * 			the longer path
	 * @param shorter
	 * 			the shorter path
	 * @return
	 * 			relative path if condition is met, null otherwise
	 */
	public static String getRelativePath(String longer, String shorter) {
		// Both paths are normalized to forward slashes with a single leading slash and no trailing
		// slash. The prefix must end on a segment boundary: "/a/b/c" against "/a/b" gives "/c",
		// the same path gives "", and "/a/bc" gives null.
		shorter = FilenameUtils.normalizeNoEndSeparator(shorter); 
		shorter = StringUtils.replace(shorter.trim(), "\\", "/");
		if (shorter.length() != 0 && shorter.charAt(0)!='/')
			shorter = "/" + shorter;
		if (shorter.endsWith("/")) 
			shorter = StringUtils.stripEnd(shorter, "/");
		
		longer = FilenameUtils.normalizeNoEndSeparator(longer);
		longer = StringUtils.replace(longer.trim(), "\\", "/");
		if (longer.length() != 0 && longer.charAt(0)!='/')
			longer = "/" + longer;
		if (longer.endsWith("/")) 
			longer = StringUtils.stripEnd(longer, "/");
		
		if (!longer.startsWith(shorter))
			return null;
		
		String relativePath = longer.substring(shorter.length());
		if (relativePath.length() == 0)
			return relativePath;
		else if (relativePath.charAt(0)!='/') 
			return null;
		else
			return relativePath;
	}
	
	public static void sortPaths(List<String> paths) {
		Collections.sort(paths, new Comparator<String>() {

			@Override
			public int compare(String path1, String path2) {
				return comparePath(path1, path2);
			}
			
		});
	}
	
	// A path sorts after any string it starts with, so a parent comes before its children.
	// Otherwise paths are compared segment by segment: "a/b" < "a/c" and "a/x" < "ab".
	public static int comparePath(String path1, String path2) {
		path1 = StringUtils.replace(StringUtils.stripEnd(path1, "/\\"), "\\", "/");
		path2 = StringUtils.replace(StringUtils.stripEnd(path2, "/\\"), "\\", "/");
		if (path1.equals(path2))
			return 0;
		else if (path1.startsWith(path2))
			return 1;
		else if (path2.startsWith(path1))
			return -1;
		else {
			String top1 = StringUtils.substringBefore(path1, "/");
			String top2 = StringUtils.substringBefore(path2, "/");
			int result = top1.compareTo(top2);
			if (result != 0) 
				return result;
			else
				return comparePath(StringUtils.substringAfter(path1, "/"), StringUtils.substringAfter(path2, "/"));
		}
	}
	
	public static Pair<String[], String[]> getIncludesExcludes(String pathPatterns) {
		if (StringUtils.isNotBlank(pathPatterns)) {
			List<String> includes = new ArrayList<String>();
			List<String> excludes = new ArrayList<String>();
			for (Pair<String, Boolean> each: parsePathPatterns(pathPatterns)) {
				if (each.getSecond())
					includes.add(each.getFirst());
				else
					excludes.add(each.getFirst());
			}
			return new Pair<String[], String[]>(includes.toArray(new String[includes.size()]), excludes.toArray(new String[excludes.size()]));
		} else {
			return new Pair<String[], String[]>(new String[0], new String[0]);
		}
	}

	public static boolean matches(String path, String pathPattern) {
        // Longer runs are listed first, so "//" or "\\\\" collapse into one platform separator
        // instead of two. SelectorUtils.matchPath with two arguments matches case sensitively.
        String[] separators = new String[] {File.separator, File.separator, File.separator, File.separator, File.separator, File.separator};
        
        String normalizedPathPattern = StringUtils.replaceEach(pathPattern, new String[]{"///", "//", "/", "\\\\\\", "\\\\", "\\"}, separators);
		String normalizedPath = StringUtils.replaceEach(path, new String[]{"///", "//", "/", "\\\\\\", "\\\\", "\\"}, separators);
		return SelectorUtils.matchPath(normalizedPathPattern, normalizedPath);
	}
	
	public static boolean matches(String path, List<Pair<String, Boolean>> parsedPathPatterns) {
		boolean hasIncludePatterns = false;
		for (Pair<String, Boolean> each: parsedPathPatterns) {
			boolean matched = matches(path, each.getFirst());
			if (matched) {
				return each.getSecond();
			} else if (each.getSecond()) {
				hasIncludePatterns = true;
			} 
		}
		// When no pattern matches, the path counts as included only if the list has no include
		// patterns. So an exclude-only list keeps everything else, and an empty list matches every
		// path.
		return !hasIncludePatterns;
	}
	
	public static File findChild(File dir, String name) {
		File file = new File(dir, name);
		if (file.exists())
			return file;
		
		// Checks the direct child before recursing, then searches depth-first in listFiles order.
		// The first existing hit wins.
		for (File child: dir.listFiles()) {
			if (child.isDirectory()) {
				file = findChild(child, name);
				if (file != null)
					return file;
			}
		}
		return null;
	}
	
	public static String getDefaultEncoding() {
		// A reader over an empty stream reports the historical name of the platform default
		// charset.
		return new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding();
	}

	public static void copyUrlToFile(URL url, File file) {
		try {
			org.apache.commons.io.FileUtils.copyURLToFile(url, file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	// Deletes dir once it holds nothing but entries named name, after pruning its subdirectories
	// first, so chains of emptied directories go too. Directories named name are not descended
	// into.
	public static void pruneDir(File dir, final String name) {
		for (File child: dir.listFiles()) {
			if (!child.getName().equals(name) && child.isDirectory())
				pruneDir(child, name);
		}
		if (dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				return !file.getName().equals(name);
			}
			
		}).length == 0)
			deleteDir(dir);
	}
	
	public static void sortFiles(List<File> files) {
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File file1, File file2) {
				// Directories come before files, and each group is ordered by case-sensitive name.
				if (file1.isDirectory()) {
					if (file2.isDirectory())
						return file1.getName().compareTo(file2.getName());
					else
						return -1;
				} else {
					if (file2.isDirectory())
						return 1;
					else
						return file1.getName().compareTo(file2.getName());
				}
			}
		});
	}
	
	public static void zip(File dir, File file) {
		BootstrapUtils.zip(dir, file);
	}
	
	public static void unzip(File file, File dir) {
		BootstrapUtils.unzip(file, dir);
	}
	
	public static Properties loadProps(File file) {
		return BootstrapUtils.loadProps(file);
	}
	
	public static void saveProps(File file, Properties props) {
		BootstrapUtils.saveProps(file, props);
	}
	
	public static void saveProps(File file, Properties props, String comment) {
		BootstrapUtils.saveProps(file, props, comment);
	}
	
	public static File resolvePath(File baseDir, String path) {
		if (path != null) {
			File file = new File(path);
			if (file.isAbsolute()) {
				return file;
			} else {
				return new File(baseDir, path);
			}
		} else {
			// A null path resolves to baseDir itself.
			return baseDir;
		}
	}
	
	public static File normalize(File file) {
		return new File(FilenameUtils.normalizeNoEndSeparator(file.getAbsolutePath()));
	}
	
	/**
	 * Normalize the path.
	 */
	public static String normalize(String path) {
		return FilenameUtils.normalizeNoEndSeparator(path);
	}
	
	public static void deleteDir(File dir) {
		if (!dir.exists())
			return;
		File[] children = dir.listFiles();
		// listFiles() returns null when the directory cannot be listed, so removal of the entry
		// itself is attempted instead.
		if (children == null) {
			Context.getLogger().warn("Can not list directory: " + dir.getAbsolutePath());
			deleteFile(dir);
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				// A direct delete succeeds for an empty directory or a symbolic link, so a link's
				// target is never descended into. Recursion happens only when that fails.
				if (!child.delete() && child.exists())
					deleteDir(child);
			} else {
				deleteFile(child);
			}
		}
		deleteFile(dir);
	}

	/**
	 * Check if specified path is a file pattern like *.jar and ?.txt. 
	 * 
	 * @param path
	 * 			path to be checked.
	 * @return
	 * 			true if specified path is a file pattern, false otherwise.
	 */
	public static boolean isFilePattern(String path) {
		// Only '*' and '?' count as wildcards.
		return path.indexOf('*') != -1 || path.indexOf('?') != -1;
	}
	
	/**
	 * Pack files matching specified patterns under base directory into tar stream. 
	 * The output stream passed in is closed when done.
	 * 
	 * @param baseDir
	 * 			base directory containing files to archive.
	 * @param filePatterns
	 * 			the patterns the files to be included matches, separated by new lines
	 * 			or commas. If a file matches a pattern starting with <tt>+</tt> and
	 * 			not matching any patterns starting with <tt>-</tt>, it will be 
	 * 			included.
	 * @param compress
	 * 			whether or not to compress the tar stream with gzip
	 * @param os
	 * 			output stream to save the tar stream to.
	 */
	public static void tar(File baseDir, String filePatterns, boolean compress, OutputStream os) {
		Collection<File> files = FileUtils.listFiles(baseDir, filePatterns);
		tar(baseDir, files, compress, os);
	}
	
	/**
	 * Pack specified files which should be located under specified base directory into
	 * tar stream. The output stream passed in is closed when done.
	 * 
	 * @param baseDir
	 * 			base directory containing files to archive.
	 * @param files
	 * 			files to be included in the tar stream
	 * @param compress
	 * 			whether or not to compress the tar stream with gzip
	 * @param os
	 * 			output stream to save the tar stream
	 */
	public static void tar(File baseDir, Collection<File> files, boolean compress, OutputStream os) {
		TarArchiveOutputStream tos = null;
		try {
			byte data[] = new byte[65536];
			if (compress) {
				// 64 KB buffers are used on every layer. Closing tos also closes os and finishes
				// the gzip trailer.
				tos = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(os, 65536), 65536));
			} else {
				tos = new TarArchiveOutputStream(new BufferedOutputStream(os, 65536));
			}
			
			// GNU long names allow paths over 100 characters, and star big numbers allow entries
			// over 8 GiB.
			tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
			tos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
			
			for (File file: files) {
				String basePath = FileUtils.getRelativePath(file.getAbsolutePath(), baseDir.getAbsolutePath());
				// Every file must lie under baseDir. Otherwise this throws NullPointerException.
				Preconditions.checkNotNull(basePath);
				// baseDir itself gets no entry.
				if (basePath.length() == 0)
					continue;
				basePath = basePath.substring(1);
				
				// A trailing slash marks directory entries, and untar relies on it.
				if (!file.isFile() && !basePath.endsWith("/"))
					basePath += "/";
				
				InputStream is = null;
	        	try {
					TarArchiveEntry entry = new TarArchiveEntry(basePath);
					if (file.isFile()) {
						// Size must be set before putArchiveEntry, because the header is written
						// there.
						entry.setSize(file.length());
						if (file.canExecute())
							entry.setMode(entry.getMode() | 00100);
						entry.setModTime(file.lastModified());
					}
					tos.putArchiveEntry(entry);
					
					if (file.isFile()) {
						is = new FileInputStream(file);
						int count;
						while ((count = is.read(data)) != -1)  
							tos.write(data, 0, count);
					}
					tos.closeArchiveEntry();
	        	} finally {
	        		IOUtils.closeQuietly(is);
	        	}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(tos);
		}
	}
	
    public static void untar(InputStream is, boolean compressed, File destDir, boolean failUponDuplication) {
    	TarArchiveInputStream tis = null;
    	try {
    		byte data[] = new byte[65536];
    		if (compressed)
				tis = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(is, 65536), 65536));
    		else
        		tis = new TarArchiveInputStream(new BufferedInputStream(is, 65536));
			TarArchiveEntry entry;
			while ((entry = tis.getNextTarEntry()) != null) {
				// Names ending in "/" are directory entries.
				if (!entry.getName().endsWith("/")) {
					File destFile = getEntryFile(destDir, entry.getName());
					File parentFile = destFile.getParentFile();
					createDir(parentFile);
					if (destFile.exists()) {
						if (failUponDuplication)
							throw new QuickbuildException("File already exists: " + destFile.getAbsolutePath());
						else
							deleteFile(destFile);
					}
					
					OutputStream bos = null;
	        		try {
	        			bos = new BufferedOutputStream(new FileOutputStream(destFile), 65536);
						int count;
						// read() returns -1 at the end of the current entry, not at the end of the
						// archive.
						while ((count = tis.read(data)) != -1)  
				            bos.write(data, 0, count);
						// Only the owner execute bit is restored.
						if ((entry.getMode() & 00100) != 0)
							destFile.setExecutable(true);
	        		} finally {
	        			IOUtils.closeQuietly(bos);
	        			// In finally, so the modification time is set even when copying the entry
	        			// failed.
	        			destFile.setLastModified(entry.getModTime().getTime());
	        		}
				} else {
					createDir(getEntryFile(destDir, entry.getName()));
				}
			}
    	} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(tis);
		}
    }
    
	/**
	 * Pack files matching specified patterns under base directory into zip stream. 
	 * The output stream passed in is closed when done.
	 * 
	 * @param baseDir
	 * 			base directory containing files to archive.
	 * @param filePatterns
	 * 			the patterns the files to be included in the archive, separated by new lines
	 * 			or commas. If a file matches a pattern starting with <tt>+</tt> and
	 * 			not matching any patterns starting with <tt>-</tt>, it will be 
	 * 			included.
	 * @param compress
	 * 			whether or not to compress the zip entries
	 * @param os
	 * 			output stream to save the zip stream to.
	 */
	public static void zip(File baseDir, String filePatterns, boolean compress, OutputStream os) {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(os, 65536));
			if (compress)
				zos.setLevel(Deflater.DEFAULT_COMPRESSION);
			else
				zos.setLevel(Deflater.NO_COMPRESSION);
			
			byte[] buffer = new byte[65536];
			for (File file: FileUtils.listFiles(baseDir, filePatterns)) {
				if (file.isFile()) {
					String basePath = FileUtils.getRelativePath(file.getAbsolutePath(), baseDir.getAbsolutePath());
					Preconditions.checkNotNull(basePath);
					// Files always have a non-empty relative path here, because baseDir itself is
					// a directory.
					basePath = basePath.substring(1);
					InputStream is = null;
		        	try {
						ZipEntry entry = new ZipEntry(basePath);
						is = new FileInputStream(file);
						// Size is set before putNextEntry. The previous entry is closed implicitly
						// by the next putNextEntry.
						entry.setSize(file.length());
						zos.putNextEntry(entry);
						int len;
				        while ((len = is.read(buffer)) > 0) {
				        	zos.write(buffer, 0, len);
				        }
		        	} finally {
		        		IOUtils.closeQuietly(is);
		        	}
				} else {
					String basePath = FileUtils.getRelativePath(file.getAbsolutePath(), baseDir.getAbsolutePath());
					Preconditions.checkNotNull(basePath);
					if (basePath.length() == 0)
						continue;
					basePath = basePath.substring(1);
					ZipEntry entry = new ZipEntry(basePath + "/");
					zos.putNextEntry(entry);
				}
			}
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(zos);
		}
	}
	
    public static void unzip(InputStream is, File destDir) {
		ZipInputStream zis = null;
		byte[] buffer = new byte[65536];
		try {
			zis = new ZipInputStream(new BufferedInputStream(is, 65536));
	    	ZipEntry entry;
	    	while((entry = zis.getNextEntry())!= null) {
	    		if (!entry.getName().endsWith("/")) {
					File destFile = getEntryFile(destDir, entry.getName());
					File parentFile = destFile.getParentFile();
		    		createDir(parentFile);
		    		// Existing files are always replaced. Unlike untar, there is no duplicate
		    		// check, and execute bits and times are not restored.
		    		if (destFile.exists())
		    			deleteFile(destFile);
					OutputStream bos = null;
	        		try {
	        			bos = new BufferedOutputStream(new FileOutputStream(destFile), 65536);
						int count;
						while ((count = zis.read(buffer)) != -1)  
				            bos.write(buffer, 0, count);
	        		} finally {
	        			IOUtils.closeQuietly(bos);
	        		}
	    		} else {
	    			// Trailing slashes are stripped before the path check.
	    			File dirToCreate = getEntryFile(destDir, StringUtils.stripEnd(entry.getName(), "/"));
	    			createDir(dirToCreate);
	    		}
	    	}
		} catch (Exception e) {
			throw BootstrapUtils.wrapAsUnchecked(e);
		} finally {
			IOUtils.closeQuietly(zis);
		}
    }
    
    // Resolves an archive entry name against destDir and rejects any entry whose canonical path
    // lands outside it, such as "../x" or an absolute name. The prefix ends in a separator, so
    // "/dest2/a" is not accepted for "/dest". An entry that resolves to destDir itself is allowed.
    private static File getEntryFile(File destDir, String entryName) throws IOException {
    	File destFile = new File(destDir, entryName);
    	String destPath = destDir.getCanonicalPath();
    	String filePath = destFile.getCanonicalPath();
    	String prefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
    	if (!filePath.equals(destPath) && !filePath.startsWith(prefix))
    		throw new QuickbuildException("Archive entry is outside of target directory: " + entryName);
    	return destFile;
    }
    
    public static void touchFile(File file) {
		try {
			touch(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
	public static boolean containsFileWithSuffix(File dir, String suffix) {
    	File[] children = dir.listFiles();
    	List<File> dirs = new ArrayList<File>();
    	// Files in the current directory are checked before any subdirectory. The suffix
    	// comparison ignores case.
    	for (File each: children) {
    		if (each.isFile()) {
        		if (each.getName().toLowerCase().endsWith(suffix.toLowerCase()))
        			return true;
    		} else {
    			dirs.add(each);
    		}
    	}
    	for (File each: dirs) {
    		if (containsFileWithSuffix(each, suffix))
    			return true;
    	}
    	return false;
    }
	
	/**
	 * Assign a unique id for specified file.
	 */
	public static Long assignIdFor(File file) {
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		String installPath = Bootstrap.installDir.getAbsolutePath();
		// Files under the install directory are keyed by port plus relative path. For example,
		// port 8810 and file <install>/logs/a.log give "8810:/logs/a.log". Other files are keyed
		// by canonical path.
		String relativePath = FileUtils.getRelativePath(canonicalPath, installPath);
		
		IdManager idManager = Quickbuild.getInstance(IdManager.class);
		if (relativePath != null)
			return idManager.getId(Bootstrap.getPort() + ":" + relativePath);
		else
			return idManager.getId(canonicalPath);
	}

	public static String byteCountToDisplaySize(long size) {
        final long gig = 1024 * 1024 * 1024;
        final long mb = 1024 * 1024;
        final long kb = 1024;
        
        String displaySize;
        // For example, 1536 gives "1.50 KB" and 1023 gives "1023 bytes". Negative sizes fall
        // through to bytes. String.format uses the default locale, so the decimal mark may be a
        // comma.
        if (size / gig > 0) 
        	displaySize = String.format("%.2f", size*1.0/gig) + " GB";
        else if (size / mb > 0) 
        	displaySize = String.format("%.2f", size*1.0/mb) + " MB";
        else if (size / kb > 0)
        	displaySize = String.format("%.2f", size*1.0/kb) + " KB";
        else
        	displaySize = String.valueOf(size) + " bytes";
        return displaySize;
	}
	
	/**
	 * Locate library required by specified class.
	 * @param locator
	 * 			locator class for locating the library.
	 * @param libName
	 * 			name of the library to locate.
	 * @return
	 * 			file of the library if it can be located
	 */
	public static File locateLib(Class<?> locator, String libName) {
		File loadedFrom = ClassUtils.getClassFile(locator);
		File baseDir;
		// A class loaded from a directory finds the library beside its package there. Otherwise
		// the library is looked up in the lib cache. For example, package a.b and "x.so" give
		// baseDir/a/b/x.so.
		if (loadedFrom.isDirectory()) {
			baseDir = loadedFrom;
		} else {
			baseDir = EquinoxAdapter.getLibCacheDir();
		}
		return new File(new File(baseDir, locator.getPackage().getName().replace(".", "/")), libName);
	}	
}
