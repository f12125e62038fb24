/*
 * Builds the header of a report panel: a title, an optional description, a report set drop-down,
 * an export menu and, in statistics mode for users with delete permission, delete links. It holds
 * no state of its own and reads everything through the parent DefaultReportPanel: its renderer,
 * its current report set, and its content panel, which supplies the report to export. Choosing a
 * report set writes it into the parent's "reportset" property. In build or statistics mode the
 * choice then redirects to the matching page with a reportset parameter; in any other mode it
 * broadcasts ReportSetChanged from the parent. The list of report sets is read again from the
 * category directory on each call.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.web.DropDownChoiceWithAjaxIndicator;
import com.welremex.quickbuild.plugin.report.engine.web.LinkPanel;
import com.welremex.quickbuild.plugin.report.engine.web.event.ReportSetChanged;
import com.welremex.quickbuild.plugin.report.engine.web.jquery.JQConfirmLink;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.behavior.menu.MenuBehavior;
import com.welremex.quickbuild.web.behavior.menu.MenuItem;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.page.build.BuildPage;
import com.welremex.quickbuild.web.page.configuration.StatisticsPage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.event.Broadcast;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.EnclosureContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.DownloadLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class DefaultHeaderPanel extends Panel {	

	private static final long serialVersionUID = 1L;
	
	/**
	 * Every lookup this panel makes (renderer, report set, configuration, build, content report)
	 * goes through this parent.
	 */
	private final DefaultReportPanel parentPanel;
	
	public DefaultHeaderPanel(String id, DefaultReportPanel parent, IModel<RendererContext> model) {
		super(id, model);
		parentPanel = parent;
		// Needed so onEvent can add this panel to an Ajax target and re-render it in place.
		setOutputMarkupId(true);
	}
	
	@Override
	public void onInitialize() {
		super.onInitialize();
		
		// The model reads getTitle on every render, so a changed report set appears after an Ajax
		// repaint. Escaping is turned off because getTitle returns span markup and escapes the
		// report set name itself.
		add(new Label("title", new AbstractReadOnlyModel<String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getObject() {
				return getTitle();
			}
			
		}).setEscapeModelStrings(false).setOutputMarkupId(true));
		
		// Read only once, at initialization. A null or empty description adds a hidden placeholder
		// so the "description" id in the markup still resolves.
		String description = getDescription();
		if (Strings.isNullOrEmpty(description)) {
			add(new WebMarkupContainer("description").setVisible((false)));
		} else {
			add(new Label("description", description));
		}
		
		Form<Void> form = new ReportSetForm("reportsetForm");
		// The enclosure follows the form's visibility, so when ReportSetForm hides itself the
		// surrounding markup is hidden too.
		EnclosureContainer c = new EnclosureContainer("formContainer", form);
		c.add(form);
		add(c);
	
		// An empty anonymous link with no click handling; it only hosts the drop-down menu
		// attached below.
		final AbstractLink exportLink = new AbstractLink("exportLink"){};
		add(exportLink);
		
		exportLink.add(new MenuBehavior() {
			@Override
			protected List<MenuItem> getMenuItems() {
				List<MenuItem> items = Lists.newArrayList();
				// There is one menu entry per ExportFormat constant. A new constant also needs a
				// case in getFileModel, or its download is an empty file.
				for (ExportFormat each : ExportFormat.values()) {
					items.add(new ExportMenuItem(each));
				}
				return items;				
			}
			
		});
		
		// Outside statistics mode, or without DELETE_REPORT permission, invisible placeholders
		// take the "deleteLink" and "deleteAllLink" ids so the markup still resolves.
		if (parentPanel.getRenderer().getMode() == RendererMode.STATISTICS &&
				SecurityHelper.hasPermission(ConfigurationPermission.DELETE_REPORT.name())) {
			add(new JQConfirmLink<Void>("deleteLink", 
					"Are you sure you want to permanent delete this report set?") {
				private static final long serialVersionUID = 1L;

				@Override
				public void onClick(AjaxRequestTarget target) {
					Configuration configuration = parentPanel.getConfiguration();
					parentPanel.getRenderer().getCategory().deleteReportSetOfStats(configuration, parentPanel.getReportset());					
					// Read after the delete, so this is the first remaining set, or null when the
					// deleted set was the last one.
					String reportset = getNextAvailableReportSet();					
					if (reportset == null)
						setResponsePage(new StatisticsPage(configuration.getId()));
					else
						send(parentPanel, Broadcast.DEPTH, new ReportSetChanged(target, reportset));
				}

				@Override
				public void onConfigure() {
					super.onConfigure();
					// Shown whenever at least one report set exists, so even a single remaining
					// set can be deleted.
					setVisibilityAllowed(getReportSets().size()>0);
				}
				
			});
			
			add(new JQConfirmLink<Void>("deleteAllLink", 
					Model.of("Are you sure you want to permanent delete all report sets?")) {
						private static final long serialVersionUID = 1L;

						@Override
						public void onClick(AjaxRequestTarget target) {
							Configuration configuration = parentPanel.getConfiguration();
							parentPanel.getRenderer().getCategory().deleteAllReportSetsOfStats(configuration);					
							setResponsePage(new StatisticsPage(configuration.getId()));
						}

						@Override
						public void onConfigure() {
							super.onConfigure();
							// Shown only with two or more sets. With a single set, deleteLink
							// covers the same case.
							setVisibilityAllowed(getReportSets().size()>1);
						}
						
					});
		} else {
			add(new WebMarkupContainer("deleteLink").setVisible(false));
			add(new WebMarkupContainer("deleteAllLink").setVisible(false));
		}
		
	}
	
	/**
	 * One export menu entry; it renders a download link for its format.
	 */
	class ExportMenuItem extends MenuItem {
		final ExportFormat fileType;
		
		ExportMenuItem(ExportFormat ft) {
			fileType = ft;
		}

		@Override
		public Component render(String componentId) {
			return new LinkPanel(componentId, fileType.name(), true) {
				@Override
				protected AbstractLink createLink(String id){ 
		            // The file from getFileModel is a temporary file, so it is deleted once it has
		            // been sent.
		            return new DownloadLink(id, getFileModel(), getFileName()).setDeleteAfterDownload(true);
				}
			};
		}
		
		private IModel<File> getFileModel() {
			// The file is only written when the model loads, that is when the download is served,
			// not when the menu is built.
			return new LoadableDetachableModel<File>() {
		        @Override
		        protected File load() {
		        	DataReport report = parentPanel.getDefaultDataReport();
		        	// The file is created before the null check, so when the content panel has no
		        	// report the download is an empty file.
		        	File tmp = FileUtils.createTempFile("report", fileType.name().toLowerCase());
		        	if (report != null) {
		        		switch (fileType) {
		        		case XML: 
		        			report.saveToXML(tmp);
		        			break;
		        		case CSV: {
		        			FileWriter fw = null; 
		        			try {
		        				fw = new FileWriter(tmp);
		        				report.toCSV(fw);
		        			} catch (IOException e) {
		        				// An IOException is rethrown unchecked, while the finally block
		        				// still closes the writer quietly.
		        				throw Throwables.propagate(e);
		        			} finally {
		        				IOUtils.closeQuietly(fw);
		        			}
		        			break;
		        		}
		        		case TSV: {
		        			FileWriter fw = null; 
		        			try {
		        				fw = new FileWriter(tmp);
		        				report.toTSV(fw);
		        			} catch (IOException e) {
		        				throw Throwables.propagate(e);
		        			} finally {
		        				IOUtils.closeQuietly(fw);
		        			}
		        			break;
		        		}
		        		// Any format without a case above leaves the temporary file empty.
		        		default:
		        		}		        		
		        	}
		        	return tmp;
		        }		        	
		    };
		}
		
		private String getFileName() {
			// For example, title "Coverage" with CSV gives "Coverage.csv".
			return parentPanel.getRenderer().getTitle()+"."+fileType.name().toLowerCase();
		}			
	}
	
	/**
	 * Takes the first set in the order the category lists them, or null when there are none.
	 */
	private String getNextAvailableReportSet() {
		List<String> reportsets = getReportSets();		
		if (reportsets.isEmpty()) {
			return null;
		} else {
			return reportsets.get(0);
		}
	}
	
	/**
	 * Reads the directory again on every call, with no caching. STATISTICS mode uses the
	 * configuration's stats directory and every other mode uses the current build's directory.
	 */
	private List<String> getReportSets() {
		AbstractRenderer renderer = parentPanel.getRenderer();
		ReportCategory category = renderer.getCategory();
		
		File categoryDir;
		switch (renderer.getMode()) {
		case STATISTICS:
			categoryDir = category.getCategoryDirOfStats(parentPanel.getConfiguration());
			break;
		default:
			categoryDir = category.getCategoryDirOfBuild(parentPanel.getBuild());
		}
		
		return Lists.newArrayList(category.getReportSets(categoryDir));		
	}
	
	public String getTitle() {
		String title = parentPanel.renderer.getTitle();
		// A null set or "DEFAULT" (in any case) shows the plain title. Otherwise title "Tests"
		// with set "nightly" gives Tests <span class='light-text'>(nightly)</span>, with the set
		// name escaped because the label does not escape.
		if (parentPanel.getReportset() == null || 
				"DEFAULT".equalsIgnoreCase(parentPanel.getReportset())) {
			return title;
		} else {
			return title + " <span class='light-text'>(" 
					+ org.apache.wicket.util.string.Strings.escapeMarkup(parentPanel.getReportset()).toString() 
					+ ")</span>";
		}
	}	

	public String getDescription() {
		return parentPanel.renderer.getDescription();
	}
	
	/**
	 * Report set selector. It is visible only when there is a real choice to make.
	 */
	class ReportSetForm extends Form<Void> {
		private static final long serialVersionUID = 1L;
		
		public ReportSetForm(String id) {
			super(id);
			
			// The PropertyModel binds the selection to the parent's getReportset/setReportset by
			// the name "reportset", so renaming that property breaks the drop-down. The choices
			// are fetched again on each render.
			final DropDownChoiceWithAjaxIndicator reportSetSelector = 
					new DropDownChoiceWithAjaxIndicator("reportSetSelector", 
							new PropertyModel<String>(parentPanel, "reportset"), 
							new AbstractReadOnlyModel<List<String>>() {
								private static final long serialVersionUID = 1L;

								@Override
								public List<String> getObject() {
									return getReportSets();
								}	
			});
			
			reportSetSelector.add(new AjaxFormComponentUpdatingBehavior("onchange") {
				private static final long serialVersionUID = 1L;

				@Override
				protected void onUpdate(AjaxRequestTarget target) {
					// By the time onUpdate runs, the parent's reportset already holds the new
					// choice. In build mode the tab ids come from the category name and the
					// renderer's tab name, and the page reloads fully instead of using Ajax.
					if (parentPanel.getRenderer().getMode() == RendererMode.BUILD) {						
						PageParameters params = BuildPage.params4(Context.getBuild().getId(), new String[] {
								Tab.title2id(parentPanel.getRenderer().getCategory().getName()), 
								Tab.title2id(parentPanel.getRenderer().getTabName())});
						params.add("reportset", parentPanel.getReportset());
						setResponsePage(BuildPage.class, params);
					} else if (parentPanel.getRenderer().getMode() == RendererMode.STATISTICS) {
						PageParameters params = StatisticsPage.params4(Context.getConfiguration().getId(),
								new String[] {Tab.title2id(parentPanel.getRenderer().getCategory().getName()), 
								Tab.title2id(parentPanel.getRenderer().getTabName())}, 
								ImmutableMap.<String, String>of("reportset", parentPanel.getReportset()));
						setResponsePage(StatisticsPage.class, params);
					} else {
						// Any mode other than BUILD and STATISTICS stays on the page and relies on
						// the broadcast event to repaint.
						send(parentPanel, Broadcast.DEPTH, new ReportSetChanged(target, 
								parentPanel.getReportset()));
					}
				}
			});
			
			add(reportSetSelector);
		}

		@Override
		public void onConfigure() {
			super.onConfigure();
			List<String> reportsets = getReportSets();
			// Hidden with zero or one report set, since a single choice leaves nothing to select.
			setVisibilityAllowed(reportsets.size()>1);
		}
		
	}
	
	
	/**
	 * Adds this panel to the event's Ajax target for repaint; this relies on the markup id enabled
	 * in the constructor.
	 */
	public void onEvent(ReportSetChanged event) {
		event.getTarget().add(this);
	}

}
