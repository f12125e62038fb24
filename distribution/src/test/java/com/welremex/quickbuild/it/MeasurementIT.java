/*
 * Integration test that each measurement page of the grid renders with its expected marker and no
 * error page. It takes a node address from the active-nodes table and uses it for the heatmap link
 * check, the node's own page and a node metrics gadget. It then posts a dashboard with four
 * measurement gadgets, opens it and deletes it. Finally it checks the REST help for measurements.
 */
package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.welremex.quickbuild.it.TestServer.Page;

/** The measurement tabs of the grid page, the measurement gadgets on a dashboard, the alert list and the REST help. */
public class MeasurementIT {

	/**
	 * Package of the gadget classes; gadget uses it plus the class name as the XML element name.
	 */
	private static final String GADGETS = "com.welremex.quickbuild.plugin.measurement.core.contribution.";

	@Test
	public void gridTabsGadgetsAndRestHelpRender() throws Exception {
		TestServer server = TestServer.get();
		WebUiIT.signIn(server);
		Page overview = open(server, "/grid/active_nodes", "active-nodes-table");
		// The \1 back-reference accepts only a link whose last path segment equals its label, and
		// that segment is taken as the node's address.
		Matcher link = Pattern.compile("href=\"[^\"]*active_nodes/([^\"/?]+)\"><span>\\1</span>").matcher(overview.html);
		assertTrue(overview.html, link.find());
		String node = link.group(1);

		// the node's row of the heatmap links to the node's page
		Page heatmap = open(server, "/grid/active_nodes/heatmap", "metrics-color-table");
		link = Pattern.compile("href=\"([^\"]*)\"><span>" + node + "</span>").matcher(heatmap.html);
		assertTrue(heatmap.html, link.find());
		// The href is resolved against the heatmap page's URL and only the path is compared, so a
		// relative or absolute link both pass.
		assertEquals("/grid/active_nodes/" + node, new URL(new URL(heatmap.url), link.group(1)).getPath());
		open(server, "/grid/active_nodes/build_measurements", "width-detector");
		open(server, "/grid/active_nodes/" + node, "node-traits");
		open(server, "/grid/resources", "grid-resources");
		open(server, "/grid/alerts", "alert-list");

		// Posts a dashboard for user 1 with one full-width column holding the four gadgets; the
		// response body is the new dashboard's id.
		long dashboard = Long.parseLong(server.rest("POST", "/dashboards", "<com.welremex.quickbuild.model.Dashboard><user>1</user>"
				+ "<name>measurements</name><primary>false</primary><columns><com.welremex.quickbuild.web.page.dashboard.LayoutColumn>"
				+ "<width>100</width><gadgetDOMs>"
				+ gadget("GridHeatmapGadget", "<timespan>LAST_HOUR</timespan><metric>CPU :: Total Usage</metric>")
				+ gadget("ResourceHeatmapGadget", "<timespan>LAST_DAY</timespan>")
				+ gadget("NodeMetricsGadget", "<nodeAddress>" + node + "</nodeAddress><metricGroup>CPU</metricGroup>"
						+ "<timespan>LAST_HOUR</timespan><chartType>TABLE</chartType>")
				+ gadget("BuildMetricsGadget", "<chartType>LINE</chartType><timespan>LAST_HOUR</timespan><metricGroup>All</metricGroup>")
				+ "</gadgetDOMs></com.welremex.quickbuild.web.page.dashboard.LayoutColumn></columns>"
				+ "</com.welremex.quickbuild.model.Dashboard>"));
		try {
			// The color table comes from a heatmap gadget, so finding it shows the gadgets
			// rendered.
			Page page = open(server, "/dashboard/" + dashboard, "metrics-color-table");
			// Checks that no gadget rendered a not-found message, such as one for the node address
			// given to the metrics gadget.
			assertFalse(page.html, page.html.contains("is not found"));
		} finally {
			server.rest("DELETE", "/dashboards/" + dashboard, null);
		}
		assertTrue(server.call("GET", "/rest/grid/measurements/help", null, null).contains("cpu.totalUsage"));
	}

	private static String gadget(String name, String fields) {
		// Every gadget gets version 0.0.0, its class name as title, and showDetails false after
		// its own fields.
		return "<" + GADGETS + name + " version=\"0.0.0\"><title>" + name + "</title>" + fields 
				+ "<showDetails>false</showDetails></" + GADGETS + name + ">";
	}

	private static Page open(TestServer server, String path, String expected) throws Exception {
		// Fails when Wicket's error page is returned or the marker is missing; the path and HTML
		// form the failure message.
		Page page = WebUiIT.open(server.url + path);
		assertFalse(path + ":\n" + page.html, page.html.contains("<title>Error - QuickBuild</title>"));
		assertTrue(path + ":\n" + page.html, page.html.contains(expected));
		return page;
	}
}
