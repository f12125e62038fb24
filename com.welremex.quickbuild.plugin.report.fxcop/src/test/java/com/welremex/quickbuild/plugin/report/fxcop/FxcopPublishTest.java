/*
 * Publishes an FxCop report with three issues on type Calc.Adder, two in one message on member Add
 * and one on the type itself, and checks what is stored. Levels CriticalWarning, Error and Warning
 * each count once, and the single class row's Issues column holds 3, so member and type issues are
 * added together.
 */
package com.welremex.quickbuild.plugin.report.fxcop;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class FxcopPublishTest {

	@Test
	public void publishStoresIssuesByLevel() throws Exception {
		ReportCategory category = new FxcopPlugin().getReportCategory();
		// "*.xml" matches the one file written, fxcop.xml.
		File db = ReportTests.publish(category, "*.xml", "fxcop.xml",
				"<FxCopReport Version='10.0'><Targets><Target Name='C:\\b\\Calc.dll'><Modules><Module Name='calc.dll'><Namespaces><Namespace Name='Calc'><Types>"
						+ "<Type Name='Adder' Kind='Class' Accessibility='Public' ExternallyVisible='True'><Members><Member Name='#Add(System.Int32)' Kind='Method' Static='False' Accessibility='Public' ExternallyVisible='True'><Messages>"
						+ "<Message TypeName='ValidateArgumentsOfPublicMethods' Category='Microsoft.Design' CheckId='CA1062' Status='Active' Created='2026-01-01' FixCategory='NonBreaking'>"
						+ "<Issue Certainty='95' Level='CriticalWarning' Path='c:\\src' File='Adder.cs' Line='10'>Validate parameter 'a'</Issue>"
						+ "<Issue Certainty='75' Level='Warning'>Validate parameter 'b'</Issue></Message>"
						+ "</Messages></Member></Members><Messages>"
						+ "<Message TypeName='IdentifiersShouldBeSpelledCorrectly' Category='Microsoft.Naming' CheckId='CA1704' Status='Active' FixCategory='Breaking'>"
						+ "<Issue Certainty='75' Level='Error'>Correct the spelling of 'Adder'</Issue></Message>"
						+ "</Messages></Type></Types></Namespace></Namespaces></Module></Modules></Target></Targets>"
						+ "<Rules><Rule TypeName='ValidateArgumentsOfPublicMethods' Category='Microsoft.Design' CheckId='CA1062'><Name>Validate arguments</Name></Rule></Rules></FxCopReport>");
		assertEquals("{CriticalWarning=1, Error=1, Warning=1}", ReportTests.count(category, db, "issues", "Level"));
		// One class row, whose Issues value is 3.
		assertEquals("{3=1}", ReportTests.count(category, db, "classes", "Issues"));
	}
}
