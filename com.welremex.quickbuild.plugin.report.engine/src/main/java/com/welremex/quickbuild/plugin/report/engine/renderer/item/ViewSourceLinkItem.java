/*
 * Link item that opens a popup page showing a build's source file with highlighted line blocks.
 * Clicking evaluates the file name expression and reads the file from the build. It gets rows
 * either from a query built from the block setting's data source or from the current row.
 * rowsToBlocks turns each row into one or more blocks. The blocks and an optional start line go to
 * the source view page.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.page.error.ErrorMessagePage;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display source code from repository and highlight it with specific color if required.
 * 
 */
@SuppressWarnings("serial")
public class ViewSourceLinkItem extends AbstractLinkItem {
	
	private static final Logger logger = LoggerFactory.getLogger(ViewSourceLinkItem.class);

	/**
	 * Created with the item's category. fromXML fills it in, and setBlockSetting replaces it.
	 */
	private SourceBlockSetting blockSetting = new SourceBlockSetting(getCategory());
	
	public ViewSourceLinkItem(AbstractRenderer renderer) {
		super(renderer);
	}

	@Override
	public String getType() {
		return "VIEW_SOURCE";
	}

	@Override
	public void fromXML(Element element) {
		super.fromXML(element);
		
		// The block-setting element is optional. Without it the default settings remain.
		Element e = (Element) element.selectSingleNode("./block-setting");
		if (e != null) {
			blockSetting.fromXML(e);
		}
	}

	@Override
	protected AbstractLink doCreateLink(String id, ItemContext context) {
		ViewSourceLink link = new ViewSourceLink(id, context);
		// The link opens in a resizable, scrollable window named "popup". The VIEW_SOURCE
		// permission is checked only when the link is created, and it only controls visibility.
		link.setPopupSettings(new PopupSettings("popup", PopupSettings.RESIZABLE
				| PopupSettings.SCROLLBARS));
		link.setVisible(SecurityHelper.hasPermission(
				ConfigurationPermission.VIEW_SOURCE.name()));
		return link;
	}
	
	/**
	 * Keeps the item context captured at link creation, so the click works on that row and build.
	 */
	private class ViewSourceLink extends Link<Void> {

		private ItemContext context;
		
		public ViewSourceLink(String id, ItemContext context) {
			super(id);
			this.context = context;
		}

		@Override
		public void onClick() {
			doViewSource();
		}
		
		protected void doViewSource() {
			Map<String, Object> expressionContext = buildExpressionContext(context);
			ScriptEngine engine = Quickbuild.getInstance(ScriptEngine.class);
			String fileName = "";
			// The utils helper is added before evaluation, so the file name and start line
			// expressions can call it.
			expressionContext.put("utils", ReportUtils.getInstance());
			
			fileName = (String) engine.evaluate(blockSetting.getFileNameExpression(), 
					expressionContext);
			
			if (logger.isDebugEnabled()) {
				logger.debug("View source file: " + fileName);
			}
			
			List<String> lines = null;
			Build build = context.getBuild();
			lines = build.readSourceFile(fileName);
			// A null result means the file was not found. A file with zero lines gets its own
			// error page, and no source page is built in either case.
			if (lines == null) {
				setResponsePage(new ErrorMessagePage("Error", "File not found in repository: " + fileName));
				return;
			}
			
			if (lines.isEmpty()) {
				setResponsePage(new ErrorMessagePage("Error", 
						"The lines of source file " + fileName + " is zero."));
				return;
			}
			
			List<DataRow> rows = null;
			// With a data source configured, rows come from a report loaded from the build's
			// report directory for the session's current report set. The query is built from the
			// expression context. Otherwise the only row is the context's own row.
			if (blockSetting.getDataSource() != null) {
				ReportDataSource dataSource = new ReportDataSource(category);
				dataSource.deepCopy(blockSetting.getDataSource());
				
				// shall we use current report set?
				String currentReportSet = SessionData.get().getReportSet();
				
				ReportCategory category = getCategory();
				File dbDir = category.getReportDirOfBuild(build, currentReportSet);
				SqlBuilder query = dataSource.toQuery(buildExpressionContext(context));

				DataReport report = category.loadReport(dbDir, query);
				rows = report.getRows();
			} else {
				// use row of current context
				rows = Arrays.asList(context.getDataRow());
			}
			
			Block[] blocks = rowsToBlocks(rows);
			String title = fileName;
			String sourceType = FilenameUtils.getExtension(fileName);

			// The start line expression must evaluate to an Integer. Without it the page starts at
			// 0.
			String toLine = blockSetting.getToLine();
			int startLine = 0;
			if (!Strings.isNullOrEmpty(toLine))
				startLine = (Integer) engine.evaluate(toLine, expressionContext);
			
			setResponsePage(createSourceViewPage(title, sourceType, Iterables.toArray(lines, String.class), 
					blocks, startLine));
		}
		
	}
	
