/*
 * Derives a snapshot view config spec from a UCM stream, optional baseline selectors and optional
 * load rules, using cleartool queries. getCfgSpec takes the given baselines, or the stream's
 * foundation baselines plus a rule for the latest stream versions, and resolveBaselines walks
 * their dependencies so each component keeps one baseline. For each component it looks up the root
 * directory and label, writes load and element rules, and ends with a fallback rule and any user
 * load rules. The stream baseline getters run lsstream and return comma-joined selectors, which
 * the editor offers as expressions for the baseline field.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(order=200, name="Create View as Necessary Using Stream Info")
@ScriptApi("Create new snapshot view as necessary using UCM stream information.")
public class NewSnapshotViewFromStreamProvider extends NewSnapshotViewProvider {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Captures the label type from a describe line such as "BaselineLbtype -> lbtype:REL1@\pvob1",
	 * giving "REL1"; the greedy group runs to the last @ on the line.
	 */
	private static Pattern labelPattern = Pattern.compile("^\\s*BaselineLbtype\\s*->\\s*lbtype:(.*)@.*");
	
	private String streamSelector;
	
	private String loadRules;
	
	/**
	 * Comma-separated selectors; blank means the stream's latest code is built.
	 */
	private String baselineSelectors;
	
	public NewSnapshotViewFromStreamProvider(ClearCaseRepository repository) {
		super(repository);
	}

	@Override
	@Editable(order=100, description="Specify stream selector, for example <b>project1_Integration@\\pvob1</b>. "
			+ "QuickBuild will derive config spec based on configuration of this stream, the load rules, and "
			+ "baselines (see below). The derived config spec will be used to configure the build snapshot view "
			+ "specified above. The build snapshot view will then be updated to run the build.")
	@NotEmpty
	@ScriptApi("Get stream selector to build against.")
	@Scriptable
	public String getStreamSelector() {
		return streamSelector;
	}

	public void setStreamSelector(String streamSelector) {
		this.streamSelector = streamSelector;
	}

	@Editable(order=200, description="Specify load rules of the build snapshot view with one load rule per line. "
			+ "For example:<br><b>load \\myvob1\\dir1<br>load \\myvob2<br></b>If not specified, QuickBuild "
			+ "will load root directories of all VOB compoents attached to specified baselines (or foundation "
			+ "baselines if <b>baselines</b> property is not specified).")
	@Multiline(6)
	@Scriptable
	@ScriptApi("Get load rules. Null if not specified.")
	public String getLoadRules() {
		return loadRules;
	}

	public void setLoadRules(String loadRules) {
		this.loadRules = loadRules;
	}

	@Editable(order=300, description="Optionally specify baseline selectors to build against, "
			+ "for example: <b>REL1@\\pvob1</b>. Multiple selectors should be separated by comma "
			+ "character, and all baselines specified here should have corresponding labels. If "
			+ "specified, the build snapshot view will be configured to build against exactly "
			+ "the same set of source code marked by these baselines; otherwise, latest code of "
			+ "the stream will be used to run the build.")
	@Expressions({"latest baselines", "${current.latestBaselines}", 
		"recommended baselines", "${current.recommendedBaselines}", 
		"foundation baselines", "${current.foundationBaselines}"})
	@Scriptable
	@ScriptApi("Get baseline selectors. Null if build against latest code.")
	public String getBaselineSelectors() {
		return baselineSelectors;
	}

	public void setBaselineSelectors(String baselineSelectors) {
		this.baselineSelectors = baselineSelectors;
	}

	@ScriptApi("Get all latest baselines of this stream.")
	public String getLatestBaselines() {
		return getStreamBaselines("latest_bls");
	}
	
	@ScriptApi("Get all recommended baselines of this stream.")
	public String getRecommendedBaselines() {
		return getStreamBaselines("rec_bls");
	}
	
	@ScriptApi("Get all foundation baselines of this stream.")
	public String getFoundationBaselines() {
		return getStreamBaselines("found_bls");
	}
	
	@ScriptApi("Get name of the stream without vob suffix.")
	public String getStream() {
		// For "project1_Integration@\pvob1" this gives "project1_Integration", which getCfgSpec
		// puts into the .../stream/LATEST rule.
		return StringUtils.substringBefore(getStreamSelector(), "@");
	}
	
	/**
	 * Depth-first over a stack: the first selector popped for a component wins and only its
	 * dependents are followed. With [X, Y] both in component C, Y is popped first and kept while X
	 * is skipped; Y's dependents are pushed and popped before X, so they also win over X for their
	 * components. Each popped selector costs one lsbl call, plus one more when accepted.
	 */
	private Map<String, String> resolveBaselines(String[] baselineSelectors) {
		Context.getLogger().info("Resolving baseline dependency and overriden...");
		
		Map<String, String> resolvedBaselines = new HashMap<>();
		Stack<String> stack = new Stack<>();
		for (String baselineSelector: baselineSelectors)
			stack.push(baselineSelector);

		while (!stack.empty()) {
			String baselineSelector = stack.pop();
			String component = getBaselineComponent(baselineSelector);
			if (resolvedBaselines.get(component) == null) {
				resolvedBaselines.put(component, baselineSelector);
				for (String dependent: getBaselineDependents(baselineSelector))
					stack.push(dependent);
			}
		}
		
		return resolvedBaselines;
	}
	
	@SuppressWarnings("serial")
	private String getBaselineComponent(String baselineSelector) {
		final String component[] = new String[] {null};
		
		Commandline cmdline = repository.buildCleartoolCmd("lsbl")
				.addArgLine("-fmt %[component]Xp")
				.addArgValue(baselineSelector);
		cmdline.execute(repository.buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				String []fields = line.split("\\s");
				for (int i=0; i<fields.length; i++) {
					String field = fields[i];
					if (!field.trim().equals("")) {
						// Only the first non-blank token counts, and the length of "component:" is
						// cut from its front, so "component:comp1@\pvob1" becomes "comp1@\pvob1".
						component[0] = StringUtils.substring(field.trim(), "component:".length());
						break;
					}
				}
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		// A blank result throws, so every key of the resolved map names a component.
		if (StringUtils.isBlank(component[0])) {
			throw new QuickbuildException("Failed to find associated component for baseline '" 
					+ baselineSelector + "'.");
		}
		return component[0];
	}
	
	@SuppressWarnings("serial")
	private List<String> getBaselineDependents(String baselineSelector) {
		final List<String> dependents = new LinkedList<>();
		
		Commandline cmdline = repository.buildCleartoolCmd("lsbl")
				.addArgLine("-fmt %[depends_on]Xp")
				.addArgValue(baselineSelector);
		cmdline.execute(repository.buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// Every non-blank token is a dependent, with double quotes and the "baseline:"
				// prefix stripped; empty output gives an empty list.
				String []fields = line.split("\\s");
				for (int i=0; i<fields.length; i++) {
					String field = fields[i];
					if (field.trim().length() != 0)
						dependents.add(StringUtils.substring(StringUtils.strip(field.trim(), "\""), "baseline:".length()));
				}
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		
		return dependents;
	}
	
	@SuppressWarnings("serial")
	private String getComponentRootDir(String component) {
		final String rootDir[] = new String[1];
		
		Commandline cmdline = repository.buildCleartoolCmd("lscomp")
				.addArgLine("-fmt %[root_dir]p")
				.addArgValue(component);
		
		cmdline.execute(repository.buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				// Each output line overwrites the previous one, so the last line is kept.
				rootDir[0] = line.trim();
			}
			
		}, new LineConsumer.ErrorLogger()).checkReturnCode();

		// A blank root directory becomes null, which getCfgSpec reads as a component with nothing
		// to load or label.
		if (rootDir[0] != null && rootDir[0].trim().length() == 0)
			rootDir[0] = null;
		if (rootDir[0]!=null)
			rootDir[0] = StringUtils.strip(rootDir[0], "\"");
		return rootDir[0];			
	}
	
	@SuppressWarnings("serial")
	private String getBaselineLabel(String baseline) {
		final String[] label = new String[] {null};
		
		Commandline cmdline = repository.buildCleartoolCmd("describe")
				.addArgValue("baseline:" + baseline);
		
		cmdline.execute(repository.buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				Matcher matcher = labelPattern.matcher(line);
				// If several lines match, the last match wins.
				if (matcher.find())
					label[0] = matcher.group(1).trim();
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();

		// A blank label maps to null so getCfgSpec writes no element rule for that component.
		if (label[0] != null && label[0].trim().length() == 0)
			label[0] = null;
		
		return label[0];
	}
	
	@SuppressWarnings("serial")
	private String getStreamBaselines(String baselineType) {
		final List<String> baselineSelectors = new LinkedList<>();
		
		Commandline cmdline = repository.buildCleartoolCmd("lsstream")
				.addArgLine("-fmt %[" + baselineType + "]Xp")
				.addArgValue(getStreamSelector());
		cmdline.execute(repository.buildCommandEnv(), new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				String []fields = line.split("\\s");
				for (int i=0; i<fields.length; i++) {
					String field = fields[i];
					if (field.trim().length() != 0) {
						// Each non-blank token loses the length of "baseline:" from its front, so
						// "baseline:BL1@\pvob1 baseline:BL2@\pvob1" yields
						// "BL1@\pvob1,BL2@\pvob1".
						baselineSelectors.add(StringUtils.substring(field.trim(), "baseline:".length()));
					}
				}
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		return StringUtils.join(baselineSelectors, ',');
	}

	@ScriptApi("Get the repository object.")
	@Override
	public ClearCaseRepository getRepository() {
		return repository;
	}

	@ScriptApi("Whether or not this is a dynamic view.")
	@Override
	public boolean isDynamic() {
		// Views from this provider are always snapshot views.
		return false;
	}

	@Override
	protected String getCfgSpec() {
		Context.getLogger().info("Deriving config spec...");
		
		// Checked-out versions are selected first, ahead of every baseline rule.
		StringBuffer cfgSpecBuffer = new StringBuffer("element * CHECKEDOUT\n");
		String baselineSelectors[];
		if (StringUtils.isNotBlank(getBaselineSelectors())) {
			baselineSelectors = StringUtils.split(getBaselineSelectors(), ",");
		} else {
			baselineSelectors = StringUtils.split(getFoundationBaselines(), ",");
			// Only without explicit selectors: the foundation baselines then supply loads and
			// labels, and since config spec rules match in order, this earlier rule picks the
			// latest stream versions wherever it applies.
			cfgSpecBuffer.append("element * .../" + getStream() + "/LATEST\n");
		}
		
		Map<String, String> resolvedBaselines = resolveBaselines(baselineSelectors);
		// HashMap order, so component order in the spec can differ between runs; two cleartool
		// calls run per component. For root "\vob1" labelled REL1 this writes "load \vob1" and
		// "element \vob1/... REL1".
		for (Map.Entry<String, String> entry: resolvedBaselines.entrySet()) {
			String component = entry.getKey();
			String baseline = entry.getValue();
			String componentRootDir = getComponentRootDir(component);
			String label = getBaselineLabel(baseline);
			
			if (componentRootDir != null) {
				// User load rules replace the per-component load lines rather than adding to them.
				if (StringUtils.isBlank(getLoadRules()))
					cfgSpecBuffer.append("load " + componentRootDir + "\n");
				if (label != null)
					cfgSpecBuffer.append("element " + componentRootDir + "/... " + label + "\n");
			}
		}
		
		// Fallback for elements that no earlier rule selects.
		cfgSpecBuffer.append("element * /main/0\n");
		if (StringUtils.isNotBlank(getLoadRules()))
			cfgSpecBuffer.append(getLoadRules());

		String cfgSpec = cfgSpecBuffer.toString();
		
		Context.getLogger().info("Derived config spec:\n" + cfgSpec);
		
		return cfgSpec;
	}
	
}
