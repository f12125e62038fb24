package com.welremex.quickbuild.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.welremex.quickbuild.it.TestServer.Page;

/**
 * The report plugins' publish steps: a command step writes result files into the workspace, the publish step stores
 * them in the report engine's store (failing the step by its condition) and the plugin's REST resource answers from
 * it. One configuration serves all builds, as the community licence caps the number of configurations.
 */
public class ReportIT {

	/**
	 * Package prefix of every publisher and aggregator class named here; the tests pass the rest,
	 * such as "junit.JUnitPublisher", and publish prepends this to build the XML element name.
	 */
	private static final String P = "com.welremex.quickbuild.plugin.report.";

	/**
	 * Common body of a step element, formatted with String.format: the %s takes the simple name of
	 * an execute condition class, so the master step gets AllPreviousSiblingStepsSuccessful and
	 * the publish step gets AlwaysExecute.
	 */
	private static final String STEP = "<enabled>true</enabled>"
			+ "<executeCondition class=\"com.welremex.quickbuild.setting.step.executecondition.%s\"/>"
			+ "<nodeMatcher class=\"com.welremex.quickbuild.setting.step.nodematcher.ParentNodeMatcher\"/>"
			+ "<nodePreference class=\"com.welremex.quickbuild.setting.step.nodepreference.PreferLeastLoadedNode\"/>"
			+ "<preExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
			+ "<postExecuteAction class=\"com.welremex.quickbuild.setting.step.executeaction.NoAction\"/>"
			+ "<timeout>0</timeout><disconnectTolerance>0</disconnectTolerance><showLinksInLog>false</showLinksInLog><repetitions/>";

	/**
	 * Set once in createConfiguration and shared by every test and by publish.
	 */
	private static TestServer server;

	/**
	 * Id of the one configuration whose steps publish rewrites before each build; the REST
	 * statistics paths and the statistics page use it too.
	 */
	private static long configuration;

	@BeforeClass
	public static void createConfiguration() throws Exception {
		server = TestServer.get();
		// The command step "true" is only a placeholder, because each call to publish replaces the
		// whole step tree before it runs a build.
		configuration = server.createConfiguration("reports", TestServer.commandStep("true"));
	}

	@AfterClass
	public static void deleteConfiguration() throws Exception {
		// Removes the shared configuration after all tests, so its builds and report rows do not
		// stay on the server used by the other test classes.
		server.rest("DELETE", "/configurations/" + configuration, null);
	}

	/** Runs a build that writes the files (name, content, ...) under r/ and publishes r/* with the publisher and its further fields. */
	private static long publish(String publisher, String version, String failureCondition, String fields, String... files) throws Exception {
		StringBuilder command = new StringBuilder("sh -c 'rm -rf r");
		// Files come as name/content pairs, so i steps by two. An odd number of arguments makes
		// files[i+1] throw before any build runs.
		for (int i=0; i<files.length; i+=2)
			command.append(" && mkdir -p $(dirname ").append(files[i]).append(") && echo ")
					.append(Base64.getEncoder().encodeToString(files[i+1].getBytes(StandardCharsets.UTF_8)))
					.append(" | base64 -d > ").append(files[i]);
		// commandStep yields a step named master; renaming it to make frees that name for the
		// sequential parent defined next, which lists make and publish as its children.
		String make = TestServer.commandStep(command + "'").replace("<name>master</name>", "<name>make</name>");
		// The sequential master runs make, then publish. Its AllChildStepsSuccessful success
		// condition lets a publish step that meets its failure condition turn the whole build
		// FAILED.
		String master = "<com.welremex.quickbuild.stepsupport.SequentialStep version=\"0.15.0.0\"><name>master</name>"
				+ String.format(STEP, "AllPreviousSiblingStepsSuccessful") + "<childStepNames><string>make</string><string>publish</string>"
				+ "</childStepNames><successCondition class=\"com.welremex.quickbuild.setting.step.successcondition.AllChildStepsSuccessful\"/>"
				+ "<environments/></com.welremex.quickbuild.stepsupport.SequentialStep>";
		String publish = "<" + P + publisher + " version=\"" + version + "\"><name>publish</name>" + String.format(STEP, "AlwaysExecute")
				+ "<filePattern>r/*</filePattern><stepFailureCondition>" + failureCondition + "</stepFailureCondition>"
				+ "<stepFailureMessage>Found failed tests</stepFailureMessage>" + fields + "</" + P + publisher + ">";
		// Steps are stored as a map from name to step, so each entry's key must equal the name
		// inside its element for master's childStepNames to find make and publish.
		String steps = "<stepDOMs><entry><string>master</string>" + master + "</entry><entry><string>make</string>" + make
				+ "</entry><entry><string>publish</string>" + publish + "</entry></stepDOMs>";
		// (?s) lets the pattern cross line breaks, and the greedy match covers the whole existing
		// stepDOMs block. quoteReplacement is needed because the command contains "$(dirname", and
		// without it replaceFirst would read "$(" as a group reference and throw.
		server.rest("POST", "/configurations", server.rest("GET", "/configurations/" + configuration, null)
				.replaceFirst("(?s)<stepDOMs>.*</stepDOMs>", Matcher.quoteReplacement(steps)));
		return server.runBuild(configuration);
	}

