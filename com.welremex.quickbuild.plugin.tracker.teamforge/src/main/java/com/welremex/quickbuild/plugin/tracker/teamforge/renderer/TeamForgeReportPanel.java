/*
 * Issue report panel that, while being constructed, fetches the tracker list of the configured
 * TeamForge project. It keeps the list as a map from tracker id to bean, which cells such as
 * TrackerTypeItem read. A missing setting or a TrackerException marks the connection as failed and
 * posts an error on the data grid instead of throwing. The panel also adds a link-issue toolbar
 * ahead of the inherited toolbars.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.renderer;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.datagrid.DataGrid;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.IssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueReportPanel;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.teamforge.TeamForgeTracker;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFList;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFProject;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFTracker;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.util.Map;

import org.apache.wicket.model.IModel;

public class TeamForgeReportPanel extends IssueReportPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts empty, so lookups still work and simply find nothing when loading fails or is
	 * skipped.
	 */
	private Map<String, TrackerBean> trackers = Maps.newHashMap();
	
	private boolean connectionFailed = false;
	
	public TeamForgeReportPanel(String id, TableRenderer renderer,
			IModel<RendererContext> model) {
		super(id, renderer, model);
		// Must run after the super constructor, because errors are posted on the inherited
		// dataGrid.
		initTrackerConstants();
	}
	
	@Override
	protected IssueTracker getTracker() {
		return new TeamForgeTracker();
	}
	
	@Override
	protected boolean isConnectionFailed() {
		return connectionFailed;
	}

	@Override
	protected void addToolbars(DataGrid dataGrid) {
		// Added before super is called, so it comes ahead of the inherited toolbars.
		dataGrid.addTopToolbar(new LinkIssueToolbar(dataGrid, ""));
		super.addToolbars(dataGrid);
	}

	private void initTrackerConstants() {
		TeamForgeSetting setting = TeamForgeSetting.get();
		if (setting == null) {
			dataGrid.error("No TeamForge setting defined for current configuration.");
			connectionFailed = true;
			return;
		}
		
		CollabNetApp app = null;
		try {
			app = new CollabNetApp(setting);
			
			CTFProject project = app.getProjectById(setting.getProjectId());
			CTFList<CTFTracker> list =  project.getTrackers();
			// Keys are tracker ids; if an id appears twice, the later bean replaces the earlier
			// one.
			trackers = Maps.newHashMap();
			for (CTFTracker each:list) {
				TrackerBean bean = new TrackerBean();
				bean.setId(each.getId());
				bean.setTitle(each.getTitle());
				if(!Strings.isNullOrEmpty(each.getIcon())) {
					// Builds the icon URL from the normalised host, a fixed image path and the
					// icon name. Trackers with a null or empty icon get no icon.
					bean.setIcon(StringHelper.normalizeUrl(setting.getHost())	+ "/sf-images/tracker/icons/" + each.getIcon());
				}
				trackers.put(each.getId(), bean);
			}
		} catch (TrackerException e) {
			connectionFailed = true;
			dataGrid.error("Connect to TeamForge server failed due to: " + ExceptionUtils.extractImportantMessage(e));
			return;
		} finally {
			// Runs on success, on failure and on the early return. If the CollabNetApp constructor
			// threw, app is still null here.
			CollabNetApp.closeQuietly(app);
		}
	}
	
	public Map<String, TrackerBean> getTrackers() {
		return trackers;
	}
	

}
