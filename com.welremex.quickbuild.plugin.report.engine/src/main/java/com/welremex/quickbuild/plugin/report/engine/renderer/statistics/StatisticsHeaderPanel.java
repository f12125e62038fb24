/*
 * Builds the header of a statistics view: the title, the primary date range, an optional
 * comparison range, the date-range form, a report-set chooser, and the export and delete links.
 * Most labels read through read-only models that ask the parent StatisticsPanel or the session on
 * every render, so repainting the panel picks up the current state. User actions flow out as
 * ReportSetChanged events sent breadth-first to the parent panel. The onEvent handlers repaint the
 * whole header for report-set, compare and date-range changes, but only the title for chart-option
 * changes.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.ChartOptionChanged;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.event.CompareOptionChanged;
import com.welremex.quickbuild.plugin.report.engine.web.ChoicesLink;
import com.welremex.quickbuild.plugin.report.engine.web.event.DateRangeChanged;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportSetChanged;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQConfirmLink;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class StatisticsHeaderPanel extends Panel {
    private static final long serialVersionUID = 1L;
    
    protected final StatisticsPanel parentPanel;
    
	public StatisticsHeaderPanel(String id, final StatisticsPanel parentPanel) {
		super(id);
		this.parentPanel = parentPanel;
		// Needed so the onEvent handlers can add this panel to an AjaxRequestTarget and have it
		// replaced in the page.
		setOutputMarkupId(true);

		// The title is emitted without escaping, so any markup in it renders as HTML; its own
		// markup id lets a chart-option change repaint just this label.
		add(new Label("mainTitle", new AbstractReadOnlyModel<String>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getObject() {
                return parentPanel.getTitle();
            }
		    
        }).setEscapeModelStrings(false).setOutputMarkupId(true));
		
		add(new WebMarkupContainer("detailTitle").setVisible(false));
		
		add(new Label("primaryDateRange", new AbstractReadOnlyModel<String>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getObject() {
                // The primary range comes from the session's line-chart option, while the
                // comparison label below reads the parent panel's chart option; both use the
                // pattern of abbreviated month, two-digit day and four-digit year.
                return SessionData.get().getLineChartOption().getPrimaryDateRange().format("MMM dd, yyyy");
            }
		    
		}));

		WebMarkupContainer comparisonContainer = new WebMarkupContainer("comparisonContainer") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onConfigure() {
                super.onConfigure();
                // Evaluated before each render, so the comparison block follows the
                // compare-to-past flag once a CompareOptionChanged event repaints the header.
                setVisible(parentPanel.isCompareToPast());
            }
		    
		};
		
		add(comparisonContainer);
		
        comparisonContainer.add(new Label("compareState", new AbstractReadOnlyModel<String>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getObject() {
                return parentPanel.getChartOption().getComparisonDateRange().format("MMM dd, yyyy");
            }

        }));
		
		add(new DateRangeFormPanel("dateRangeForm", parentPanel));
		
        IModel<String> choiceModel = new AbstractReadOnlyModel<String>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getObject() {
                return parentPanel.getReportSet();
            }
        };
        
        IModel<List<String>> choicesModel = new AbstractReadOnlyModel<List<String>>() {
            private static final long serialVersionUID = 1L;

            @Override
            public List<String> getObject() {
                // Builds a new list from the parent's array on every read, so the chooser always
                // sees the current set of report sets.
                return Lists.newArrayList(parentPanel.getReportSets());
            }
        };

        add(new ChoicesLink<String>("reportsets", choiceModel, choicesModel) {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void onChoiceChanged(AjaxRequestTarget target, String choiceObject) {
                // Called with the chosen name; broadcasting breadth-first from the parent lets
                // every interested component below it react and add itself to the same Ajax
                // target.
                send(parentPanel, Broadcast.BREADTH, new ReportSetChanged(target, choiceObject));
            }

            @Override
            public void onConfigure() {
                super.onConfigure();
                // With zero or one report set there is nothing to choose, so the chooser is not
                // rendered.
                setVisibilityAllowed(hasMultipleReportSet());
            }
        });
        
		add(parentPanel.createExportLink("exportLink"));
		add(createDeleteLink("deleteLink"));
		add(createDeleteAllLink("deleteAllLink"));
	}

    /**
     * Deletes the report set currently shown, then either moves to the first remaining set or,
     * when none remain, leaves for a fresh statistics page.
     */
    protected Component createDeleteLink(String id) {
        // The confirmation text reads the current report set name each time it is rendered.
        return new JQConfirmLink<Void>(id, new AbstractReadOnlyModel<String>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getObject() {
                return "Are you sure you want to delete the report set: " + parentPanel.getReportSet() + "?";
            }
        }) {
            private static final long serialVersionUID = 1L;

            public void onClick(AjaxRequestTarget target) {
                ReportCategory category = parentPanel.getRenderer().getCategory();
                category.deleteReportSetOfStats(parentPanel.getConfiguration(), parentPanel.getReportSet());
                // The list is read again after deletion. For example, with sets a and b and b
                // deleted, this yields just a, which becomes the selection.
                String[] reportsets = parentPanel.getReportSets();
                if (reportsets.length == 0) {
                    setResponsePage(new StatisticsPage(Context.getConfiguration().getId()));
                } else {
                    // The session is updated before the event is sent, so handlers that read the
                    // report set from the session already see the new one.
                    SessionData.get().setReportSet(reportsets[0]);
                    send(parentPanel, Broadcast.BREADTH, new ReportSetChanged(target, reportsets[0]));
                }
            }

            @Override
            public void onConfigure() {
                super.onConfigure();
                // Shown only with delete permission, when delete buttons are enabled, and while at
                // least one report set exists.
                setVisibilityAllowed(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_REPORT.name()) 
                        && hasDeleteButtons() 
                        && parentPanel.getReportSets().length > 0);
            }
            
        };
    }
    
    /**
     * Removes every report set of the current configuration and always navigates to a new
     * statistics page, because no set is left to show.
     */
    protected Component createDeleteAllLink(String id) {
        return new JQConfirmLink<Void>(id, Model.of("Are you sure you want to permanent delete all report sets?")) {
            private static final long serialVersionUID = 1L;

            public void onClick(AjaxRequestTarget target) {
                ReportCategory category = parentPanel.getRenderer().getCategory();
                category.deleteAllReportSetsOfStats(Context.getConfiguration());
                setResponsePage(new StatisticsPage(Context.getConfiguration().getId()));
            }
            
            @Override
            public void onConfigure() {
                super.onConfigure();
                // Requires more than one set; a single set is removed with the single delete link
                // instead.
                setVisibilityAllowed(SecurityHelper.hasPermission(ConfigurationPermission.DELETE_REPORT.name()) 
                        && hasDeleteButtons()
                        && hasMultipleReportSet());
            }
            
        };
    }

    /**
     * Returns true here; an override returning false hides both delete links.
     */
    public boolean hasDeleteButtons() {
	    return true;
    }

    public void onEvent(ReportSetChanged event) {
	    event.getTarget().add(this);
	}

    public void onEvent(CompareOptionChanged event) {
		event.getTarget().add(this);
	}

    /**
     * A chart-option change only affects the title, so only that label is repainted instead of the
     * whole header.
     */
    public void onEvent(ChartOptionChanged event) {
		event.getTarget().add(get("mainTitle"));
	}

    public void onEvent(DateRangeChanged event) {
		event.getTarget().add(this);
	}

    /**
     * A null array counts as no report sets, so the result is false rather than an exception.
     */
    protected boolean hasMultipleReportSet() {
        String[] reportsets = parentPanel.getReportSets();
        return reportsets != null && reportsets.length > 1;
    }

}
