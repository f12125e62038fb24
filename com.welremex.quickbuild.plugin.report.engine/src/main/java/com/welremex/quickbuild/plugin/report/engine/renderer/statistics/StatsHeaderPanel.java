/*
 * Builds the header of a statistics panel: a title with the current report set, an optional
 * details title, the primary date range and, when comparing to the past, the comparison range. It
 * also adds a date range form, a report set selector and, for admins only, links to delete one or
 * all report sets. Every label reads from parentPanel through a read-only model each time it
 * renders, so an Ajax re-render shows the current state without rebuilding components. Picking a
 * report set stores it in SessionData and re-renders the parent panel.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxEvent;
import com.welremex.quickbuild.plugin.report.engine.renderer.web.AjaxObserver;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.component.ConfirmAjaxLink;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import java.util.Arrays;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.string.Strings;

@SuppressWarnings("serial")
public class StatsHeaderPanel extends Panel implements AjaxObserver {

	private static final long serialVersionUID = 1L;

	/**
	 * Source of every value shown here; models query it at render time rather than copying values
	 * at construction.
	 */
	private final AbstractStatisticsPanel parentPanel;
			
	public StatsHeaderPanel(String id, final AbstractStatisticsPanel parent) {
		super(id);
		parentPanel = parent;
		
		// Needed so an Ajax target can replace this panel in place, as onAjaxEvent does.
		this.setOutputMarkupId(true);
		
		add(new Label("mainTitle", new AbstractReadOnlyModel<String>() {

            private static final long serialVersionUID = 1L;

            @Override
            public String getObject() {
                // Recomputed on each render: a report set other than null or "DEFAULT" (any case)
                // is appended, so "nightly" yields the title followed by a light-text span
                // "(nightly)".
                String title = parentPanel.getTitle();
                String reportset = parentPanel.getCurrentReportSet();
                if (reportset !=null) {
                    if (!"DEFAULT".equalsIgnoreCase(reportset)) {
                        // Escaping is turned off for the whole label so the span is emitted as
                        // markup, which is why the report set name is escaped on its own here.
                        title+= " <span class=\"light-text\">(" + Strings.escapeMarkup(reportset) + ")</span>";
                    }
                }
                return title;
            }
		    
		}).setEscapeModelStrings(false));
		
		Label detailsLabel = new Label("detailTitle", new AbstractReadOnlyModel<String>() {

			private static final long serialVersionUID = 1L;

			public String getObject() {
				return parentPanel.getDetailsTitle();
			}			
			
		}) {

            private static final long serialVersionUID = 1L;

            @Override
            protected void onComponentTag(ComponentTag tag) {
                
                super.onComponentTag(tag);
                
                // Toggling the style keeps the tag in the output and only switches display between
                // hidden and shown.
                if (StringUtils.isBlank(parentPanel.getDetailsTitle())) {
                    tag.put("style", "display:none");
                } else {
                    tag.put("style", "");
                }
            }
		    
		};
		
		add(detailsLabel);
		
		add(new Label("primaryDateRange", new AbstractReadOnlyModel<String>() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				return parentPanel.getViewOption().getPrimaryDateRange().toString();
			}			
			
		}));		

		WebMarkupContainer comparisonContainer = new WebMarkupContainer("comparisonContainer") {

			private static final long serialVersionUID = 1L;

			@Override
            public boolean isVisible() {
				// Evaluated on every render, so flipping compareToPast in the view option shows or
				// hides the comparison range after the next refresh.
				return parentPanel.getViewOption().isCompareToPast();
            }
			
		};
		
		add(comparisonContainer);
		
		comparisonContainer.add(new Label("compareState", new AbstractReadOnlyModel<String>() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				return parentPanel.getViewOption().getComparisonDateRange().toString();
			}			
			
		}));

		add(new DateRangeFormPanel("dateRangeForm", parentPanel));

		add(new ReportSetForm("datasetForm", parentPanel.getReportsetsModel()));
		
		// The admin check runs once, at construction; non-admins get hidden placeholders under the
		// same ids so the markup still finds both components.
		if (SecurityHelper.isAdmin()) {
		    
		    add(new ConfirmAjaxLink<Object>("delete", new Model<String>("Are you sure you want to permanent delete this report set?")) {
	            private static final long serialVersionUID = 1L;
	            
	            @SuppressWarnings("rawtypes")
                @Override
	            public void onClick(AjaxRequestTarget target) {
	                Configuration configuration = Context.getConfiguration();
	                String []reportsets = ((StatisticsRenderer)parentPanel.getRenderer()).getCategory().getStatisticsReportSets(configuration);
	                // With exactly one report set left, deleting it removes all of them, so the
	                // page is reloaded; otherwise only the current set goes and the parent
	                // re-renders in place.
	                if (reportsets.length == 1) {
	                    ((StatisticsRenderer)parentPanel.getRenderer()).getCategory().deleteStatisticsReportSets(configuration);
	                    this.setResponsePage(new StatisticsPage(configuration.getId()));
	                } else {
	                    ((StatisticsRenderer)parentPanel.getRenderer()).getCategory().deleteStatisticsReportSet(configuration, parentPanel.getCurrentReportSet());
	                    target.addComponent(parentPanel);
	                }
	            }
	            
                @Override
                public boolean isVisible() {

                    // Shown only in STATISTICS mode with at least one report set and an existing
                    // report directory.
                    if(((StatisticsRenderer)parentPanel.getRenderer()).getRendererMode()==RendererMode.STATISTICS
                            && parentPanel.getReportSets().length>0 
                            && ((StatisticsRenderer)parentPanel.getRenderer()).getCategory().getStatsReportDir(Context.getConfiguration()).exists()) {
                        return true;
                    }

                    return false;
		        }
		    }
		);

		add(new ConfirmAjaxLink<Object>("deleteAll", new Model<String>("Are you sure you want to permanent delete all report sets?")) {
            private static final long serialVersionUID = 1L;
            
            @SuppressWarnings("rawtypes")
            @Override
            public void onClick(AjaxRequestTarget target) {
                Configuration configuration = Context.getConfiguration();
                ((StatisticsRenderer)parentPanel.getRenderer()).getCategory().deleteStatisticsReportSets(configuration);
                this.setResponsePage(new StatisticsPage(configuration.getId()));
            }
            
            @Override
            public boolean isVisible() {

                // Requires more than one report set; with a single set the plain delete link
                // already removes everything.
                if(((StatisticsRenderer)parentPanel.getRenderer()).getRendererMode()==RendererMode.STATISTICS 
                        && parentPanel.getReportSets().length>1 
                        && ((StatisticsRenderer)parentPanel.getRenderer()).getCategory().getStatsReportDir(Context.getConfiguration()).exists()) {
                    return true;
                }

                return false;
            }
            
        });
		} else {
		    add(new WebMarkupContainer("delete").setVisible(false));
		    add(new WebMarkupContainer("deleteAll").setVisible(false));
		}
	}

	/**
	 * Form whose model is the array of report set names; it is visible only when there is a choice
	 * to make.
	 */
	private class ReportSetForm extends Form<String[]> {

        private static final long serialVersionUID = 1L;

        public ReportSetForm (String id, IModel<String[]> model) {
			
			super(id, model);

			String []reportSets = getModelObject();
			
			if (reportSets == null) reportSets = new String[0];

			// The selection writes straight into parentPanel's currentReportSet property, and the
			// choices are re-read from getReportSets on each render rather than from the form
			// model.
			DropDownChoice<String> reportSetSelector = new DropDownChoice<String>("datasetSelector", 
					new PropertyModel<String>(parentPanel, "currentReportSet"), 
					new AbstractReadOnlyModel<List<String>>() {

	            private static final long serialVersionUID = 1L;

                @Override
                public List<String> getObject() {
                    return Arrays.asList(parentPanel.getReportSets());
                }
			});

			reportSetSelector.add(new AjaxFormComponentUpdatingBehavior("onchange") {

			    private static final long serialVersionUID = 1L;

			    @Override
				protected void onUpdate(AjaxRequestTarget target) {
				    // By the time onUpdate runs, the PropertyModel has already set
				    // currentReportSet; without an Ajax target nothing further happens.
				    if (target!=null) {
    					// update session data
    					SessionData params = SessionData.get();
    					// A session without SessionData gets a fresh one, so the chosen set
    					// survives into later requests.
    					if (params == null) {
    						params = new SessionData();
    					}
    					params.setCurrentReportSet(parentPanel.getCurrentReportSet());
    					SessionData.set(params);
    					
    					// The whole parent is re-rendered so every part of it reflects the newly
    					// chosen report set.
    					target.addComponent(parentPanel);
				    }
				}
			});
			
			add(reportSetSelector);
		}

		@Override
        public boolean isVisible() {
		    String []reportsets = getModelObject();
		    // A null array or one with a single entry hides the form.
		    if (reportsets!=null && reportsets.length>1) {
		        return true;
		    }
		    return false;
        }
		
	}


    @Override
    public void onAjaxEvent(AjaxRequestTarget target, AjaxEvent event) {
        
        // Adding this panel to the target re-renders it, re-reading every model from parentPanel.
        target.addComponent(this);
    }

}
