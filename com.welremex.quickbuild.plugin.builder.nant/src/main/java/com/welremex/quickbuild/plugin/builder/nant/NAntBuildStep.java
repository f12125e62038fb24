/*
 * Runs NAnt as a build step. getBuildCmd turns the configured fields into a command line, and
 * getWorkingDir derives the working directory from the build script's location. run then executes
 * the command, sending standard output to the info log and standard error to the warn log, and
 * stores the exit code in returnCode for scripts to read. The step fails unless the exit code is
 * zero and some output line contains "BUILD SUCCEEDED". migrate1 and migrate2 rewrite an older
 * stored element tree of this step into the current field names.
 */
package com.welremex.quickbuild.plugin.builder.nant;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Property;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Advanced;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.tools.ant.types.Environment;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="NAnt", category="Build", 
		description="Configure a NAnt based build step here. By default, QuickBuild executes \"nant.exe\" to run " +
				"this build step, and expects this file to be on the system path. If not, you will need to specify path to this file by " +
				"configuring the NAnt plugin through the plugin management page.")
@ScriptApi("This step calls NAnt to build projects.")
public class NAntBuildStep extends Step {

	private static final long serialVersionUID = 1L;

	private String workingPath;
	
	private String buildScriptPath;
	
	private String buildTargets;

	private List<Property> environments = new ArrayList<>();

	private List<Property> buildProperties = new ArrayList<>();

	private String extraNAntOptions;
	
	/**
	 * Set only by run, from the process exit code, so it reads 0 until run has executed the
	 * command.
	 */
	private int returnCode;
	
	@Editable(order=1100, name="NAnt Build File", 
			description="Specify the path to NAnt build file. A non-absolute path is considered to be relative to the workspace.")
	@NotEmpty
	@ScriptApi("Get NAnt build file path.")
	@Scriptable
	public String getBuildScriptPath() {
		return buildScriptPath;
	}

	public void setBuildScriptPath(String buildScriptPath) {
		this.buildScriptPath = buildScriptPath;
	}
	
	@Editable(order=1200, description="Specify the targets to build. Use space to separate different targets " +
			"(target name containing spaces should be quoted in order not to be interpreted as multiple targets)")
	@ScriptApi("Get build targets. Null if not specified.")
	@Scriptable
	public String getBuildTargets() {
		return buildTargets;
	}

	public void setBuildTargets(String buildTargets) {
		this.buildTargets = buildTargets;
	}

	@Editable(order=1300, description="Define build properties here to pass into the build script. "
			+ "For example, you may pass version of current build as property <i>buildVersion</i> by specifying " 
			+ "property name as <i>buildVersion</i> and property value as <i>${build.version}</code></i>."
			+ "<br><b>NOTE:</b> Properties with blank value will be ignored.")
	@ScriptApi("Get list of properties passed to NAnt build process.")
	public List<Property> getBuildProperties() {
		return buildProperties;
	}

	public void setBuildProperties(List<Property> buildProperties) {
		this.buildProperties = buildProperties;
	}
	
