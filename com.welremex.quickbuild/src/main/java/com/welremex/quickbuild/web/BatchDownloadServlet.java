/*
 * Answers GET requests by zipping a directory from a build's artifacts into the response, or by
 * redirecting elsewhere. In server mode it authenticates through SecurityHelper, keeps the user in
 * Context and clears it in finally. It also reports elapsed time to MetricsManager. Non-server
 * storage gets a redirect to the storage's own URL. Server storage and external artifacts go
 * through a BATCH_DOWNLOAD_ARTIFACTS permission check and then process. Otherwise it authorizes
 * either by a Basic Authorization header or by a "token" parameter, asking the server service for
 * the permission. process validates the path parameters, picks the directory and streams the zip.
 */
package com.welremex.quickbuild.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.MetricsManager;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.extensionpoint.ExternalArtifactResolver;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ServerArtifactStorage;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.Pair;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchDownloadServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	public static final String SERVLET_PATH = "/batch_download";
	
	/**
	 * Holds either a numeric build id or a build name containing a dot.
	 */
	public static final String BUILD_ID_PARAM = "build_id";
	
	public static final String SRC_PATH_PARAM = "src_path";
		
	public static final String FILE_PATTERNS_PARAM = "file_patterns";
	
	public static final String COMPRESS_PARAM = "compress";
	
	public static final String USE_EXTERNAL_ARTIFACTS = "use_external_artifacts";
	
	private static final Logger logger = LoggerFactory.getLogger(BatchDownloadServlet.class);
	
    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException {
    	if (Bootstrap.isServer()) {
	        // Captured before authentication, so the metric covers authentication, lookup and
	        // transfer.
	        long time = System.currentTimeMillis();
	        try {
	            // Every later permission check in this branch relies on the user set here.
	            Context.setUser(SecurityHelper.authenticate(request, response));
	            AccessLogger.log(request, Context.getUser());
	            
	        	Build build;
	        	String buildIdOrName = request.getParameter(BUILD_ID_PARAM);
	        	// No dot means the value must be a numeric id: "42" loads build 42, "abc" throws
	        	// NumberFormatException, and "1.0.3" is looked up by name. A missing parameter
	        	// throws NullPointerException here.
	        	if (buildIdOrName.indexOf(".") == -1) { 
		        	Long buildId = Long.valueOf(buildIdOrName);
					build = BuildManager.instance.load(buildId);
	        	} else {
	        		build = BuildManager.instance.get(buildIdOrName); 
	        		if (build == null)
	        			throw new QuickbuildException("Can not find build named '" + buildIdOrName + "'.");
	        	}
				// Boolean.valueOf is true only for "true" in any case; a missing parameter gives
				// false.
				boolean compress = Boolean.valueOf(request.getParameter(COMPRESS_PARAM));
	        	
    			String useExternalArtifactsParam = request.getParameter(USE_EXTERNAL_ARTIFACTS);
    			boolean useExternalArtifacts;
    			if (useExternalArtifactsParam != null)
    				useExternalArtifacts = Boolean.parseBoolean(useExternalArtifactsParam);
    			else
    				useExternalArtifacts = false;
				// External artifacts bypass the storage check below but still need
				// BATCH_DOWNLOAD_ARTIFACTS on the build's configuration.
				if (useExternalArtifacts) {
    				String permission = ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name();
    				if (!SecurityHelper.hasPermission(build.getConfiguration(), permission))
    					SecurityHelper.respondWithAccessDenied(response);
    				else
    					process(request, response, build, compress, true);
    			} else {
        	    	ArtifactStorage artifactStorage = build.getConfiguration().findArtifactStorage();
        	    	// Storage other than ServerArtifactStorage is not read here. The same src_path
        	    	// and file_patterns checks as process apply, then the client is redirected to
        	    	// the URL the storage builds.
        	    	if (!(artifactStorage instanceof ServerArtifactStorage)) {
                		String srcPath = request.getParameter(SRC_PATH_PARAM);
                		if (srcPath == null)
                			throw new QuickbuildException("The param '" + SRC_PATH_PARAM + "' should be specified."); 
                		else if (srcPath.contains(".."))
                			throw new QuickbuildException("Invalid source path specified.");
                    	
                		String filePatterns = request.getParameter(FILE_PATTERNS_PARAM);
                		// Missing patterns become the empty string rather than null before being
                		// handed on.
                		if (filePatterns == null)
                			filePatterns = "";
                		else if (filePatterns.contains(".."))
                			throw new QuickbuildException("Invalid file patterns specified.");
                		
        	    		try {
							response.sendRedirect(artifactStorage.getUrl(build, srcPath, filePatterns, compress));
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
        	    	} else {
        				String permission = ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name();
        				if (!SecurityHelper.hasPermission(build.getConfiguration(), permission))
        					SecurityHelper.respondWithAccessDenied(response);
        				else
        					process(request, response, build, compress, false);
        	    	}
    			}
	        } finally {
	        	// Runs on success and on exceptions alike, so the user is cleared and the metric
	        	// recorded for every request in this branch.
	        	Context.setUser(null);
	        	MetricsManager.instance.downloadRequestProcessed(System.currentTimeMillis()-time);
	        }
    	} else {
        	// Non-server mode: no Context user is set and no metric is recorded; build lookup
        	// follows the same dot rule as above.
        	Build build;
        	String buildIdOrName = request.getParameter(BUILD_ID_PARAM);
        	if (buildIdOrName.indexOf(".") == -1) { 
	        	Long buildId = Long.valueOf(buildIdOrName);
				build = BuildManager.instance.load(buildId);
        	} else {
        		build = BuildManager.instance.get(buildIdOrName); 
        		if (build == null)
        			throw new QuickbuildException("Can not find build named '" + buildIdOrName + "'.");
        	}
        	
			boolean compress = Boolean.valueOf(request.getParameter(COMPRESS_PARAM));
			String permission = ConfigurationPermission.BATCH_DOWNLOAD_ARTIFACTS.name();
			String accessToken = request.getParameter("token");			
			// An Authorization header takes precedence over a token. With neither, userName and
			// password stay null and are still passed to hasPermission.
			if (accessToken == null || request.getHeader("Authorization") != null) {
				String userName = null;
				String password = null;
				String authorizationHeader = request.getHeader("Authorization");
	    		if (authorizationHeader != null) {  
	    			
	        		/* 
	        		 * Parse user name and password from a basic authorization header 
	        		 * in the format: "Basic " + base64(username + ":" + password)
	        		 */
	    			
	    			String token = StringUtils.substringAfter(authorizationHeader, " ");
		        	// The text is split at its first colon, so "ci:pa:ss" yields user "ci" and
		        	// password "pa:ss"; new String uses the platform default charset.
		        	token = new String(Base64.decodeBase64(token.getBytes()));
		        	userName = StringUtils.substringBefore(token, ":");
		        	password = StringUtils.substringAfter(token, ":");
				}
	        	
	    		if (!Quickbuild.getServerService().hasPermission(userName, password, build.getConfiguration().getId(), permission)) { 			        	
		        	SecurityHelper.respondWithAccessDenied(response);
		        } else {
		        	process(request, response, build, compress, false);
		        }
			} else {
        		Pair<User, Date> userAndDate = SecurityHelper.parseAccessToken(accessToken);
        		// The token's date is treated as its expiry: a date before now gets access denied
        		// with a warning, without checking permission.
        		if (userAndDate.getSecond().before(new Date())) {
        			logger.warn("Access token is no longer valid, sending re-authentication request...");
        			SecurityHelper.respondWithAccessDenied(response);
        		} else {
    	        	Long userId = userAndDate.getFirst().getId();
    				if (!Quickbuild.getServerService().hasPermission(userId, build.getConfiguration().getId(), permission)) 			        	
    		        	SecurityHelper.respondWithAccessDenied(response);
		        	else
		        		process(request, response, build, compress, false);
        		}
			}
    	}
    }
    
    @SuppressWarnings("resource")
	private void process(
    		HttpServletRequest request,
    		HttpServletResponse response, 
    		Build build, 
    		boolean compress, 
    		boolean useExternalArtifacts) {
		// process repeats these checks because the external-artifacts path and the non-server
		// paths reach it without passing the redirect branch's validation.
		String srcPath = request.getParameter(SRC_PATH_PARAM);
		if (srcPath == null) {
			throw new QuickbuildException("The param '" + SRC_PATH_PARAM + "' should be specified."); 
		} else if (srcPath.contains("..")) {
			throw new QuickbuildException("Invalid source path specified.");
		}
    	
    	String filePatterns = request.getParameter(FILE_PATTERNS_PARAM);
		if (filePatterns == null) {
			filePatterns = "";
		} else if (filePatterns.contains("..")) {
			throw new QuickbuildException("Invalid file patterns specified.");
		}
		
		String publishDir = null;
		
		if (useExternalArtifacts) {
			// Resolvers are asked in the order the plugin manager returns them, and the first
			// non-null directory wins.
			for (ExternalArtifactResolver resolver: Quickbuild.getInstance(PluginManager.class).getExtensions(ExternalArtifactResolver.class)) {
				publishDir = resolver.getExternalArtifactDir(build);
				if (publishDir != null)
					break;
			}
			
			// No resolver returned a directory, so there is nothing to zip.
			if (publishDir == null) {
				throw new QuickbuildException("External artifact directory not found");
			}
		} else {
			publishDir = build.getPublishDir().getAbsolutePath();
		}
		
		try {
			// srcPath is resolved under publishDir: publishDir /p with srcPath reports gives
			// /p/reports and a download named reports.zip.
			File dir = new File(publishDir, srcPath);
			response.setContentType("application/zip");
			String encodedFileName;
			try {
				// URLEncoder turns spaces into '+', so "my dir" becomes "my+dir.zip" in the
				// header.
				encodedFileName = URLEncoder.encode(dir.getName()+".zip", "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				throw new RuntimeException(e1);
			}
			response.setHeader("Content-Disposition", "inline;filename*=UTF-8''" 
					+ encodedFileName);
			// Headers are set before this call because writing to the output stream can commit the
			// response.
			FileUtils.zip(dir, filePatterns, compress, response.getOutputStream());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
}
