/*
 * Adds a view-source link to report rows that have a fileName, and renders the opened source as an
 * HTML table annotated with per-line coverage. Blocks given to the page are treated as JacocoLine
 * values. Lines before, inside and after each block are emitted in order. The hits cell and the
 * row border are coloured by the plugin setting's coverage colour, and the code text is tinted
 * with a pale variant of the level colours. At render time, the page looks up the build by id to
 * read its configuration's JacocoPluginSetting.
 */
package com.welremex.quickbuild.plugin.report.jacoco.renderer;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.ItemContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.item.ViewSourceLinkItem;
import com.welremex.quickbuild.plugin.report.engine.util.CoverageLevel;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoLine;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPluginSetting;
import com.welremex.quickbuild.web.page.source.Block;
import com.welremex.quickbuild.web.page.source.SourceViewPage;

import java.awt.Color;
import java.util.List;

public class JacocoViewSourceLinkItem extends ViewSourceLinkItem {

	private static final long serialVersionUID = 1L;

	public JacocoViewSourceLinkItem(AbstractRenderer renderer) {
		super(renderer);
	}
	
	@Override
	public boolean isEnabled(ItemContext context) {
		// The link is enabled only when fileName is non-null and non-empty, that is, when findFile
		// resolved a source path during parsing.
		return !Strings.isNullOrEmpty(context.getDataRow().getString("fileName"));
	}
	
	private class JacocoSourceViewPage extends SourceViewPage {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Only the id is kept; renderContent looks the build up again through BuildManager every
		 * time it renders.
		 */
		final Long buildId;
		
		JacocoSourceViewPage(long buildId, String title, String sourceType, String[] lines, Block[] blocks, int startLine) {
			super(title, sourceType, lines, blocks, startLine);
			
			this.buildId = buildId;
		}
		
		@Override
		protected String renderContent(String[] lines, Block[] blocks) {
			StringBuffer sb = new StringBuffer();
			Build build = BuildManager.instance.get(buildId);
			JacocoPluginSetting setting = JacocoPluginSetting.get(build.getConfiguration());
			List<CoverageLevel> lightLevels = lightColorLevels(setting);
			
			int i = 1;
			sb.append("<table>");
			if (blocks.length > 0) {
				for (Block block : blocks) {
					// Emits the lines before the block with an empty hits cell. The length check
					// stops blocks that point past the end of the file from indexing out of range.
					while (i < block.getStartLine() && i <= lines.length) {
						sb.append("<tr>");
						sb.append("<td class='line-no'><a name='" + i + "'>" + i + "</td>");
						sb.append("<td class='hits'></td>");
						sb.append("<td class='line-content'>" + lines[i-1] + "</td>");
						sb.append("</tr>");
						i++;
					}

					// Every block must be a JacocoLine, or the cast throws ClassCastException.
					JacocoLine each = (JacocoLine) block;
					String color = getColor(each, setting);
					String message = escapeMessage(each.toString());
					while (i <= each.getEndLine() && i <= lines.length) {
						sb.append("<tr>");
						sb.append("<td class='line-no'>").append("<a name='" + i + "'>" + i + "</td>");
						sb.append("<td class='hits' style='background-color: " + color + "'>")
								.append("<div class='with-msg' ")
								.append("title=\"" + message + "\">");

						// Only a block's first line shows a percentage, and branch coverage takes
						// precedence. A line with 1 of 2 branches covered shows 50% even if all
						// its instructions ran. Fully covered lines and lines with no counts show
						// blank padding.
						if (i == each.getStartLine()) {
							if (each.getBranchesTotal() > 0 && each.getBranchCoverage() < 1)
								sb.append(DataTypes.PERCENT.asString(each.getBranchCoverage()));
							else if (each.getInstructionsTotal() > 0 && each.getInstructionCoverage() < 1) 
								sb.append(DataTypes.PERCENT.asString(each.getInstructionCoverage()));
							else
								sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
						} else {
							sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
						}
						
						// The tint comes from the lightened levels, chosen by the same
						// branch-or-instruction rule as getColor.
						String colorfulLine = "<span style='background:" + getBackgroundColor(each, lightLevels) + "'>" 
								+ lines[i-1] + "</span>";
						sb.append("</div>").append("</td>");
						sb.append("<td class='line-content' style='border-color: " + color + "'>" + colorfulLine + "</span>" + "</td>");
						sb.append("</tr>");
						i++;
					}
				}
			}
			// Emits the lines after the last block. The hits column appears only when blocks
			// exist, so a file with no coverage data is shown as two-column rows.
			while (i <= lines.length) {
				sb.append("<tr>");
				sb.append("<td class='line-no'><a name='" + i + "'>" + i + "</td>");
				if (blocks.length > 0)
					sb.append("<td class='hits'></td>");
				sb.append("<td class='line-content'>" + lines[i-1] + "</td>");
				sb.append("</tr>");
				i++;
			}
			
			sb.append("</table>");
			return sb.toString();
		}
		
	}
	
