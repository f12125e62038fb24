/*
 * Pages over the ids of the current configuration's builds, highest id first, with an optional
 * version filter. For each row it expands the build depth first through its promotions into a list
 * of ids, then adds one PipelineSegment per id together with its position. The row query, the
 * count, and the "no builds" check all call getCriterions, so they share the same configuration
 * and filter state. Only ids are kept in models; builds are loaded again while rendering.
 */
package com.welremex.quickbuild.web.page.configuration.pipeline;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.model.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.navigation.paging.PagingNavigator;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.markup.repeater.data.IDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Shows the builds of the current configuration, newest first, each followed by the builds 
 * promoted from it (and from those, and so on) as one pipeline row of {@link PipelineSegment}s.
 * Used by the pipelines tab of a configuration and by the pipeline gadget.
 */
@SuppressWarnings("serial")
public class PipelinePanel extends org.apache.wicket.markup.html.panel.Panel {

	private final boolean showBuildFilter;
	
	private final boolean showPageNavigator;
	
	private final int pageSize;
	
	/**
	 * Taken from Context in onInitialize, so the panel must be initialized while a configuration
	 * is current. Only the id is stored, and the entity is reloaded for each query.
	 */
	private Long configurationId;
	
	/**
	 * Bound to the filter text field and read on every query.
	 */
	private String versionFilter;
	
	private WebMarkupContainer container;
	
	public PipelinePanel(String id, boolean showBuildFilter, boolean showPageNavigator, int pageSize) {
		super(id);
		this.showBuildFilter = showBuildFilter;
		this.showPageNavigator = showPageNavigator;
		// A page size of zero or less falls back to 5.
		this.pageSize = pageSize>0?pageSize:5;
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		configurationId = Context.getConfiguration().getId();
		
		container = new WebMarkupContainer("container");
		// A markup id is needed so the container can be found and updated by Ajax.
		container.setOutputMarkupId(true);
		add(container);
		
		Form<?> filterForm = new Form<Void>("filter");
		filterForm.add(new TextField<String>("version", new PropertyModel<String>(this, "versionFilter")));
		filterForm.setVisible(showBuildFilter);
		container.add(filterForm);
		
		DataView<Long> rows = new DataView<Long>("rows", new IDataProvider<Long>() {

			@Override
			public Iterator<? extends Long> iterator(int first, int count) {
				// Fetches only the ids of one page, ordered by id descending.
				return BuildManager.instance.searchIds(new SearchCriteria(getCriterions(), 
						new Order[]{Order.desc("id")}), first, count).iterator();
			}

			@Override
			public int size() {
				return BuildManager.instance.count(new SearchCriteria(getCriterions()));
			}

			@Override
			public IModel<Long> model(Long object) {
				return Model.of(object);
			}

			@Override
			public void detach() {
			}
			
		}, pageSize) {

			@Override
			protected void populateItem(Item<Long> item) {
				RepeatingView segments = new RepeatingView("segments");
				item.add(segments);
				
				List<Long> pipeline = new ArrayList<>();
				// Each row starts from its own build and may list builds of other configurations
				// that were promoted from it.
				collectPipeline(BuildManager.instance.load(item.getModelObject()), pipeline);
				for (int i=0; i<pipeline.size(); i++) {
					Long buildId = pipeline.get(i);
					Long buildConfigurationId = BuildManager.instance.load(buildId).getConfiguration().getId();
					// i is the segment's position in the pipeline; position 0 is the row's own
					// build.
					segments.add(new PipelineSegment(segments.newChildId(), buildId, null, buildConfigurationId, i));
				}
			}
			
		};
		container.add(rows);
		
		container.add(new WebMarkupContainer("noBuilds") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The count query runs again on each render, so the message follows the current
				// filter.
				setVisible(BuildManager.instance.count(new SearchCriteria(getCriterions())) == 0);
			}
			
		});
		
		container.add(new PagingNavigator("navigator", rows) {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// Hidden when the navigator is turned off or the results fit on one page.
				setVisible(showPageNavigator && getPageable().getPageCount() > 1);
			}
			
		});
	}
	
	/**
	 * Adds the build, then depth first the builds promoted from it, oldest promotion first.
	 */
	private void collectPipeline(Build build, List<Long> pipeline) {
		// Skips builds already collected, so a build reached by two paths appears once and a cycle
		// of promotions ends.
		if (pipeline.contains(build.getId()))
			return;
		pipeline.add(build.getId());
		// Copied so that sorting leaves the build's own collection untouched. For example, build
		// 10 promoted to 14 and 12, with 12 promoted to 15, yields [10, 12, 15, 14].
		List<Build> promotedTo = new ArrayList<>(build.getPromotedTo());
		Collections.sort(promotedTo, new Comparator<Build>() {

			@Override
			public int compare(Build build1, Build build2) {
				return build1.getId().compareTo(build2.getId());
			}
			
		});
		for (Build each: promotedTo)
			collectPipeline(each, pipeline);
	}
	
	private Criterion[] getCriterions() {
		List<Criterion> criterions = new ArrayList<>();
		criterions.add(Restrictions.eq("configuration", ConfigurationManager.instance.load(configurationId)));
		// Blank or whitespace-only input means no version filter.
		String filter = StringUtils.trimToNull(versionFilter);
		// Example: "1.2.*" becomes a LIKE on "1.2.%". Input without '*' must match the version
		// exactly.
		if (filter != null) {
			// '*' acts as a wildcard in version patterns
			if (filter.indexOf('*') != -1)
				criterions.add(Restrictions.like("version", filter.replace('*', '%')));
			else
				criterions.add(Restrictions.eq("version", filter));
		}
		return criterions.toArray(new Criterion[criterions.size()]);
	}
	
	/**
	 * The container holding the pipeline rows. A segment replaces it with the promotion 
	 * variable editor, which puts it back when done.
	 */
	public WebMarkupContainer getContainer() {
		return container;
	}
	
}
