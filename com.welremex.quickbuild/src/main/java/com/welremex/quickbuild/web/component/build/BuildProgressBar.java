/*
 * Shows how far a running build has progressed relative to a base duration for its configuration,
 * taken from the cache. The base duration comes from a detachable model that onConfigure and the
 * progress model share, so it is loaded once per request cycle. It is cleared again in onDetach.
 * The bar is visible only while the engine holds the build and the base duration is nonzero, and
 * its refresh behavior asks for a refresh on every check.
 */
package com.welremex.quickbuild.web.component.build;

import com.welremex.quickbuild.BuildEngine;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.web.behavior.RefreshBehavior;
import com.welremex.quickbuild.web.component.ProgressBar;

import java.util.Date;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.visit.IVisit;

@SuppressWarnings("serial")
public class BuildProgressBar extends Panel {

	private IModel<Long> baseDurationModel = new LoadableDetachableModel<Long>() {

		@Override
		protected Long load() {
			// Zero is returned when the engine no longer holds the build, and that zero also hides
			// the bar.
			Build build = BuildEngine.instance.getBuild(HibernateUtils.getId(getBuild()));
			if (build != null) {
				return CacheManager.instance.getBaseDuration(build.getConfiguration().getId());
			} else {
				return (long) 0;
			}
		}
		
	};
	
	public BuildProgressBar(String id, IModel<Build> buildModel) {
		super(id, buildModel);
		
		add(new ProgressBar("progress", new LoadableDetachableModel<Integer>() {

			@Override
			protected Integer load() {
				if (getBaseDuration() != 0) {
					Build build = BuildEngine.instance.getBuild(HibernateUtils.getId(getBuild()));
					if (build != null) {
						long duration = new Date().getTime() - build.getBeginDate().getTime();
						// Elapsed time becomes a rounded percentage of the base, clamped to
						// 0..100. For example, 45,000 ms against a 60,000 ms base gives 75, while
						// 90,000 ms gives 150 and is capped to 100.
						int percentage = (int) Math.round(duration * 100.0 / getBaseDuration());
						if (percentage > 100)
							percentage = 100;
						if (percentage < 0)
							percentage = 0;
						return Integer.valueOf(percentage);
					} else {
						// Without a running build, or with a zero base duration below, the bar
						// reads as full.
						return 100;
					}
				} else {
					return 100;
				}
			}
			
		}));
		
		add(new RefreshBehavior() {

			@Override
			public boolean needRefresh(IVisit<Void> visit, Date lastRefreshDate) {
				return true;
			}
			
		});
	}
	
	private Build getBuild() {
		return (Build) getDefaultModelObject();
	}
	
	@Override
	protected void onConfigure() {
		super.onConfigure();
		setVisible(BuildEngine.instance.getBuild(HibernateUtils.getId(getBuild())) != null && getBaseDuration() != 0);
	}

	private long getBaseDuration() {
		return baseDurationModel.getObject();
	}

	@Override
	protected void onDetach() {
		// This model is only a field, not a component's model, so it must be detached here for the
		// next request to reload the base duration.
		baseDurationModel.detach();
		super.onDetach();
	}

}
