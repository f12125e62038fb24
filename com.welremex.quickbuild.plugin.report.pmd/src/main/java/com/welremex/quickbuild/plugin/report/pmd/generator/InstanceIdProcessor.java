/*
 * Stamps every violation row in the generator's destination report with an "instanceId". Each
 * row's file name is resolved against the current build's workspace and, when the file exists,
 * rewritten relative to it. The source lines are read and cached while consecutive rows name the
 * same file. Rows are changed in place and the report is set back into the context.
 */
package com.welremex.quickbuild.plugin.report.pmd.generator;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractDataReportProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Element;

/**
 * Calculates an instance id for each violation as the MD5 hash of its file path, 
 * rule, ruleset and the source lines it covers.
 */
public class InstanceIdProcessor extends AbstractDataReportProcessor {

	private static final long serialVersionUID = 1L;

	public InstanceIdProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	public String getType() {
		return "PMD-InstanceId";
	}

	@Override
	protected AbstractRule createDefaultRule() {
		return null;
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
		DataReport destReport = context.getDestReport();
		
		Build build = Context.getBuild();
		
		File workspaceDir = build.getConfiguration().getWorkspaceDir();
		// One-file cache. A file is reread only when a row names a different file or the cached
		// lines are empty, so rows grouped by file read each file once.
		File previousFile = null;
		List<String> lines = Lists.newArrayList();
		
		for (DataRow src: destReport.getRows()) {
			String fileName = src.getValueAsString("fileName");
			File file = new File(fileName);
			if (!file.isAbsolute())
				file = new File(build.getConfiguration().getWorkspaceDir(), fileName);
			String relativePath = fileName;
			if (file.exists()) {
				relativePath = ReportUtils.getRelativePath(file.getAbsolutePath(), workspaceDir.getAbsolutePath());
				src.setValue("fileName", relativePath);
				boolean loadSource = !Objects.equal(previousFile, file) || lines.isEmpty();
				if (loadSource) {
					try {
						lines = FileUtils.readFileAsLines(file);
						previousFile = file;
					} catch (Exception e) {
						// With an IOException cause, the row is skipped without an instance id and
						// the cache is left as it was. Any other failure aborts processing.
						Throwable t = ExceptionUtils.extractException(e, IOException.class);
						if (t != null)
							continue;
						else
							throw Throwables.propagate(e);
					}
				}
			} else {
				// A missing file clears the cache, so the key falls back to line numbers.
				lines = Lists.newArrayList();
				previousFile = null;
			}
			int beginLine = src.getInt("beginLine");
			int endLine = src.getInt("endLine");
			StringBuffer sb = new StringBuffer();
			sb.append(relativePath).append(":")
				.append(src.getString("rule")).append(":")
				.append(src.getString("ruleset"));
			// Line numbers shift when code above moves. Hashing the source text instead keeps the
			// id the same across such edits.
			if (lines.isEmpty())
				sb.append(beginLine).append(":").append(endLine);
			else {
				int end = Math.max(1, Math.min(endLine, lines.size()));
				int start = Math.min(Math.max(0, beginLine-1), end);
				sb.append(Joiner.on('\n').join(lines.subList(start, end)));
			}
			String instanceId = DigestUtils.md5Hex(sb.toString());
			src.setValue("instanceId", instanceId);
		}
		
		context.setDestReport(destReport);
	}

	/**
	 * Nothing is read from XML; this processor keeps no settings of its own.
	 */
	@Override
	public void fromXML(Element el) {
	}
	
}
