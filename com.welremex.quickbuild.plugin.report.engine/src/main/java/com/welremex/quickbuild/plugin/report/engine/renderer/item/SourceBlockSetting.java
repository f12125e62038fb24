package com.welremex.quickbuild.plugin.report.engine.renderer.item;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.AbstractCategoryItem;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import org.dom4j.Element;

/**
 * How a source view finds its file and the blocks to highlight: the file name expression, and
 * either a blocks expression or start/end line expressions with color and message, evaluated per
 * row. The rows come from the block data source, or else from the row of the clicked item.
 */
public class SourceBlockSetting extends AbstractCategoryItem {

	private static final long serialVersionUID = 1L;

	@Alias(name="fileName")
	private String fileNameExpression;
	
	@Alias(name="blocks")
	private String blocksExpression;
	
	@Alias(name="startLine")
	private String startLineExpression;
	
	@Alias(name="endLine")
	private String endLineExpression;
	
	@Alias(name="color")
	private String colorExpression;
	
	@Alias(name="message")
	private String messageExpression;
	
	/**
	 * Expression giving the line the view scrolls to.
	 */
	@Alias
	private String toLine;
	
	private ReportDataSource dataSource;

	public SourceBlockSetting(ReportCategory category) {
		super(category);
	}

	public String getType() {
		return "BLOCK_SETTING";
	}

	@Override
	public String getElementName() {
		return "block-setting";
	}

	@Override
	public void fromXML(Element node) {
		super.fromXML(node);
		Element e = node.element("data-source");
		if (e != null) {
			dataSource = new ReportDataSource(category);
			dataSource.fromXML(e);
		}
	}

	public String getFileNameExpression() {
		return fileNameExpression;
	}

	public void setFileNameExpression(String fileNameExpression) {
		this.fileNameExpression = fileNameExpression;
	}

	public String getBlocksExpression() {
		return blocksExpression;
	}

	public void setBlocksExpression(String blocksExpression) {
		this.blocksExpression = blocksExpression;
	}

	public String getStartLineExpression() {
		return startLineExpression;
	}

	public void setStartLineExpression(String startLineExpression) {
		this.startLineExpression = startLineExpression;
	}

	public String getEndLineExpression() {
		return endLineExpression;
	}

	public void setEndLineExpression(String endLineExpression) {
		this.endLineExpression = endLineExpression;
	}

	public String getColorExpression() {
		return colorExpression;
	}

	public void setColorExpression(String colorExpression) {
		this.colorExpression = colorExpression;
	}

	public String getMessageExpression() {
		return messageExpression;
	}

	public void setMessageExpression(String messageExpression) {
		this.messageExpression = messageExpression;
	}

	public String getToLine() {
		return toLine;
	}

	public void setToLine(String toLine) {
		this.toLine = toLine;
	}

	public ReportDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(ReportDataSource dataSource) {
		this.dataSource = dataSource;
	}

}