	@Test
	public void junitPublishFailsOnFailedTestsAndAddsStatisticsPerBuild() throws Exception {
		String passes = "<testcase classname='com.x.ATest' name='passes' time='0.1'/>";
		String skipped = "<testsuite name='com.y.BTest' tests='1' skipped='1'><testcase classname='com.y.BTest' name='later'><skipped/></testcase></testsuite>";
		// First build: TEST-a.xml holds two tests with one failure and TEST-b.xml one skipped
		// test, so the stats read tests 3, failures 1, skips 1. TEST-c.xml is cut off and is
		// expected among the unprocessed records. Its condition, errors + failures > 0, gives 0 +
		// 1 > 0, so the build fails.
		long build = publish("junit.JUnitPublisher", "0.15.2.1.3", "current.errors + current.failures &gt; 0", "",
				"r/TEST-a.xml", "<testsuite name='com.x.ATest' tests='2' failures='1'>" + passes + "<testcase classname='com.x.ATest' name='fails'>"
						+ "<failure type='AssertionError'>expected 1 but was 2</failure></testcase></testsuite>",
				"r/TEST-b.xml", skipped, "r/TEST-c.xml", "<testsuite name='cut off");
		assertEquals("FAILED", server.rest("GET", "/builds/" + build + "/status", null).trim());
		assertTrue(server.rest("GET", "/junit/buildstats/" + build + "/DEFAULT", null).contains("tests=\"3\" errors=\"0\" failures=\"1\" skips=\"1\""));
		assertTrue(server.rest("GET", "/junit/records/tests/" + build + "/DEFAULT", null).contains("expected 1 but was 2"));
		assertTrue(server.rest("GET", "/junit/records/unprocessed/" + build + "/DEFAULT", null).contains("FILE_NAME=\"TEST-c.xml\""));

		// Second build: the same two files, but "fails" now passes. Failures drop to 0, the
		// condition is false, the build succeeds, and the record of that test is marked FIXED
		// against the previous build.
		build = publish("junit.JUnitPublisher", "0.15.2.1.3", "current.errors + current.failures &gt; 0", "",
				"r/TEST-a.xml", "<testsuite name='com.x.ATest' tests='2'>" + passes + "<testcase classname='com.x.ATest' name='fails'/></testsuite>",
				"r/TEST-b.xml", skipped);
		assertEquals("SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
		assertTrue(server.rest("GET", "/junit/records/tests/" + build + "/DEFAULT", null).contains("testName=\"fails\" status=\"PASS\" diffStatus=\"FIXED\""));
		// The per-configuration DEFAULT statistics are expected to hold one row for each of the
		// two builds above. Counting the pieces split on "<row " minus one gives 2. Any other
		// build that published JUnit results into DEFAULT for this configuration would raise that
		// count.
		String statistics = server.rest("GET", "/junit/records/stats/" + configuration + "/DEFAULT", null);
		assertTrue(statistics.contains("buildId=\"" + build + "\" tests=\"3\" errors=\"0\" failures=\"0\""));
		// split yields one more piece than there are separators, so subtracting one counts the
		// "<row " occurrences.
		assertEquals(2, statistics.split("<row ").length - 1);
	}

	/** Per format: REST path, publisher, its data version, file, content, the expected part of the build's stats row. */
	private static final String[][] FORMATS = {
			{"testng", "testng.TestNGPublisher", "0.15.2.1.3", "r/testng-results.xml",
				"<testng-results><suite name='S'><test name='T'><class name='com.x.ATest'><test-method status='PASS' signature='a()' name='a' duration-ms='3'/><test-method status='FAIL' signature='b()' name='b' duration-ms='4'><exception class='java.lang.AssertionError'><message>expected 1</message></exception></test-method></class></test></suite></testng-results>",
				"methods=\"2\" errors=\"1\""},
			{"nunit", "nunit.NUnitPublisher", "0.15.2.1.3", "r/TestResult.xml",
				"<test-results name='t.dll'><test-suite name='t.dll'><results><test-suite name='CalcTest'><results><test-case name='Ns.One.CalcTest.Adds' executed='True' success='True' time='0.010'/><test-case name='Ns.One.CalcTest.Divides' executed='True' success='False' time='0.020'><failure><message>Expected 2</message></failure></test-case></results></test-suite></results></test-suite></test-results>",
				"tests=\"2\" failures=\"1\""},
			{"mbunit", "mbunit.MBUnitPublisher", "0.15.2.1.3", "r/mbunit.xml",
				"<report-result><assemblies><assembly name='Calc.Tests'><namespaces><namespace name='Calc'><fixtures><fixture name='CalcTest'><runs><run name='Adds' result='success' duration='0.01'/><run name='Divides' result='failure' duration='0.02'/></runs></fixture></fixtures></namespace></namespaces></assembly></assemblies></report-result>",
				"runs=\"2\" failures=\"1\""},
			{"mstest", "mstest.MSTestPublisher", "0.15.2.1.0", "r/run.trx",
				"<TestRun xmlns='http://microsoft.com/schemas/VisualStudio/TeamTest/2010'><TestDefinitions><UnitTest id='1'><TestMethod className='Calc.Tests.CalcTest, Calc.Tests' name='Adds'/></UnitTest><UnitTest id='2'><TestMethod className='Calc.Tests.CalcTest, Calc.Tests' name='Divides'/></UnitTest></TestDefinitions><Results><UnitTestResult testId='1' outcome='Passed' duration='00:00:00.0100000'/><UnitTestResult testId='2' outcome='Failed' duration='00:00:00.0200000'/></Results></TestRun>",
				"tests=\"2\" failures=\"1\""},
			{"busted", "busted.BustedPublisher", "0.15.2.1.0", "r/busted.xml",
				"<testsuites><testsuite name='Busted Suite' tests='2' failures='1'><testcase classname='spec.calc_spec' name='adds' time='0.01'/><testcase classname='spec.calc_spec' name='divides'><failure message='Expected 2'>x</failure></testcase></testsuite></testsuites>",
				"tests=\"2\" errors=\"0\" failures=\"1\""},
			{"tap", "tap.TapPublisher", "0.15.2.1.0", "r/calc.tap",
				"1..3\nok 1 - adds\nnot ok 2 - divides\nok 3 - later # SKIP no\n",
				"tests=\"3\" passes=\"1\" failures=\"1\" skips=\"1\""},
			{"boost", "boosttest.BoostTestPublisher", "0.15.2.1.0.0", "r/log.xml",
				"<TestLog><TestSuite name='calc'><TestCase name='adds'><TestingTime>1000</TestingTime></TestCase><TestCase name='divides'><Error>failed</Error></TestCase></TestSuite></TestLog>",
				"tests=\"2\" passes=\"1\" failures=\"1\""},
			{"cobertura", "cobertura.CoberturaPublisher", "0.15.2.1.3", "r/coverage.xml",
				"<coverage line-rate='0.5' branch-rate='0.5'><packages><package name='com.x'><classes><class name='com.x.Calc' filename='com/x/Calc.java' line-rate='0.5' branch-rate='0.5' complexity='2'><methods><method name='add' signature='()V' line-rate='0.5' branch-rate='1'><lines><line number='3' hits='2' branch='false'/><line number='8' hits='0' branch='false'/></lines></method></methods><lines><line number='3' hits='2' branch='false'/><line number='8' hits='0' branch='false'/></lines></class></classes></package></packages></coverage>",
				"linesDetected=\"1\" linesTotal=\"2\""},
			{"clover", "clover.CloverPublisher", "0.15.2.1.0", "r/clover.xml",
				"<coverage generated='1' clover='4.4.1'><project timestamp='1'><metrics statements='2' coveredstatements='1'/><package name='com.x'><metrics statements='2' coveredstatements='1'/><file name='Calc.java' path='/src/com/x/Calc.java'><metrics statements='2' coveredstatements='1'/><class name='Calc'><metrics statements='2' coveredstatements='1' methods='1' coveredmethods='1'/></class><line num='3' count='2' type='stmt'/><line num='4' count='0' type='stmt'/></file></package></project></coverage>",
				"statements=\"2\" coveredStatements=\"1\""},
			{"emma", "emma.EMMAPublisher", "0.15.2.1.3", "r/coverage.xml",
				"<report><data><all name='all classes'><coverage type='line, %' value='50%   (1/2)'/><package name='com.x'><coverage type='line, %' value='50%   (1/2)'/><srcfile name='Calc.java'><coverage type='line, %' value='50%   (1/2)'/><class name='Calc'><coverage type='class, %' value='100% (1/1)'/><coverage type='method, %' value='100% (1/1)'/><coverage type='block, %' value='50%  (2/4)'/><coverage type='line, %' value='50%  (1/2)'/><method name='add (): void'><coverage type='method, %' value='100% (1/1)'/><coverage type='block, %' value='50%  (2/4)'/><coverage type='line, %' value='50%  (1/2)'/></method></class></srcfile></package></all></data></report>",
				"lineDetected=\"1\" lineTotal=\"2\""},
			{"jacoco", "jacoco.JacocoPublisher", "0.15.2.1.0", "r/jacoco.xml",
				"<report name='calc'><package name='com/x'><class name='com/x/Calc' sourcefilename='Calc.java'><method name='add' desc='()V' line='3'><counter type='LINE' missed='1' covered='1'/><counter type='METHOD' missed='0' covered='1'/></method><counter type='LINE' missed='1' covered='1'/><counter type='METHOD' missed='0' covered='1'/><counter type='CLASS' missed='0' covered='1'/></class><sourcefile name='Calc.java'><line nr='3' mi='0' ci='2' mb='0' cb='0'/><line nr='4' mi='2' ci='0' mb='0' cb='0'/><counter type='LINE' missed='1' covered='1'/></sourcefile><counter type='LINE' missed='1' covered='1'/><counter type='METHOD' missed='0' covered='1'/><counter type='CLASS' missed='0' covered='1'/></package><counter type='LINE' missed='1' covered='1'/><counter type='METHOD' missed='0' covered='1'/><counter type='CLASS' missed='0' covered='1'/></report>",
				"lineTotal=\"2\" lineCovered=\"1\""},
			{"ncover", "ncover.NCoverPublisher", "0.15.2.1.3", "r/coverage.xml",
				"<coverage><doc id='1' url='src/Calc.cs'/><module name='Calc.dll'><class signature='Ns.Calc'><method signature='Add()' vc='2' cc='1'><seqpnt vc='2' l='3' el='3' fl='65536' doc='1'/></method><method signature='Unused()' vc='0' cc='1'><seqpnt vc='0' l='9' el='9' fl='65536' doc='1'/></method></class></module></coverage>",
				"symbolCoverage=\"0.5\""},
			{"checkstyle", "checkstyle.CheckStylePublisher", "0.15.2.1.3", "r/checkstyle-result.xml",
				"<checkstyle version='10.0'><file name='src/A.java'><error line='3' severity='error' message='Missing javadoc' source='JavadocCheck'/><error line='7' severity='warning' message='Too long' source='LineLengthCheck'/></file></checkstyle>",
				"violations=\"2\" highs=\"1\" mediums=\"1\""},
			{"pmd", "pmd.PMDPublisher", "0.15.2.1.3", "r/pmd.xml",
				"<pmd><file name='src/com/x/A.java'><violation beginline='3' endline='3' rule='UnusedLocalVariable' ruleset='Best Practices' package='com.x' class='A' priority='1'>Avoid unused</violation><violation beginline='9' endline='9' rule='EmptyCatchBlock' ruleset='Error Prone' package='com.x' class='A' priority='3'>Avoid empty</violation></file></pmd>",
				"violations=\"2\" highs=\"1\" mediums=\"1\""},
			{"cpd", "cpd.CPDPublisher", "0.15.2.1.3", "r/cpd.xml",
				"<pmd-cpd><duplication lines='12' tokens='80'><file line='3' path='src/A.java'/><file line='40' path='src/B.java'/><codefragment>int a = 1;</codefragment></duplication></pmd-cpd>",
				"duplications=\"1\""},
			{"findbugs", "findbugs.FindbugsPublisher", "0.15.2.1.3", "r/findbugsXml.xml",
				"<BugCollection><Project/><BugInstance type='NP_NULL' priority='1' abbrev='NP' category='CORRECTNESS' instanceHash='h1' instanceOccurrenceNum='0'><ShortMessage>Possible null</ShortMessage><Class classname='com.x.A'/><SourceLine classname='com.x.A' start='5' end='5' sourcefile='A.java' sourcepath='com/x/A.java'/></BugInstance><FindBugsSummary total_bugs='1'><PackageStats package='com.x' total_bugs='1'><ClassStats class='com.x.A' sourceFile='A.java' bugs='1' priority_1='1'/></PackageStats></FindBugsSummary></BugCollection>",
				"violations=\"1\" highs=\"1\""},
			{"fxcop", "fxcop.FxcopPublisher", "0.15.2.1.3", "r/fxcop.xml",
				"<FxCopReport><Targets><Target Name='Calc.dll'><Modules><Module Name='calc.dll'><Namespaces><Namespace Name='Calc'><Types><Type Name='Adder'><Messages><Message TypeName='Spelling' Category='Naming' CheckId='CA1704' Status='Active' FixCategory='Breaking'><Issue Certainty='75' Level='Error'>Correct the spelling</Issue><Issue Level='Warning'>Again</Issue></Message></Messages></Type></Types></Namespace></Namespaces></Module></Modules></Target></Targets></FxCopReport>",
				"Issues=\"2\" CriticalErrors=\"0\" Errors=\"1\""},
			{"coverity", "coverity.CoverityPublisher", "0.15.2.1.0", "r/coverity.json",
				"{\"issues\":[{\"mergeKey\":\"k1\",\"checkerName\":\"NULL_RETURNS\",\"mainEventFilePathname\":\"src/a.c\",\"mainEventLineNumber\":12,\"checkerProperties\":{\"category\":\"Null\",\"impact\":\"High\"}}]}",
				"files=\"1\" occurrences=\"1\""}
	};

	@Test
	public void everyFormatIsStoredAndAnswered() throws Exception {
		for (String[] each: FORMATS) {
			// The failure condition "false" keeps every format's build SUCCESSFUL whatever its
			// results say. each[0] is both the REST path segment and the assertion message, so a
			// failing format is named in the report.
			long build = publish(each[1], each[2], "false", "", each[3], each[4]);
			assertEquals(each[0], "SUCCESSFUL", server.rest("GET", "/builds/" + build + "/status", null).trim());
			String stats = server.rest("GET", "/" + each[0] + "/buildstats/" + build + "/DEFAULT", null);
			assertTrue(each[0] + ": " + stats, stats.contains(each[5]));
		}
	}

	@Test
	public void checkstyleLeavesTheFixedViolationsOutOfTheBuildsCount() throws Exception {
		// Two errors kept across both builds, in one file.
		String two = "<checkstyle version='10.0'><file name='src/A.java'><error line='3' severity='error' message='Missing javadoc' source='JavadocCheck'/>"
				+ "<error line='7' severity='error' message='Too long' source='LineLengthCheck'/>";
		// First build: three violations, including an unused import.
		publish("checkstyle.CheckStylePublisher", "0.15.2.1.3", "false", "", "r/checkstyle-result.xml",
				two + "<error line='9' severity='error' message='Unused import' source='UnusedImportsCheck'/></file></checkstyle>");
		// Second build drops the unused-import error, and its stats are expected to count only the
		// two remaining violations in the one file.
		long build = publish("checkstyle.CheckStylePublisher", "0.15.2.1.3", "false", "", "r/checkstyle-result.xml", two + "</file></checkstyle>");
		assertTrue(server.rest("GET", "/checkstyle/buildstats/" + build + "/DEFAULT", null).contains("files=\"1\" violations=\"2\""));
	}

	@Test
	public void parentAggregatesTheChildsCheckstyleReportForItsOverviewAndRest() throws Exception {
		// Configuration 1 is read before it is changed, so the finally block can post this exact
		// XML back and remove the aggregation again.
		String root = server.rest("GET", "/configurations/1", null);
		String aggregator = P + "checkstyle.aggregation.CheckStyleAggregator";
		server.rest("POST", "/configurations", root.replaceFirst("(?s)<aggregationDOMs/>|<aggregationDOMs>.*</aggregationDOMs>", "<aggregationDOMs><entry>"
				+ "<string>cs</string><" + aggregator + " version=\"0.1.0.0\"><name>cs</name><enabled>true</enabled><buildMatcher class="
				+ "\"com.welremex.quickbuild.setting.configuration.aggregation.AllChildrenMatcher\"/><inheritable>false</inheritable>"
				+ "<reportsets>DEFAULT</reportsets></" + aggregator + "></entry></aggregationDOMs>"));
		try {
			String[] checkstyle = Arrays.stream(FORMATS).filter(each -> each[0].equals("checkstyle")).findFirst().get();
			long build = publish(checkstyle[1], checkstyle[2], "false", "", checkstyle[3], checkstyle[4]);
			// The aggregation's REST overview is addressed by configuration 1 and the aggregator
			// name cs, and must list the child build just published.
			assertTrue(server.rest("GET", "/checkstyle/records/agg_overview/1/cs", null).contains("buildId=\"" + build + "\""));
			WebUiIT.signIn(server);
			// the overview loads the aggregation's rows through Wicket's Ajax call
			Page page = WebUiIT.open(server.url + "/overview/1");
			String html = WebUiAjaxIT.ajax(page, WebUiAjaxIT.ajaxUrl(page, "panel-container-content"));
			assertTrue(html, html.contains("<a href=\"/build/" + build + "\" class=\"build-status successful\">"));
		} finally {
			// Runs even when an assertion fails, so later tests do not see the aggregator on
			// configuration 1.
			server.rest("POST", "/configurations", root);
		}
	}

	@Test
	public void coverageColumnsShowTheRatioTheRowHolds() throws Exception {
		// The JaCoCo file counts one missed and one covered line for the class, so the class
		// column should show 1 / (1 + 1) = 50.00%.
		String[] jacoco = Arrays.stream(FORMATS).filter(each -> each[0].equals("jacoco")).findFirst().get();
		long build = publish(jacoco[1], jacoco[2], "false", "", jacoco[3], jacoco[4]);
		WebUiIT.signIn(server);
		assertTrue(WebUiIT.open(server.url + "/build/" + build + "/jacoco/by_class").html.contains("50.00%"));
	}

	@Test
	public void jmeterSamplesOfTwoFilesAreTotalledPerLabel() throws Exception {
		// Samples counted: a.jtl home (120 ms, 1000 bytes) and login (80 ms, 200 bytes, failed),
		// b.jtl home (40 ms, 900 bytes) and the plain sample pause (5 ms, 0 bytes). The nested
		// login-sub is expected to stay out of the totals.
		long build = publish("jmeter.JMeterPublisher", "0.15.2.1.0", "false", "", "r/a.jtl", "<testResults version='1.2'>"
				+ "<httpSample t='120' s='true' lb='home' rc='200' by='1000'/><httpSample t='80' s='false' lb='login' rc='500' by='200'>"
				+ "<httpSample t='10' s='true' lb='login-sub' by='5'/></httpSample></testResults>",
				"r/b.jtl", "<testResults><httpSample t='40' s='true' lb='home' by='900'/><sample t='5' s='true' lb='pause' by='0'/></testResults>");
		// Totals from the four samples: 120 + 80 + 40 + 5 = 245 ms, 1000 + 200 + 900 + 0 = 2100
		// bytes, minimum 5, maximum 120, one error from login.
		assertTrue(server.rest("GET", "/jmeter/buildstats/" + build + "/DEFAULT", null)
				.contains("samples=\"4\" errors=\"1\" totalTime=\"245\" minTime=\"5\" maxTime=\"120\" bytes=\"2100\""));
		// Per label, home joins both files: 2 samples, 120 + 40 = 160 ms, minimum 40, maximum 120,
		// 1000 + 900 = 1900 bytes.
		assertTrue(server.rest("GET", "/jmeter/records/samples/" + build + "/DEFAULT", null)
				.contains("label=\"home\" samples=\"2\" errors=\"0\" totalTime=\"160\" minTime=\"40\" maxTime=\"120\" bytes=\"1900\""));
	}

	@Test
	public void customStatisticsCategorySumsItsIndicatorOverTheFilesOfEachBuild() throws Exception {
		WebUiIT.signIn(server);
		Page page = WebUiIT.open(server.url + "/administration/plugins");
		// Cutting the page at the Custom Statistics cell makes between find that row's configure
		// link and not an earlier plugin's.
		String row = page.html.substring(page.html.indexOf("<td>Custom Statistics</td>"));
		page = WebUiIT.open(new URL(new URL(page.url), TestServer.between(row, "<a href=\"", "\">configure</a>").replace("&amp;", "&")).toString());
		page = WebUiIT.open(new URL(new URL(page.url), WebUiIT.link(page, "addLink")).toString());
		// the list editor adds an indicator row through its Ajax submit
		Matcher add = Pattern.compile("wicketSubmitFormById\\(&#039;\\w+&#039;, &#039;([^&]+)&#039;, &#039;([^&]+)&#039;").matcher(page.html);
		assertTrue(add.find());
		// Posts that button field with the two Wicket Ajax headers, as the page's script would, so
		// the list editor adds a row.
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(page.url), add.group(1)).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Wicket-Ajax", "true");
		connection.setRequestProperty("Wicket-Ajax-BaseURL", "page");
		try (OutputStream out = connection.getOutputStream()) {
			out.write((add.group(2) + "=1").getBytes(StandardCharsets.UTF_8));
		}
		TestServer.read(connection.getInputStream());
		// Reopened so the page shows the added indicator row with its field names.
		page = WebUiIT.open(page.url);
		// XPath and Color share one order, so the indicator's columns are found by their cells
		String input = ":editor:editor:wrapper:input";
		// The name attribute of the first input after the prop-xpath cell is the XPath field of
		// the new row.
		String xpath = TestServer.between(page.html.substring(page.html.indexOf("<td class=\"prop-xpath\">")), "name=\"", "\"");
		page = WebUiIT.post(page, "properties:0" + input, "Lines Of Code", "properties:1" + input, "900",
				"columns:0" + input, "loc", "columns:1" + input, "Lines", xpath, "sum(//file/@lines)", ":submit", "Save");
		assertTrue(page.html, page.html.contains("Setting saved."));

		String step = "customstats.publisher.CustomStatsBuildStep", category = "<categoryId>Lines Of Code</categoryId>";
		// Build one: a.xml sums its file lines to 10 + 5 and b.xml to 7, so the category value is
		// 15 + 7 = 22, shown as 22.00.
		long build = publish(step, "0.15.2.1.0", "false", category, "r/a.xml", "<files><file lines='10'/><file lines='5'/></files>",
				"r/b.xml", "<files><file lines='7'/></files>");
		assertTrue(WebUiIT.open(server.url + "/build/" + build).html.contains("<span>22.00</span>"));
		// Build two has only a.xml, which sums to 4. The statistics tab then shows (22 + 4) / 2 =
		// 13.00.
		build = publish(step, "0.15.2.1.0", "false", category, "r/a.xml", "<files><file lines='4'/></files>");
		assertTrue(WebUiIT.open(server.url + "/build/" + build).html.contains("<span>4.00</span>"));
		// the statistics tab averages the two builds' sums
		assertTrue(WebUiIT.open(server.url + "/statistics/" + configuration + "/lines_of_code").html.contains("<span>13.00</span>"));
	}

