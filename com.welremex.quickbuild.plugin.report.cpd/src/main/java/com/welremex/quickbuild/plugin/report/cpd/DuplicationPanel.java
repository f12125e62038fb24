/*
 * Renders one duplication row of the report table. It lists the files and start lines that hold
 * the duplicated code and shows the code fragment as highlighted HTML. For each file it offers a
 * popup link that opens the full source with the duplicated range marked. It reads the
 * duplicateFiles, codefragment and lines values that CPDProcessor wrote into the row held by the
 * ItemContext model.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.web.ImageLinkPanel;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.web.page.error.ErrorMessagePage;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class DuplicationPanel extends Panel {

	private static final long serialVersionUID = 1L;

	public DuplicationPanel(String id, IModel<ItemContext> model) {
		super(id, model);
		DataRow row = getRow();
		@SuppressWarnings("unchecked")
		List<DuplicateFile> files = (List<DuplicateFile>)row.getValue("duplicateFiles");

		// With no files the whole panel is hidden rather than shown empty.
		if (files.isEmpty()){
			this.setVisible(false);
		} else {
			this.add(new FilesView("fileInfo", files));
			
			String codefragment = row.getValueAsString("codefragment");
			WebMarkupContainer sourceContainer = new WebMarkupContainer("sourceContainer");
			this.add(sourceContainer);
			
			// Without a fragment the file list still shows, but the source block is hidden.
			if (StringUtils.isEmpty(codefragment)){
				sourceContainer.setVisible(false);
			} else {
				// Only the first file's extension chooses the highlighting, e.g. a path ending in
				// .java gives "java".
				DuplicateFile file = files.get(0);
				String extension = FilenameUtils.getExtension(file.getPath());
				String html = ReportHelper.renderSource(codefragment, extension);
				// Escaping is turned off so the result of renderSource is inserted as HTML rather
				// than shown as literal text.
				sourceContainer.add(new Label("source", html).setEscapeModelStrings(false));
			}
		}
	}
	
	/**
	 * The panel's model object is the ItemContext that carries the row being rendered.
	 */
	private ItemContext getContext(){
		return (ItemContext) this.getDefaultModelObject();
	}
	
	private DataRow getRow(){
		return this.getContext().getDataRow();
	}
	
	private class FilesView extends ListView<DuplicateFile> {

		public FilesView(String id, List<DuplicateFile> list) {
			super(id, list);
		}

		private static final long serialVersionUID = 1L;

		@Override
		protected void populateItem(ListItem<DuplicateFile> item) {
			// The final local lets the link's click handler below open this item's file.
			final DuplicateFile file = (DuplicateFile) item.getDefaultModelObject();
			item.add(new Label("path", file.getPath()));
			item.add(new Label("line", String.valueOf(file.getLine())));
			item.add(new ImageLinkPanel("viewSource", new Model<String>("/images/report/viewsource.gif")){

				private static final long serialVersionUID = 1L;

				@Override
				protected AbstractLink createLink(String id) {
					@SuppressWarnings("serial")
					Link<Void> link = new Link<Void>(id){

						@Override
						public void onClick() {
							doViewSource(file);
						}
					};
					// The source opens in a resizable popup window with scrollbars.
					link.setPopupSettings(new PopupSettings("popup",  PopupSettings.RESIZABLE | PopupSettings.SCROLLBARS));
	                // Users without the VIEW_SOURCE permission still see the path and line, but no
	                // link.
	                link.setVisible(SecurityHelper.hasPermission(ConfigurationPermission.VIEW_SOURCE.name()));
					return link;
				}
				
			}.setRenderBodyOnly(true));
		}
		
	    /**
	     * Loads the file from the current build and shows it in SourceViewPage with the duplicated
	     * range highlighted in one red block.
	     */
	    private void doViewSource(DuplicateFile duplicate) {
	        String fileName = duplicate.getPath();
	    	
			String title = "Source of: " + fileName;
			String sourceType = FilenameUtils.getExtension(fileName);
			List<Block> blocks = new ArrayList<Block>();
			
			List<String> lines = null;
			Build build = Context.getBuild();

			lines = build.readSourceFile(fileName);

            // A null result means the build has no such file, and an empty list leaves nothing to
            // show; either case answers with an error page instead of the viewer.
            if (lines == null) {
                setResponsePage(new ErrorMessagePage("Error", "File not found in repository: " + fileName));
                return; 
            } else if (lines.isEmpty()){
                setResponsePage(new ErrorMessagePage("Error", "The lines of source file " + fileName + " is zero."));
                return;
            }

            DataRow row = getRow();
            // Every copy is marked with the same span, taken from the row's lines value rather
            // than from the individual file.
            Integer totalLines = (Integer)row.getInt("lines");

            Block block = new Block();
			block.setColor("#FF1A00");
			int startLine = duplicate.getLine();
			block.setStartLine(startLine);
			block.setEndLine(startLine + totalLines);
			blocks.add(block);
			
			setResponsePage(new SourceViewPage(title, sourceType, lines.toArray(new String[0]),
					blocks.toArray(new Block[blocks.size()])));
	    }
	}

	/**
	 * Always highlights as Java, whatever file the source came from.
	 */
	public String java2Html(String source) {
		return ReportHelper.renderSource(source, "java");
	}
}
