/*
 * Holds the Maven settings shared by all Maven steps and read at the start of MavenBuildStep.run.
 * mavenExePath and mavenHome choose the executable, and mavenHome is also exported as M2_HOME.
 * mavenOptions come before each step's own options, and resolveEffectivePOM decides whether the
 * effective-POM run that feeds the GAV reports happens. The migrate methods update the stored XML
 * of older setting versions.
 */
package com.welremex.quickbuild.plugin.builder.maven;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.migration.VersionedDocument;

import java.util.Stack;

import org.dom4j.Element;

@ScriptApi("Global settings for Maven.")
public class MavenSetting {

	/**
	 * Used both to build the executable path under its bin directory and as the M2_HOME value;
	 * null skips both.
	 */
	private String mavenHome;
	
	/**
	 * When non-null, it is used as the executable as is, and mavenHome is not consulted for the
	 * path.
	 */
	private String mavenExePath;
	
	/**
	 * Split into arguments by setLine and placed right after the executable, ahead of any step's
	 * extra options.
	 */
	private String mavenOptions;

	/**
	 * Defaults to true, and migrate2 sets it to true in migrated documents, so both new and
	 * upgraded settings run the effective-POM pass.
	 */
	private boolean resolveEffectivePOM = true;
	
	@Editable(order=50, name="Maven Home", description="Specify Maven Home here if Maven does not exist in your system "
			+ "path or you do not want to use the default Maven. For example: <b>c:\\apache-maven-3.2.1</b>. If "
			+ "specified, this value will be passed as M2_HOME environment variable when executing Maven builds.")
	@Scriptable
	public String getMavenHome() {
		return mavenHome;
	}

	public void setMavenHome(String mavenHome) {
		this.mavenHome = mavenHome;
	}

	@Editable(order=100, name="Maven Executable Path", description="Optionally specify path to Maven executable, for example: "
			+ "<b>c:\\apache-maven-3.2.1\\bin\\mvn.bat</b> You only need to specify Maven executable if it does not "
			+ "reside under $M2_HOME/bin. ")
	@Scriptable
	@ScriptApi("Get maven executable path.")
	public String getMavenExePath() {
		return mavenExePath;
	}

	public void setMavenExePath(String mavenExePath) {
		this.mavenExePath = mavenExePath;
	}

	@Editable(order=200, name="Maven Global Options", description="Optionally specify maven options for all maven build steps."
			+ " Please note that you should NOT specify below options "
			+ "as they'll be determined by QuickBuild for step setting:<br><b>-X, --debug, -q, --quiet, -D, --define</b>")
	@Scriptable
	@ScriptApi("Get maven options")
	public String getMavenOptions() {
		return mavenOptions;
	}

	public void setMavenOptions(String mavenOptions) {
		this.mavenOptions = mavenOptions;
	}
	
	@Editable(order=300, description="Whether or not to resolve effective POM when running maven build step. "
			+ "QuickBuild uses dependency information in effective POM to build the configuration dependency "
			+ "graph in system so that dependent configurations can be triggered automatically upon completion "
			+ "of Maven snapshot build. Generally you should enable this option unless you've encounter some "
			+ "problems when build your Maven projects.")
	public boolean isResolveEffectivePOM() {
		return resolveEffectivePOM;
	}

	public void setResolveEffectivePOM(boolean resolveEffectivePOM) {
		this.resolveEffectivePOM = resolveEffectivePOM;
	}
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		Element element = dom.getRootElement().element("repositoryUrl");
		if (element != null)
			element.detach();
		
		element = dom.getRootElement().element("snapshotRepositoryUrl");
		if (element != null)
			element.detach();
	}
	
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Adds resolveEffectivePOM with the value true to the root of older setting documents.
		dom.getRootElement().addElement("resolveEffectivePOM").setText("true");
	}
}
