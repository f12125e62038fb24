/*
 * A table report panel for commit changes. When a comparison build is set, it narrows the rows to
 * a build-id range; it also picks the data directory by renderer mode and caches the
 * configuration's repositories for one request. It re-renders itself on date-range and
 * comparison-build events. getFilters reads the comparison from SessionData on each call, so the
 * refresh after a ComparisonBuildChanged uses the newly stored range.
 */
package com.welremex.quickbuild.plugin.report.changes.renderer;

import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.ChangesHelper;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.engine.web.event.DateRangeChanged;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.event.IEvent;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

@SuppressWarnings("serial")
public class ChangesReportPanel extends TableReportPanel {

	/**
	 * The repositories are loaded at most once until the next detach; onDetach drops them at the
	 * end of each request.
	 */
	final IModel<Map<String, Repository<?>>> repositoriesModel = new LoadableDetachableModel<Map<String, Repository<?>>>() {

		@Override
		protected Map<String, Repository<?>> load() {
			return loadRepositories();
		}
		
	};

	public ChangesReportPanel(String id, TableRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}
	
	@Override
	protected String getDefaultScript() {
		String script = super.getDefaultScript();
	
		// Adds a tooltip script for issue links that have a title inside this panel's data grid.
		script += "$('#" + dataGrid.getMarkupId() + " .issue-link[title]').animatetip();";
		return script;
	}

	@Override
	public List<Filter> getFilters() {
		List<Filter> filters = super.getFilters();
		if (renderer.getMode() == RendererMode.BUILD) {
			Pair<Long, String> comparison = SessionData.get().getComparisonBuild();
			// In BUILD mode, rows are kept whose buildId is greater than the comparison id and no
			// greater than the current build id. For example, comparison 40 and current 45 keep
			// builds 41 to 45, leaving out the comparison build's own changes.
			if (comparison != null) {
				filters.add(Restrictions.and(Restrictions.gt("buildId", comparison.getFirst()), 
						Restrictions.le("buildId", getBuild().getId())));
			}
		}
		return filters;
	}

	public Map<String, Repository<?>> getRepositories() {
		return repositoriesModel.getObject();
	}
	
	protected Map<String, Repository<?>> loadRepositories() {
		Configuration configuration = getConfiguration();
		return configuration.findRepositories();
	}

	public File getDbDir() {
		RendererMode mode = renderer.getMode();
		boolean compare = ChangesHelper.hasComparingBuild();
		
		ReportCategory category = renderer.getCategory();
		// DASHBOARD and BUILD_SUMMARY read the current build's directory. BUILD reads the
		// configuration-wide stats directory when a comparison build exists, and the build's own
		// directory otherwise. Every other mode reads the stats directory.
		switch (mode) {
		case DASHBOARD:
		case BUILD_SUMMARY:
			return category.getReportDirOfBuild(getBuild(), "DEFAULT");
		case BUILD:
			if (compare) {
				return category.getReportDirOfStats(getConfiguration(), "DEFAULT");
			} else {
				return category.getReportDirOfBuild(getBuild(), "DEFAULT");
			}
		default:
			return category.getReportDirOfStats(getConfiguration(), "DEFAULT");
		}
	}

	@Override
	public void onEvent(IEvent<?> sink) {
		if (sink.getPayload() instanceof DateRangeChanged) {
			onEvent((DateRangeChanged)sink.getPayload());
		} else if (sink.getPayload() instanceof ComparisonBuildChanged) {
			onEvent((ComparisonBuildChanged)sink.getPayload());
		}
	}
	
	public void onEvent(DateRangeChanged event) {
		event.getTarget().add(this);
	}

	public void onEvent(ComparisonBuildChanged event) {
		event.getTarget().add(this);
	}
	
	@Override
	public void onDetach() {
		// The cached repositories are released before the parent panel detaches.
		repositoriesModel.detach();
		super.onDetach();
	}
	
}