	@Editable(order=1400, name="Working Directory", description="Optionally specify working directory for NAnt command. "
			+ "A non-absolute path is considered to be relative to the directory containing the build script specified above."
			+ " If not specified, the directory containing the build script will be used as working directory.")
	@ScriptApi("Get working directory path of NAnt command. Null if the directory containing the build script is used as working directory.")
	@Scriptable
	public String getWorkingPath() {
		return workingPath;
	}

	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}
	
	@Editable(order=1500, description="Optionally specify extra NAnt options. Please note that you should " +
			"not specify following options as they'll be added by Quickbuild based on other settings:<br>" +
			"<b>-f, -buildfile, -file</b>")
	@ScriptApi("Get extra NAnt options. Null if not specified.")
	@Scriptable
	@Advanced
	public String getExtraNAntOptions() {
		return extraNAntOptions;
	}

	public void setExtraNAntOptions(String extraNAntOptions) {
		this.extraNAntOptions = extraNAntOptions;
	}
	
	@Editable(name="Environment Variables", order=1600, description="Specify environment variables for NAnt execution. "
			+ "For example, you may store version of current build into environment variable <i>buildVersion</i> by specifying " 
			+ "variable name as <i>buildVersion</i> and variable value as <i>${build.version}</code></i>."
			+ "<br><b>NOTE:</b> Environment variables with blank value will be ignored.")
	@ScriptApi("Get defined environment variables when executing the build command.")
	public List<Property> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<Property> environments) {
		this.environments = environments;
	}

	@ScriptApi("Get return code of NAnt command.")
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Arguments are added in a fixed order: extra options first, then one -D:name=value per
	 * property, then an optional verbosity flag, then -buildfile, and targets last.
	 */
	private Commandline getBuildCmd() {
		Commandline cmdline = new Commandline();
		cmdline.setExecutable(getNAntExecutable());
		
		if (StringUtils.isNotBlank(getExtraNAntOptions()))
			cmdline.createArgument().setLine(getExtraNAntOptions());
		
		for (Property property: getBuildProperties()) {
			// Properties with a blank value are skipped. A property named buildVersion with value
			// 1.2 becomes the single argument -D:buildVersion=1.2.
			if (StringUtils.isNotBlank(property.getValue()))
				cmdline.createArgument().setValue("-D:" + property.getName() + "=" + property.getValue());
		}
		
		String cmdLineDescription = cmdline.describe();
		// A verbosity flag is added only if the user has not already supplied one. Each pattern
		// needs whitespace before the flag and whitespace or the end after it, so extra options of
		// "-verbose" suppress the automatic flag, while a token such as "-quietly" does not.
		if (!cmdLineDescription.matches(".*\\s(-q|-quiet)($|\\s.*)") && !cmdLineDescription.matches(".*\\s(-v|-verbose)($|\\s.*)") &&
				!cmdLineDescription.matches( ".*\\s-debug($|\\s.*)")) {
			// If info logging is off, the -q flag asks NAnt for quiet output. If debug logging is
			// on, the -v flag asks for verbose output. When info is on but debug is off, no flag
			// is added.
			if (!Context.getLogger().isInfoEnabled())
				cmdline.createArgument().setValue("-q");
			else if (Context.getLogger().isDebugEnabled())
				cmdline.createArgument().setValue("-v");
		}
		
		// A relative script path is resolved against the workspace directory. getWorkingDir
		// repeats this same resolution, so both methods agree on the script's location.
		File buildScriptFile = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getBuildScriptPath());
		
		cmdline.createArgument().setValue("-buildfile:" + buildScriptFile.getAbsolutePath());
		
		if (StringUtils.isNotBlank(getBuildTargets()))
			cmdline.createArgument().setLine(getBuildTargets());
		
		return cmdline;
	}

	private File getWorkingDir() {
		File buildScriptFile = FileUtils.resolvePath(Context.getConfiguration().getWorkspaceDir(), getBuildScriptPath());
		// A relative working path is resolved against the directory that holds the build script,
		// not against the workspace.
		return FileUtils.resolvePath(buildScriptFile.getParentFile(), getWorkingPath());
	}
	
	private String getNAntExecutable() {
		// A configured executable path is used as given. When it is null, the bare "nant.exe" is
		// used, which must then be found on the system path.
		String nantExe = ((NAntSetting) getPlugin().getSetting(true)).getNantExecutablePath();
		if (nantExe == null)
			nantExe = "nant.exe";
		return nantExe;
	}
	
	@Override
	public void run() {
		Commandline cmdline = getBuildCmd();
		Environment env = new Environment();
		// As with build properties, environment entries with a blank value are not passed to the
		// process.
		for (Property each: getActualEnvironments(getEnvironments())) {
			if (StringUtils.isNotBlank(each.getValue())) {
				Environment.Variable var = new Environment.Variable();
				var.setKey(each.getName());
				var.setValue(each.getValue());
				env.addVariable(var);
			}
		}

		// The flag is held in a one-element array so that the anonymous consumers below can set it
		// from inside their methods. The success marker is looked for on both output and error
		// streams.
		final boolean[] containsBuildSucceededMsg = new boolean[] {false};
		
		returnCode = cmdline.execute(getWorkingDir(), env, new LineConsumer() {
			
			@Override
			public void consume(String line) {
				Context.getLogger().info(line);
				if (line.contains("BUILD SUCCEEDED"))
					containsBuildSucceededMsg[0] = true;
			}
			
		}, new LineConsumer() {

			@Override
			public void consume(String line) {
				Context.getLogger().warn(line);
				if (line.contains("BUILD SUCCEEDED"))
					containsBuildSucceededMsg[0] = true;
			}
			
		}).getReturnCode();
		
		// Both conditions are required. An exit code of 0 with no "BUILD SUCCEEDED" line fails,
		// and so does the marker with a nonzero code.
		if (!containsBuildSucceededMsg[0] || returnCode != 0)
			throw new QuickbuildException("NAnt build failed.");
	}

	/**
	 * When nantWorkingPath is present, its trimmed text moves into a new workingPath element
	 * appended at the end of the root. When it is absent, the document is left unchanged.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement().element("nantWorkingPath");
		if (element != null) {
			element.detach();
			dom.getRootElement().addElement("workingPath").setText(element.getTextTrim());
		}
	}

	/**
	 * Removes commandSuccessCondition and renames environmentVariables to environments.
	 */
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		Element root = dom.getRootElement();
		root.element("commandSuccessCondition").detach();
		root.element("environmentVariables").setName("environments");
		
		// A non-empty version stack loses its top entry. An empty stack instead gets two zeros
		// pushed onto it.
		if (!versions.empty())
			versions.pop();
		else {
			versions.push(0);
			versions.push(0);
		}
	}

}