	/**
	 * Blocks are transformed from rows of DataReport. This is a template method having
	 * different behavior for different item types.
	 * 
	 * @param rows
	 * 			the data rows describing the blocks.
	 * @return
	 * 			the blocks we want to highlight
	 */
	@SuppressWarnings("deprecation")
	protected Block[] rowsToBlocks(List<DataRow> rows) {
		// Rows are processed in order and their blocks are joined in that order. A row can add
		// zero, one or many blocks when a blocks expression is set, and exactly one otherwise.
		List<Block> blocks = Lists.newArrayList();
		
		ScriptEngine engine = Quickbuild.getInstance(ScriptEngine.class);
		for (DataRow row : rows) {
			Map<String, Object> rowMap = row.toMap();
			
			// Each row's map gets the utils helper, matching the context used for the file name.
			rowMap.put("utils", ReportUtils.getInstance());
			
			if (blocksDefined()) {
				List<Block> tmpBlocks = Lists.newArrayList(getLineBlocks(engine, rowMap));
				
				// Colour and message expressions are evaluated again for each block using the
				// row's map, so every block from one row gets the same values. Here the colour is
				// always evaluated, even when it starts with '#'. An empty message leaves the
				// block's own message in place.
				if (!StringUtils.isEmpty(blockSetting.getColorExpression()) 
						|| !StringUtils.isEmpty(blockSetting.getMessageExpression())) {
					for (Block block: tmpBlocks) {
						if (!StringUtils.isEmpty(blockSetting.getColorExpression())) {
							String color = (String) engine.evaluate(blockSetting.getColorExpression(), rowMap);
							block.setColor(color);
						}
						if (!StringUtils.isEmpty(blockSetting.getMessageExpression())) {
							String message = (String) engine.evaluate(blockSetting.getMessageExpression(), rowMap);
							if (!StringUtils.isEmpty(message))
								block.setMessage(message);
						}
					}
				}
				
				blocks.addAll(tmpBlocks);
			} else {
				Block block = createLineBlock(engine, rowMap);
				
				blocks.add(block);
			}
			
		}
		
		return Iterables.toArray(blocks, Block.class);
	}
	
	/**
	 * Separate factory method, so a subclass can supply its own page type.
	 */
	protected SourceViewPage createSourceViewPage(String title, String sourceType, 
			String[] lines, Block[] blocks, int startLine) {
		return new SourceViewPage(title, sourceType, lines, blocks, startLine);
	}
	
	public boolean blocksDefined() {
		return !StringUtils.isEmpty(blockSetting.getBlocksExpression());
	}
	
	@SuppressWarnings("unchecked")
	protected List<Block> getLineBlocks(ScriptEngine engine, Map<String, Object> expressionContext) {
		Object value = engine.evaluate(blockSetting.getBlocksExpression(), 
				expressionContext);
		if (value == null) {
			return Collections.emptyList();
		} else if (value instanceof Block) {
			return Arrays.asList((Block) value);
		} else if (value instanceof List) {
			return (List<Block>) value;
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Start and end lines default to 0 when their expressions are empty. Both expressions must
	 * evaluate to an Integer.
	 */
	protected Block createLineBlock(ScriptEngine engine, Map<String, Object> context) {
		Integer startLine = 0;
		if (!StringUtils.isEmpty(blockSetting.getStartLineExpression())) {
			startLine = (Integer) engine.evaluate(
					blockSetting.getStartLineExpression(), context);
		}
		
		Integer endLine = 0;
		if (!StringUtils.isEmpty(blockSetting.getEndLineExpression())) {
			endLine = (Integer) engine.evaluate(
					blockSetting.getEndLineExpression(), context);
		}
		
		String color = null;
		// HTML color literals such as "#00FF00" are used directly without evaluation
		if (!StringUtils.isEmpty(blockSetting.getColorExpression()) 
				&& blockSetting.getColorExpression().charAt(0) == '#') {
			color = blockSetting.getColorExpression();
		} else if (!StringUtils.isEmpty(blockSetting.getColorExpression())) {
			color = (String) engine.evaluate(blockSetting.getColorExpression(), context);
		}
		
		// strip the leading '#'
		if (!Strings.isNullOrEmpty(color) && color.charAt(0) == '#') {
			// For example, "#00FF00" becomes "00FF00", whether it came from a literal or an
			// evaluated expression.
			color = color.substring(1);
		}
		
		String message = null;
		if (!StringUtils.isEmpty(blockSetting.getMessageExpression())) {
			message = (String) engine.evaluate(blockSetting.getMessageExpression(), context);
		}
		
		// The message stays null when no message expression is set.
		return new Block(startLine, endLine, color, message);
	}

	public SourceBlockSetting getBlockSetting() {
		return blockSetting;
	}

	public void setBlockSetting(SourceBlockSetting blockSetting) {
		this.blockSetting = blockSetting;
	}

}
