/*
 * Answers log requests under two sub-paths inside a persistence session, with the user and time
 * zone set up at the start and cleared in finally. "/live" reads a JSON body and collects new live
 * entries from the local node and from every node that ran a step. It shifts their timestamps onto
 * the server clock, sorts them, keeps the newest 5000, and renders them to HTML. The JSON reply
 * carries the content, a finished flag and the updated per-node fromIndexes for the client to send
 * on its next poll. "/render" streams the HTML form of a log named by a request parameter.
 */
package com.welremex.quickbuild.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.log.BuildLogEntry;
import com.welremex.quickbuild.log.BuildLogEntryEx;
import com.welremex.quickbuild.log.LiveLog;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.persistence.SessionManager;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRequestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(LogRequestServlet.class);
	
	public static final String SERVLET_PATH = "/log_request";
	
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
	@SuppressWarnings("unchecked")
	@Override
    protected void service(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException {
    	// The session stays open for the whole request, so builds can be loaded, and is closed
    	// last in finally.
    	SessionManager.openSession();
        try {
        	Context.detectUserTimeZone(request);
            Context.setUser(SecurityHelper.authenticate(request, response));
            AccessLogger.log(request, Context.getUser());

            response.setContentType("text/plain");
    		// The output stream is taken before branching because both sub-paths write their body
    		// to it.
    		ServletOutputStream servletOut = response.getOutputStream();

    		String requestPath = request.getPathInfo() != null? request.getPathInfo():"";
    		
    		if (requestPath.equals("/live")) {
    			// Jackson maps JSON numbers to Integer or Long depending on size, so buildId is
    			// read through Number.
    			Map<String, Object> map = objectMapper.readValue(request.getInputStream(), Map.class);

			    Long buildId = ((Number)map.get("buildId")).longValue();
			    Boolean showStep = (Boolean) map.get("showStep");
			    // fromIndexes maps a node address to the index to read from, defaults to 0 for a
			    // node with no entry, and is updated and sent back in the reply.
			    Map<String, Integer> fromIndexes = (Map<String, Integer>) map.get("fromIndexes");
			    String stepPathStr = (String) map.get("stepPath");
			    
			    StepPath stepPath;
			    if (StringUtils.isNotBlank(stepPathStr))
			    	stepPath = StepPath.fromString(stepPathStr);
			    else
			    	stepPath = null;
				logger.trace("Requesting live log of build id: " + buildId);
				// A build still known to the engine is used first, and otherwise the stored build
				// is loaded.
				Build build = BuildEngine.instance.getBuild(buildId);
				if (build == null)
					build = BuildManager.instance.load(buildId);
				if (!SecurityHelper.hasPermission(build.getConfiguration(), 
						ConfigurationPermission.ACCESS_BUILD_LOG.name())) {
					throw new AccessDeniedException("Access denied when requesting live log.");
				}
				
				// The set queries each node once even when many steps ran on it, and the local
				// node is always included.
				Set<String> nodeAddresses = new HashSet<>();
				nodeAddresses.add(Grid.instance.getLocalNode().getAddress());
				// The build's monitor is held while its step list is read.
				synchronized (build) {
					for (Step step: build.getSteps()) 
						nodeAddresses.add(step.getNodeAddress());
				}
				
				List<BuildLogEntryEx> entries = new ArrayList<>();
				for (String nodeAddress: nodeAddresses) {
					logger.trace("Requesting live log from node: " + nodeAddress);
					GridNode node = Grid.instance.getNode(nodeAddress);
					// A node that is not currently in the grid is skipped, and its index is sent
					// back unchanged.
					if (node != null) {
						Integer fromIndex = fromIndexes.get(nodeAddress);
						if (fromIndex == null)
							fromIndex = 0;
						
						// Estimate how far the server clock is ahead of the node clock, to order entries across nodes
						long serverNanosBeforeCalling = System.nanoTime();
						long nodeNanos = node.getNodeService().getNodeNanos();
						long serverNanosAfterCalling = System.nanoTime();
						// The offset uses the midpoint of the call. For example, a server reading
						// of 1000 before and 1200 after with a node reading of 400 gives 700, so a
						// node entry at 450 becomes 1150 on the server clock.
						long nanoAhead = (serverNanosBeforeCalling + serverNanosAfterCalling) / 2 - nodeNanos;
						
						LiveLog liveLog = node.getNodeService().getLiveLog(buildId, stepPath, fromIndex);

						// The next poll for this node starts from the start index reported by the
						// node.
						fromIndexes.put(nodeAddress, liveLog.getStartIndex());
						for (BuildLogEntryEx entry: liveLog.getEntries()) {
							// Entries from the server node are copied before their nanos are
							// shifted, leaving the returned objects unchanged; entries from other
							// nodes are shifted in place.
							if (node.isServer()) {
								BuildLogEntryEx copy = new BuildLogEntryEx(entry);
								copy.setNanos(copy.getNanos() + nanoAhead);
								entries.add(copy);
							} else {
								entry.setNanos(entry.getNanos() + nanoAhead);
								entries.add(entry);
							}
						}
					}
				}
				logger.trace("Requested live log entries: " + entries.size());
				
				// Sorts ascending by shifted nanos, comparing instead of subtracting so large
				// values cannot overflow. Collections.sort is stable, so ties keep their
				// collection order.
				Collections.sort(entries, new Comparator<BuildLogEntryEx>() {

					@Override
					public int compare(BuildLogEntryEx entry1, BuildLogEntryEx entry2) {
						if (entry1.getNanos() < entry2.getNanos())
							return -1;
						else if (entry1.getNanos() > entry2.getNanos())
							return 1;
						else
							return 0;
					}
					
				});
				
				map = new HashMap<>();
				// Only the last 5000 entries (the latest after sorting) are kept, and the reply is
				// marked truncated.
				if (entries.size() > 5000) {
					map.put("truncated", "true");
					entries = entries.subList(entries.size()-5000, entries.size());
				}
				StringBuilder logContent = new StringBuilder();
				for (BuildLogEntry entry: entries) {
					// An entry is rendered by its step when the build still has that step, and by
					// the entry itself otherwise.
					if (entry.getStepPath() != null) {
						Step step = build.getStep(entry.getStepPath());
						if (step != null)
							logContent.append(step.renderLogAsHtml(entry, showStep));
						else 
							logContent.append(entry.renderAsHtml(showStep, false));
					} else {
						logContent.append(entry.renderAsHtml(showStep, false));
					}
						
				}
				
				map.put("fromIndexes", fromIndexes);
				map.put("logContent", logContent);
				// Finished means the build is finished when no step path was given, or else that
				// the requested step exists and is finished.
				if ((stepPath == null && build.isFinished())
						|| (stepPath != null && build.getStep(stepPath) != null && build.getStep(stepPath).isFinished())) {
					map.put("finished", "true");
				}
				
    			String json = objectMapper.writeValueAsString(map);
    			response.setContentType("application/json");
    			// The content length is the UTF-8 byte count of the JSON, not its character count.
    			byte[] jsonBytes = json.getBytes("UTF-8");
    			response.setContentLength(jsonBytes.length);
    			servletOut.write(jsonBytes);
    		} else if (requestPath.equals("/render")) {
    			// The log is rebuilt from its string parameter, and showStep is true only for
    			// "true" in any letter case.
    			Log log = Log.fromString(request.getParameter("log"));
    			Boolean showStep = Boolean.valueOf(request.getParameter("showStep"));
    			
    			InputStream in = null; 
    			try {
    				in = log.getHtmlInputStream(showStep);
    				byte[] data = new byte[65536];
    				int bytesRead;
    				while ((bytesRead = in.read(data)) != -1)
    					servletOut.write(data, 0, bytesRead);
    			} finally {
    				IOUtils.closeQuietly(in);
    			}
    		} else {
    			// Any other sub-path is answered by throwing QuickbuildException.
    			throw new QuickbuildException("Invalid log request url.");
    		}
        } finally {
        	Context.setUser(null);
        	Context.clearUserTimeZone();
            SessionManager.closeSession();
        }
    }

}
