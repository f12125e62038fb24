/*
 * Serves downloads from this node: agent packages (zip or tar.gz, built on request), build and
 * step log text, and files under a build's publish directory. On the server, it authenticates the
 * request, stores the user in Context for the permission checks, and then resets the user and
 * records the elapsed time in a finally block. On other nodes, it resolves the build the same way
 * but asks the server service for permissions. It gets the user from either a token query
 * parameter or an Authorization header. In both modes the first path segment selects the agent
 * package or the build, and the later segments form a path below the build's publish directory.
 */
package com.welremex.quickbuild.web;

import com.google.inject.Inject;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.log.BuildLog;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ServerArtifactStorage;
import com.welremex.quickbuild.stepsupport.StepPath;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.MiscUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.ServletUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Tar;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.apache.tools.ant.types.ZipFileSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadServlet extends HttpServlet {

	public static final String SERVLET_PATH = "/download";
	
	private static final Logger logger = LoggerFactory.getLogger(DownloadServlet.class);

	@Inject
	private BuildManager buildManager;
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// The server branch checks permissions locally through SecurityHelper, while the else
		// branch delegates every check to the server service and has no Context user or metrics.
		if (Bootstrap.isServer()) {
			long time = System.currentTimeMillis();
			try {
				// The user stored here is what Context.getUser() returns for the rest of this
				// request, and the finally block puts it back to null.
				Context.setUser(SecurityHelper.authenticate(request, response));
				AccessLogger.log(request, Context.getUser());

				String requestPath = request.getPathInfo() != null? request.getPathInfo():""; 
				
				String splits[] = StringUtils.splitAndTrim(requestPath, "/").toArray(new String[0]);
				// An empty path and any path containing ".." are rejected before the remaining
				// segments are joined onto the publish directory.
				if (splits.length < 1 || requestPath.contains(".."))
					throw new QuickbuildException("Invalid download url!");
				
				String mainPath = splits[0];
				
				// Build agent packages need a per-user right, while the user agent packages below
				// only need the global isAgentAllowed setting.
				if (mainPath.equals("buildagent.zip") || mainPath.equals("buildagent.tar.gz")) {
					if (!SecurityHelper.canDownloadBuildAgent(Context.getUser())) {
						SecurityHelper.respondWithAccessDenied(response);
					} else {
						// packageAgent stages and archives a fresh package for every request and
						// hands back the whole archive as a byte array.
						ServletUtils.serve(packageAgent(mainPath), "application/octet-stream", mainPath, response);
					}
				} else if (mainPath.equals("useragent.zip") || mainPath.equals("useragent.tar.gz")) {
					if (!SecurityHelper.isAgentAllowed()) {
						SecurityHelper.respondWithAccessDenied(response);
					} else {
						ServletUtils.serve(packageAgent(mainPath), "application/octet-stream", mainPath, response);
					}
				} else {
					// The segments after the first are joined back with leading slashes, so
					// segments 123, artifacts and a.txt give "/artifacts/a.txt", and a lone
					// segment leaves an empty path.
					String filePath = "";
					for (int i=1; i<splits.length; i++) 
						filePath += "/" + splits[i]; 
					
					Build build;
					// A first segment without a dot is parsed with Long.valueOf as a build id,
					// which throws NumberFormatException for non-digits. A segment with a dot is
					// looked up as a build name, and an unknown name raises QuickbuildException.
					if (mainPath.indexOf(".") == -1) {
						build = buildManager.load(Long.valueOf(mainPath));
					} else {
						build = buildManager.get(mainPath);
						if (build == null)
							throw new QuickbuildException("Can not find build named '" + mainPath + "'.");
					}
					
					// showStep stays false unless the parameter is present, and Boolean.valueOf
					// gives true only for "true" in any letter case.
					boolean showStep = false;
					String showStepParam = request.getParameter("showStep");
					if (showStepParam != null)
						showStep = Boolean.valueOf(showStepParam);
					
					String stepParam = request.getParameter("step");
					// The log only needs the plain configuration permission, while every other
					// path goes through the artifact checks further down.
					if (filePath.equals("/log")) {
						if (!SecurityHelper.hasPermission(build.getConfiguration())) {
							SecurityHelper.respondWithAccessDenied(response);
						} else {
							InputStream in = null;

							if (stepParam == null)
								response.setHeader("Content-Disposition",
										"attachment;filename=Build-Log.txt");
							else
								response.setHeader("Content-Disposition",
										"attachment;filename=Step-Log.txt");
							
							// The log text is converted to the line separator reported for the
							// client, and showStep is passed on to the log.
							String clientLineSeparator = ServletUtils.getLineSeparator(request);
							
							try {
								// Without a step parameter the whole build log is streamed; with
								// one, only the log of that parsed step path is streamed.
								Log log = new BuildLog(build.getId(), stepParam!=null?StepPath.fromString(stepParam):null);
								
								in = log.getTextInputStream(clientLineSeparator, showStep);
								
								// Copies in 64 KiB chunks until read returns -1, and closeQuietly
								// in finally releases the stream even when a write fails.
								byte[] data = new byte[65536];
								int bytesRead;
								while ((bytesRead = in.read(data)) != -1)
									response.getOutputStream().write(data, 0, bytesRead);
							} catch (IOException e) {
								// doGet only declares ServletException, so I/O failures are
								// rethrown unchecked.
								throw new RuntimeException(e);
							} finally {
								IOUtils.closeQuietly(in);
							}
						}
					} else {
						ArtifactStorage artifactStorage = build.getConfiguration().findArtifactStorage();
						
						// When artifacts live outside the server storage, requests under
						// /artifacts are answered with a redirect to the URL the storage builds
						// for this build and path.
						if (!(artifactStorage instanceof ServerArtifactStorage) && filePath.startsWith("/artifacts")) {
							try {
								response.sendRedirect(artifactStorage.getUrl(build, filePath));
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						} else if (!SecurityHelper.hasPermission(build.getConfiguration(), 
								ConfigurationPermission.ACCESS_ARTIFACTS.name()) 
								&& (!build.isRecommended() 
								|| !SecurityHelper.hasPermission(build.getConfiguration(), 
								ConfigurationPermission.ACCESS_RECOMMENDED_ARTIFACTS.name()))
								&& (!filePath.startsWith("/html") 
								|| !SecurityHelper.hasPermission(build.getConfiguration(), 
								"HTML REPORTS"))) {
							// Access is denied only when all three grants fail: ACCESS_ARTIFACTS;
							// a recommended build plus ACCESS_RECOMMENDED_ARTIFACTS; and a path
							// under /html plus "HTML REPORTS". For example, a user holding only
							// "HTML REPORTS" gets /html/index.html but not /artifacts/a.txt.
							SecurityHelper.respondWithAccessDenied(response);
						} else {
							File file = new File(build.getPublishDir(), filePath);
							// The MIME type comes from the servlet context, based on the file name
							// alone.
							ServletUtils.serve(file, getServletContext().getMimeType(file.getName()), response);
						}
					}
				}
			} finally {
				// This runs after failures too, so every server request resets the user and
				// reports its elapsed milliseconds.
				Context.setUser(null);
				MetricsManager.instance.downloadRequestProcessed(System.currentTimeMillis()-time);
			}
		} else {
			String requestPath = request.getPathInfo() != null? request.getPathInfo():""; 
			
			String splits[] = StringUtils.splitAndTrim(requestPath, "/").toArray(new String[0]);
			if (splits.length < 1 || requestPath.contains(".."))
				throw new QuickbuildException("Invalid download url!");
			String mainPath = splits[0];
			String filePath = "";
			for (int i=1; i<splits.length; i++) 
				filePath += "/" + splits[i]; 
			
			Build build;
			if (mainPath.indexOf(".") == -1) {
				build = buildManager.load(Long.valueOf(mainPath));
			} else {
				build = buildManager.get(mainPath);
				if (build == null)
					throw new QuickbuildException("Can not find build named '" + mainPath + "'.");
			}
			
			// The token parameter is used only when no Authorization header is sent; otherwise the
			// header path below is taken.
			String accessToken = request.getParameter("token");
			if (accessToken != null && request.getHeader("Authorization") == null) {
				Pair<User, Date> userAndDate = SecurityHelper.parseAccessToken(accessToken);
				// The second element of the parsed token is its expiry, so a date already past
				// gets an access-denied response.
				if (userAndDate .getSecond().before(new Date())) {
					logger.warn("Access token is no longer valid, sending re-authentication request...");
					SecurityHelper.respondWithAccessDenied(response);
				} else {
					Long userId = userAndDate.getFirst().getId();
					
					// Two checks must both pass: the basic configuration permission (null
					// permission name) and then ACCESS_ARTIFACTS. Unlike the server branch, there
					// is no recommended-build or HTML-report alternative here.
					if (!Quickbuild.getServerService().hasPermission(userId, build.getConfiguration().getId(), 
							null)) {
						SecurityHelper.respondWithAccessDenied(response);
					} else if (Quickbuild.getServerService().hasPermission(userId, build.getConfiguration().getId(), 
							ConfigurationPermission.ACCESS_ARTIFACTS.name())) {
						File file = new File(build.getPublishDir(), filePath);
						ServletUtils.serve(file, getServletContext().getMimeType(file.getName()), response);
					} else {
						SecurityHelper.respondWithAccessDenied(response);
					}
				}
			} else {
				// Without an Authorization header, the user name and password stay null and are
				// passed to the server service as they are.
				String userName = null;
				String password = null;
				String authorizationHeader = request.getHeader("Authorization");
				if (authorizationHeader != null) {
					// The text after the first space is Base64-decoded and split at its first
					// colon, so a password may itself contain colons.
					String token = StringUtils.substringAfter(authorizationHeader, " ");
					token = new String(Base64.decodeBase64(token.getBytes()));
					userName = StringUtils.substringBefore(token, ":");
					password = StringUtils.substringAfter(token, ":");
				}

				if (!Quickbuild.getServerService().hasPermission(userName, password, 
						build.getConfiguration().getId(), null)) {
					SecurityHelper.respondWithAccessDenied(response);
				} else if (Quickbuild.getServerService().hasPermission(userName, password, 
						build.getConfiguration().getId(), ConfigurationPermission.ACCESS_ARTIFACTS.name())) {
					File file = new File(build.getPublishDir(), filePath);
					ServletUtils.serve(file, getServletContext().getMimeType(file.getName()), response);
				} else {
					SecurityHelper.respondWithAccessDenied(response);
				}
			}
		}
	}
	
	/**
	 * Builds an agent archive named by fileName. For "buildagent.tar.gz", the folder is
	 * "buildagent" (the text before the first dot), and a name ending in "zip" selects zip while
	 * any other name gets gzip tar. Files are staged in a temp directory, archived into a temp
	 * file and read into memory, and both temp items are removed in finally.
	 */
	public static byte[] packageAgent(String fileName) {
		String agentDir = StringUtils.substringBefore(fileName, ".");
		// A random UUID in the name keeps concurrent packaging requests from writing to the same
		// archive file.
		File tempFile = new File(Bootstrap.getTempDir(), "packageagent_" + UUID.randomUUID().toString());
		File tempDir = FileUtils.createTempDir("packageagent");
		
		try {
			File packageDir = new File(tempDir, agentDir);
			
			FileUtils.copyFiles(Bootstrap.getBinDir(), "**/*wrapper*", 
					new File(packageDir, "bin"), false);
			
			FileUtils.copyFile(new File(Bootstrap.getAssetDir(), "release"), 
					new File(packageDir, "asset/release"));
			
			File bootstrapDir = new File(Bootstrap.installDir, "plugins/com.welremex.quickbuild.bootstrap");
			
			// Copies every entry of the bootstrap plugin directory except those whose name
			// contains "doc", copying files and directories separately.
			for (File file: bootstrapDir.listFiles()) {
				if (!file.getName().contains("doc")) {
					File newFile = new File(packageDir, "plugins/com.welremex.quickbuild.bootstrap/" + file.getName());
					if (file.isFile())
						FileUtils.copyFile(file, newFile);
					else
						FileUtils.copyDir(file, newFile);
				}
			}
			
			FileUtils.copyFile(new File(Bootstrap.installDir, "conf/log4j2.xml"), 
					new File(packageDir, "conf/log4j2.xml"));
			
			FileUtils.createFile(new File(packageDir, "conf/attributes.properties"));
			
			// node.properties points the agent at this server's URL. A build agent gets port 8811
			// and a new random token on each download, while a user agent gets port 8821 and no
			// token.
			Properties agentConfig = new Properties();
			agentConfig.setProperty("serverUrl", Quickbuild.getInstance().getUrl());
			if (agentDir.equals("buildagent")) {
				agentConfig.setProperty("port", "8811");
				agentConfig.setProperty("token", UUID.randomUUID().toString());
			} else {
				agentConfig.setProperty("port", "8821");
			}
			
			FileUtils.saveProps(new File(packageDir, "conf/node.properties"), agentConfig, Bootstrap.getNodeComment());
			
			FileUtils.copyFile(new File(Bootstrap.installDir, "agent/" + agentDir + "/wrapper.conf"), 
					new File(packageDir, "conf/wrapper.conf"));
			
			FileUtils.copyFile(new File(Bootstrap.getConfigDir(), "wrapper-license.conf"),
					new File(packageDir, "conf/wrapper-license.conf"));
			
			FileUtils.createDir(new File(packageDir, "logs"));
			FileUtils.createFile(new File(packageDir, "logs/console.log"));
			
			Project antProject = MiscUtils.createAntProject();

			// Shared scripts from the agent directory are copied into bin first, then the scripts
			// specific to this agent kind.
			FileUtils.copyFiles(new File(Bootstrap.installDir, "agent"), "*.bat", 
					new File(packageDir, "bin"), false);

			FileUtils.copyFiles(new File(Bootstrap.installDir, "agent"), "*.sh", 
					new File(packageDir, "bin"), false);

			FileUtils.copyFiles(new File(Bootstrap.installDir, "agent/" + agentDir), "*.bat", 
					new File(packageDir, "bin"), false);

			FileUtils.copyFiles(new File(Bootstrap.installDir, "agent/" + agentDir), "*.sh", 
					new File(packageDir, "bin"), false);
			
			if (fileName.endsWith("zip")) {
				Zip zip = new Zip();
				zip.setProject(antProject);
				zip.setDestFile(tempFile);
				zip.setCompress(true);
				
				ZipFileSet fileset = new ZipFileSet();
				fileset.setProject(antProject);
				fileset.setDir(tempDir);
				fileset.setIncludes("**");
				// The first file set takes everything except bin's shell scripts and wrapper-*
				// files, and the second adds exactly those with mode 755. This way each entry
				// appears once and the scripts stay executable after extraction. Rooting both sets
				// at tempDir puts everything under the agent folder inside the archive.
				fileset.setExcludes(agentDir + "/bin/*.sh, " + agentDir + "/bin/wrapper-*");
				zip.addZipfileset(fileset);

				fileset = new ZipFileSet();
				fileset.setProject(antProject);
				fileset.setDir(tempDir);
				fileset.setIncludes(agentDir + "/bin/*.sh, " + agentDir + "/bin/wrapper-*");
				fileset.setFileMode("755");
				zip.addZipfileset(fileset);
				
				zip.execute();
			} else {
				Tar tar = new Tar();
				tar.setProject(antProject);
				tar.setDestFile(tempFile);
				// Ant takes the compression as an enumerated attribute, so "gzip" is turned into a
				// TarCompressionMethod instance by name.
				tar.setCompression((Tar.TarCompressionMethod) EnumeratedAttribute.getInstance(Tar.TarCompressionMethod.class, "gzip"));
				
				Tar.TarFileSet fileset = new Tar.TarFileSet();
				fileset.setProject(antProject);
				fileset.setDir(tempDir);
				fileset.setIncludes("**");
				fileset.setExcludes(agentDir + "/bin/*.sh, " + agentDir + "/bin/wrapper-*");
				tar.add(fileset);

				fileset = new Tar.TarFileSet();
				fileset.setProject(antProject);
				fileset.setDir(tempDir);
				fileset.setIncludes(agentDir + "/bin/*.sh, " + agentDir + "/bin/wrapper-*");
				fileset.setFileMode("755");
				tar.add(fileset);
				
				tar.execute();
			}
			
			// The archive is read fully before the finally block deletes the temp file.
			return FileUtils.readFileAsBytes(tempFile);
		} finally {
			// The nested finally still tries to delete the archive file if removing the staging
			// directory throws.
			try {
				FileUtils.deleteDir(tempDir);
			} finally {
				if (tempFile.exists())
					FileUtils.deleteFile(tempFile);
			}
		}
	}
	
}
