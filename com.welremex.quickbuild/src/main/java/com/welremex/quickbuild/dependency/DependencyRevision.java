/*
 * Carries the dependency entries a resolver picked as a repository revision, with a flag that
 * defaults to true and says whether a failed dependency build fails the dependent build. The
 * migrate methods rewrite older stored XML: the second reads the waitForFinish element the first
 * adds, so they must run in order, and the third adds the flag as true, matching the field
 * default.
 */
package com.welremex.quickbuild.dependency;

import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.repositorysupport.Revision;
import com.welremex.quickbuild.util.StringUtils;

import java.util.List;
import java.util.Stack;

import org.dom4j.Element;

@ScriptApi("The revision class used by QuickBuild repository.")
public class DependencyRevision extends Revision {

	private static final long serialVersionUID = 1L;

	private List<DependencyInfo> value;
	
	// by default the dependent build fails if this dependency build fails
	private boolean failDependentBuildIfIAmFailed = true;
	
	public DependencyRevision() {
	}
	
	public DependencyRevision(List<DependencyInfo> value, boolean failDependentBuildIfIAmFailed) {
		this.value = value;
		this.failDependentBuildIfIAmFailed = failDependentBuildIfIAmFailed;
	}

	@ScriptApi("Get value of the revision.")
	public List<DependencyInfo> getValue() {
		return value;
	}

	public void setValue(List<DependencyInfo> value) {
		this.value = value;
	}

	public boolean isFailDependentBuildIfIAmFailed() {
		return failDependentBuildIfIAmFailed;
	}

	public void setFailDependentBuildIfIAmFailed(boolean failDependentBuildIfIAmFailed) {
		this.failDependentBuildIfIAmFailed = failDependentBuildIfIAmFailed;
	}

	/**
	 * Joins each entry's text with "; " and strips the trailing separator, so two entries give
	 * "configuration:a, build id:1; configuration:b, build id:2".
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (DependencyInfo info: value) {
			buffer.append(info.toString() + "; ");
		}
		return StringUtils.stripEnd(buffer.toString(), "; ");
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("waitForFinish").setText("true");
	}

	/**
	 * Turns a value holding a bare build id into a value holding one nested DependencyInfo element
	 * with that build id and the former root waitForFinish text; the root waitForFinish element is
	 * removed, and the new entry gets no configuration path element.
	 */
	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		Element valueElement = dom.getRootElement().element("value");
		String buildId = valueElement.getTextTrim();
		valueElement.clearContent();

		Element waitForFinishElement = dom.getRootElement().element("waitForFinish");
		String waitForFinish = waitForFinishElement.getTextTrim();
		waitForFinishElement.detach();

		Element dependencyInfoElement = valueElement.addElement("com.welremex.quickbuild.dependency.DependencyInfo");
		dependencyInfoElement.addElement("buildId").setText(buildId);
		dependencyInfoElement.addElement("waitForFinish").setText(waitForFinish);
	}
	
	@SuppressWarnings("unused")
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		dom.getRootElement().addElement("failDependentBuildIfIAmFailed").setText("true");
	}
}
