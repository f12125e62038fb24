/*
 * Publishes a BugCollection with two bugs through ReportTests and checks what is stored. Bug
 * priority 1 is stored as HIGH and priority 2 as MEDIUM, and the ClassStats rows store className
 * as the simple names A and B rather than com.x.A and com.x.B.
 */
package com.welremex.quickbuild.plugin.report.findbugs;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class FindbugsPublishTest {

	@Test
	public void publishStoresBugsByPriority() throws Exception {
		// Calling ReportTests below loads it, so its PluginManager proxy hands this plugin its
		// default setting.
		ReportCategory category = new FindbugsPlugin().getReportCategory();
		// The pattern is the file's own name, so only that file is published; it holds an NP bug
		// of priority 1 in com.x.A and a Dm bug of priority 2 in com.x.B.
		File db = ReportTests.publish(category, "findbugsXml.xml", "findbugsXml.xml",
				"<BugCollection version='3.0.1' sequence='0' timestamp='1' analysisTimestamp='1' release=''><Project><SrcDir>src</SrcDir></Project>"
						+ "<BugInstance type='NP_NULL_ON_SOME_PATH' priority='1' abbrev='NP' category='CORRECTNESS' instanceHash='h1' instanceOccurrenceNum='0'>"
						+ "<ShortMessage>Possible null dereference</ShortMessage><LongMessage>Possible null pointer dereference of s in com.x.A.run()</LongMessage>"
						+ "<Class classname='com.x.A'><SourceLine classname='com.x.A' sourcefile='A.java' sourcepath='com/x/A.java' start='3' end='9'/></Class>"
						+ "<SourceLine classname='com.x.A' start='5' end='5' sourcefile='A.java' sourcepath='com/x/A.java'/></BugInstance>"
						+ "<BugInstance type='DM_STRING_CTOR' priority='2' abbrev='Dm' category='PERFORMANCE' instanceHash='h2' instanceOccurrenceNum='0'>"
						+ "<ShortMessage>Inefficient String constructor</ShortMessage><LongMessage>com.x.B.make() invokes new String(String)</LongMessage>"
						+ "<Class classname='com.x.B'/><SourceLine classname='com.x.B' start='7' end='7' sourcefile='B.java' sourcepath='com/x/B.java'/></BugInstance>"
						+ "<BugCategory category='CORRECTNESS'><Description>Correctness</Description></BugCategory>"
						+ "<BugPattern type='NP_NULL_ON_SOME_PATH' abbrev='NP' category='CORRECTNESS'><ShortDescription>Possible null</ShortDescription><Details>d</Details></BugPattern>"
						+ "<FindBugsSummary total_classes='2' total_bugs='2' total_size='20' num_packages='1' priority_1='1' priority_2='1'>"
						+ "<FileStats path='com/x/A.java' bugCount='1' size='10'/><FileStats path='com/x/B.java' bugCount='1' size='10'/>"
						+ "<PackageStats package='com.x' total_bugs='2' total_types='2' total_size='20' priority_1='1' priority_2='1'>"
						+ "<ClassStats class='com.x.A' sourceFile='A.java' interface='false' size='10' bugs='1' priority_1='1'/>"
						+ "<ClassStats class='com.x.B' sourceFile='B.java' interface='false' size='10' bugs='1' priority_2='1'/></PackageStats>"
						+ "</FindBugsSummary></BugCollection>");
		// Keys come out sorted, so HIGH is listed before MEDIUM.
		assertEquals("{HIGH=1, MEDIUM=1}", ReportTests.count(category, db, "bugs", "priority"));
		assertEquals("{A=1, B=1}", ReportTests.count(category, db, "classstats", "className"));
	}
}
