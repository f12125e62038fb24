package com.welremex.quickbuild.it;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The admin opens every page of the core that links lead to from the dashboard, the administration menu and the tabs of a
 * configuration and of its build: no page answers an error status or the error page, no asset it names fails.
 */
public class PagesIT {

	/** The first path segments the core mounts its pages at (WicketConfig). */
	private static final Set<String> MOUNTS = new HashSet<String>(Arrays.asList("dashboard", "overview", "build", "history",
			"pipelines", "statistics", "workspace", "storage", "children", "authorized_groups", "audit_log", "setting", "step_log",
			"log", "source", "lite", "grid", "queue", "my", "administration"));
	
	/** Ids of the links whose listener only opens a page or an editor. */
	private static final Set<String> OPENERS = new HashSet<String>(Arrays.asList("addConfiguration", "addNew", "configure",
			"define", "edit", "override", "viewLink", "logLink", "maximize"));
	
	private static final Pattern LINK = Pattern.compile("\\s(?:href|src|xlink:href)=[\"']([^\"'#]+)"),
			ASSET = Pattern.compile("/(images|jquery|codemirror|datetimepicker|ckeditor|scripts|styles|asset|wicket/resource)/.*"),
			TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL), LISTENER = Pattern.compile("Listener-(.*)"),
			CSS_URL = Pattern.compile("url\\(\\s*[\"']?([^\"')]+)");
	
	private final Set<String> seen = new HashSet<String>();
	
	private final Deque<String> pages = new ArrayDeque<String>(), assets = new ArrayDeque<String>();
	
	private final List<String> faults = new ArrayList<String>();
	
	private String server;
	
	private int count;
	
	@Test
	public void everyPageAndAssetOpens() throws Exception {
		TestServer testServer = TestServer.get();
		server = testServer.url;
		long configuration = testServer.createConfiguration("pages", TestServer.commandStep("echo pages"));
		Long build = testServer.runBuild(configuration);
		WebUiIT.signIn(testServer);
		for (String each: new String[]{"/dashboard", "/administration", "/overview/" + configuration, "/build/" + build})
			follow(new URL(server + each), null);
		// links that lead on without end (each page a new URL) stop the crawl at 3000 pages
		while (!pages.isEmpty() && count < 3000) {
			String page = pages.poll();
			List<String> openers = new ArrayList<String>();
			visit(page, openers);
			// a listener link serves the page instance it was rendered with: open the page anew before each
			for (String opener: openers) {
				String[] fresh = open(page);
				Matcher link = Pattern.compile("href=\"([^\"]*Listener-" + Pattern.quote(opener) + ")\"").matcher(fresh[1]);
				if (link.find())
					visit(new URL(new URL(fresh[0]), link.group(1).replace("&amp;", "&")).toString(), null);
			}
		}
		int assetCount = 0;
		for (; !assets.isEmpty(); assetCount++) {
			String asset = assets.poll(), body = open(asset)[1];
			if (asset.endsWith(".css")) {
				Matcher url = CSS_URL.matcher(body.replaceAll("(?s)/\\*.*?\\*/", ""));
				while (url.find())
					if (!url.group(1).startsWith("data:"))
						follow(new URL(new URL(asset), url.group(1)), null);
			}
		}
		System.out.println("PagesIT: " + count + " pages, " + assetCount + " assets");
		assertTrue(count + " pages, " + assetCount + " assets, next page " + pages.peek() + "; faults:\n" + String.join("\n", faults),
				faults.isEmpty() && pages.isEmpty() && count > 100);
	}
	
	/** Opens the page and follows its links; notes a fault instead when it shows the error page. */
	private void visit(String url, List<String> openers) throws IOException {
		int faultCount = faults.size();
		String[] page = open(url);
		count++;
		Matcher title = TITLE.matcher(page[1]);
		if (title.find() && title.group(1).matches("(?s)\\s*(Error|Access Denied|Internal error).*"))
			faults.add(title.group(1).trim() + ": " + url + "\n" + TestServer.between(page[1], "class=\"message\">", "</pre>"));
		else if (!page[1].trim().startsWith("<!DOCTYPE"))
			faults.add("Not opening with the doctype: " + url);
		for (Matcher link = LINK.matcher(page[1]); faults.size() == faultCount && link.find(); )
			follow(new URL(new URL(page[0]), link.group(1).replace("&amp;", "&")), openers);
	}
	
	/** Queues a core page or an asset of the server not seen before; notes the listener of an opener link. */
	private void follow(URL url, List<String> openers) {
		String path = url.getPath(), query = url.getQuery() == null || url.getQuery().matches("\\d+") ? "" : url.getQuery();
		if (!(url.getProtocol() + "://" + url.getAuthority()).equals(server))
			return;
		if (ASSET.matcher(path).matches()) {
			if (seen.add(path))
				assets.add(server + path);
		} else if (path.length() > 1 && MOUNTS.contains(path.substring(1).split("/")[0])) {
			Matcher listener = LISTENER.matcher(query);
			if (!listener.find() && seen.add(path + query))
				pages.add(server + path + (query.length() == 0 ? "" : "?" + query));
			else if (listener.find(0) && openers != null && OPENERS.contains(listener.group(1).replaceAll(".*-", ""))
					&& seen.add(path + " " + listener.group(1)))
				openers.add(listener.group(1));
		}
	}
	
	/** Opens the URL in the admin's session; notes a fault unless it answers 200. Returns the URL after redirects and the body. */
	private String[] open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int status = connection.getResponseCode();
		String body = TestServer.read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
		if (status != 200)
			faults.add(status + ": " + url);
		return new String[]{connection.getURL().toString(), body};
	}
	
}
