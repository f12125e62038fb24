package com.welremex.quickbuild.plugin.report.coverity.generator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.PassthroughReader;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.io.File;
import java.io.IOException;

/**
 * Reads the JSON a Coverity analysis writes with cov-format-errors --json-output-v* into the
 * "issueinfo" report: one row per issue occurrence group (merge key), with its checker, category,
 * impact, file, line and function, how many occurrences it has, and its status against the
 * reference snapshot on the server: ADDED when the issue is not in the reference snapshot,
 * NOT_FIXED when it is.
 */
public class CoverityJsonProcessor extends AbstractProcessor {

	private static final long serialVersionUID = 1L;

	public CoverityJsonProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected AbstractRule createDefaultRule() {
		return new ExpressionRule(category);
	}

	@Override
	protected ResourceReader<?> createDefaultReader() {
		return new PassthroughReader<Object>();
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		File file = resource.getFile();
		if (file == null)
			return;

		JsonNode root;
		try {
			root = new ObjectMapper().readTree(file);
		} catch (JsonProcessingException e) {
			getLogger().warn("Processing resource " + resource + " failed.", e);
			processMalFormedReport(file, e);
			return;
		} catch (IOException e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
		if (root == null || !root.path("issues").isArray()) {
			processMalFormedReport(file, new IllegalArgumentException("No Coverity issues found in " + file.getName()));
			return;
		}

		DataReport report = getContext().getDestReport();
		for (JsonNode issue : root.path("issues")) {
			// Occurrences of one issue share its merge key; only the first of them is recorded,
			// with the occurrence count of the whole group.
			if (issue.path("occurrenceNumberInMK").asInt(1) > 1)
				continue;

			DataRow row = report.addRow();
			row.setValue("cid", issue.path("stateOnServer").path("cid").asText(null));
			row.setValue("mergeKey", issue.path("mergeKey").asText(null));
			row.setValue("checker", issue.path("checkerName").asText(null));
			row.setValue("category", issue.path("checkerProperties").path("category").asText(null));
			row.setValue("impact", issue.path("checkerProperties").path("impact").asText(null));
			row.setValue("description", issue.path("checkerProperties").path("subcategoryShortDescription").asText(null));
			String path = issue.path("strippedMainEventFilePathname").asText(null);
			if (path == null || path.length() == 0)
				path = issue.path("mainEventFilePathname").asText(null);
			row.setValue("file", path);
			row.setValue("line", issue.path("mainEventLineNumber").asInt(0));
			row.setValue("function", issue.path("functionDisplayName").asText(null));
			row.setValue("occurrences", issue.path("occurrenceCountForMK").asInt(1));
			boolean inReference = issue.path("stateOnServer").path("presentInReferenceSnapshot").asBoolean(false);
			row.setValue("status", inReference ? "NOT_FIXED" : "ADDED");
		}
	}

	@Override
	public String getType() {
		return "COVERITY_JSON";
	}
}