	@Test
	public void deleteConfirmationNamesTheReportSetChosenOnThePage() throws Exception {
		String suite = "<testsuite name='com.x.ATest' tests='1'><testcase classname='com.x.ATest' name='passes'/></testsuite>";
		// named report sets, so that the DEFAULT statistics of the other tests stay as they are
		publish("junit.JUnitPublisher", "0.15.2.1.3", "false", "<reportsetName>nightly</reportsetName>", "r/TEST-a.xml", suite);
		publish("junit.JUnitPublisher", "0.15.2.1.3", "false", "<reportsetName>weekly</reportsetName>", "r/TEST-a.xml", suite);
		WebUiIT.signIn(server);
		Page page = WebUiIT.open(server.url + "/statistics/" + configuration + "/junit");
		// The page shows the delete confirmation for whichever set it chose first. The test takes
		// the other one, so the check after the Ajax call can only pass if the choice changed the
		// header.
		String other = page.html.contains("delete the report set: weekly?") ? "nightly" : "weekly";
		// choosing another report set repaints the header through Ajax
		Matcher choice = Pattern.compile("'([^']*reportsets-choices-\\d+-link)'[^<]*<span>" + other + "</span>").matcher(page.html.replace("&#039;", "'"));
		assertTrue(page.html, choice.find());
		// The captured value is resolved against the page URL with &amp; unescaped, and the Ajax
		// answer must carry the confirmation for the newly chosen set.
		String html = WebUiAjaxIT.ajax(page, new URL(new URL(page.url), choice.group(1).replace("&amp;", "&")).toString());
		assertTrue(html, html.contains("delete the report set: " + other + "?"));
	}

}