	@Override
	protected SourceViewPage createSourceViewPage(String title, String sourceType, String[] lines, Block[] blocks, int startLine) {
		// Captures the id of the build current in Context when the page is created.
		return new JacocoSourceViewPage(Context.getBuild().getId(), title, sourceType, lines, blocks, startLine);
	}
	
	/**
	 * Returns the first level whose threshold is at most coverage, so levels must be ordered by
	 * descending threshold, as lightColorLevels builds them. With thresholds 0.8, 0.6, 0.4 and 0,
	 * a coverage of 0.65 returns the second level. Coverage below every threshold throws
	 * IllegalArgumentException.
	 */
	static CoverageLevel getLevel(double coverage, List<CoverageLevel> levels) {
		for (CoverageLevel each : levels) {
			if (coverage >= each.getThreshold())
				return each;
		}
		throw new IllegalArgumentException("Invalid coverage level definition " + levels + ", coverage: " + coverage);
	}
	
	private String getBackgroundColor(JacocoLine line, List<CoverageLevel> levels) {
		CoverageLevel level;
		if (line.getBranchesTotal() > 0)
			level = getLevel(line.getBranchCoverage(), levels);
		else
			level = getLevel(line.getInstructionCoverage(), levels);
		
		return level.getColor();
	}
	
	/**
	 * Copies the high, medium, normal and low levels in that order, keeping each name and
	 * threshold but lightening its colour. The result is immutable.
	 */
	private List<CoverageLevel> lightColorLevels(JacocoPluginSetting setting) {
		List<CoverageLevel> levels = Lists.newArrayList();
		
		CoverageLevel level = setting.getLevelHigh();
		String c = level.getColor();
		String high = getLightColor(c);
		levels.add(new CoverageLevel(level.getLevelName(), level.getThreshold(), high));
		
		level = setting.getLevelMedium();
		c = level.getColor();
		String medium = getLightColor(c);
		levels.add(new CoverageLevel(level.getLevelName(), level.getThreshold(), medium));
		
		level = setting.getLevelNormal();
		String normal = getLightColor(level.getColor());
		levels.add(new CoverageLevel(level.getLevelName(), level.getThreshold(), normal));
		
		level = setting.getLevelLow();
		String low = getLightColor(level.getColor());
		levels.add(new CoverageLevel(level.getLevelName(), level.getThreshold(), low));
		
		return ImmutableList.copyOf(levels);
	}
	
	/**
	 * Accepts colours with or without a leading '#'. Brightness rises by 0.4, capped at 0.98, and
	 * saturation falls by 0.7, floored at 0.1. For example, #ff0000 (saturation 1, brightness 1)
	 * becomes hue 0, saturation 0.3, brightness 0.98, which is #faafaf.
	 */
	private String getLightColor(String c) {
		if (!c.startsWith("#")) {
			c = "#" + c;
		}
		Color color = Color.decode(c);
		
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		
		float[] hsbvals = new float[3];
		Color.RGBtoHSB(r, g, b, hsbvals);
		
		// brighten and desaturate to get a pale tint for line backgrounds
		float bright = Math.min(hsbvals[2] + 0.4f, 0.98f);
		float s = Math.max(hsbvals[1] - 0.7f, 0.1f);
		color = Color.getHSBColor(hsbvals[0], s, bright);
		return toCssColor(color);
	}
	
	/**
	 * Writes two lowercase hex digits per channel, e.g. RGB (250, 175, 175) gives "#faafaf"; any
	 * alpha value is dropped.
	 */
	public static String toCssColor(Color color) {
	    int r = color.getRed();
	    int g = color.getGreen();
	    int b = color.getBlue();
	    return String.format("#%02x%02x%02x", r, g, b);
	}
	
	/**
	 * Branch coverage decides the colour when the line has branches; otherwise instruction
	 * coverage decides it.
	 */
	private String getColor(JacocoLine line, JacocoPluginSetting setting) {
		double instructionCoverage = line.getInstructionCoverage();
		double branchCoverage = line.getBranchCoverage();
		if (line.getBranchesTotal() > 0) 
			return setting.getCoverageColor(branchCoverage);
		else
			return setting.getCoverageColor(instructionCoverage);
	}
}
