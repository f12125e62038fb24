/*
 * Builds the user's own page: a tab panel with personal settings and agent details, plus popups
 * for agent download instructions and a tray monitor download. The monitor popup wraps a
 * MonitorDownloadSetting in an edit context. On submit, packageMonitorAsJar builds a
 * self-contained jar, and the platform prefix decides whether it is sent bare, inside a Windows
 * zip next to an exe launcher, or inside a macOS app bundle zip. Each temporary file and directory
 * is deleted in a finally block after its bytes are read into the response resource.
 */
package com.welremex.quickbuild.web.page.my;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.MiscUtils;
import com.welremex.quickbuild.web.behavior.PopupBehavior;
import com.welremex.quickbuild.web.component.editor.BeanEditor;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.welremex.quickbuild.web.component.tabbedpanel.TabbedPanel;
import com.welremex.quickbuild.web.page.MainPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.ManifestException;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.resource.ResourceRequestHandler;
import org.apache.wicket.request.resource.ByteArrayResource;

@SuppressWarnings("serial")
public class MyPage extends MainPage {
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		add(new WebMarkupContainer("downloadAgent") {

			@Override
			protected void onConfigure() {
				super.onConfigure();
				
				// Evaluated on each configure, so the agent download entry appears only while
				// SecurityHelper allows agents.
				setVisible(SecurityHelper.isAgentAllowed());
			}
			
		}.add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				// The popup content is a fragment from this page's markup, and its install link
				// points under the documentation root.
				Fragment frag = new Fragment(componentId, "agentDownloadFrag", MyPage.this);
				frag.add(new WebMarkupContainer("installServiceUrl")
					.add(new AttributeModifier("href", Bootstrap.docroot + "/Install+As+System+Service")));
				return frag;
			}
			
		}));

		add(new WebMarkupContainer("downloadMonitor").add(new PopupBehavior() {

			@Override
			protected Component getPopup(String componentId) {
				// This edit context is shared by the bean editor added below and by onSubmit,
				// which reads the user's edited platform from it.
				final EditContext monitorDownloadEditContext = new EditContext(new MonitorDownloadSetting());
				
				Fragment fragment = new Fragment(componentId, "monitorDownloadFormFrag", MyPage.this);
				
				Form<?> form = new Form<Void>("monitorDownloadForm") {

					@Override
					protected void onSubmit() {
						MonitorDownloadSetting setting = new MonitorDownloadSetting();
						// The edited values are copied into a fresh bean before packaging.
						monitorDownloadEditContext.update(setting);
						// The jar is built before branching because every branch ships it, and the
						// outer finally deletes it whichever branch runs or throws.
						File jarFile = packageMonitorAsJar(setting);
						try {
							// A platform such as the default windows-x86-32 takes this branch,
							// mac-prefixed platforms take the next one, and any other value gets
							// the jar alone.
							if (setting.getPlatform().startsWith("win")) {
								File zipFile = FileUtils.createTempFile("monitor");
								try {
									// The copied batch-download.zip asset becomes the destination
									// of the Ant Zip task, which places the exe and the jar at
									// fixed paths under traymonitor/.
									FileUtils.copyFile(new File(Bootstrap.getAssetDir(), "batch-download.zip"), zipFile);
								
									Project antProject = MiscUtils.createAntProject();
									
									Zip zip = new Zip();
									zip.setProject(antProject);
									zip.setDestFile(zipFile);
									
									ZipFileSet fileset = new ZipFileSet();
									fileset.setProject(antProject);
									fileset.setFile(new File(Bootstrap.getAddonsDir(), "traymonitor/wrapper/windows/traymonitor.exe"));
									fileset.setFullpath("traymonitor/traymonitor.exe");
									zip.add(fileset);
									
									fileset = new ZipFileSet();
									fileset.setProject(antProject);
									fileset.setFile(jarFile);
									fileset.setFullpath("traymonitor/traymonitor.jar");
									zip.add(fileset);
									
									zip.execute();
	
									// The whole zip is read into memory before the finally deletes
									// it, so the handler scheduled after the current request never
									// touches the file.
									ByteArrayResource resource = new ByteArrayResource("application/octet-stream", FileUtils.readFileAsBytes(zipFile), "traymonitor.zip");
									RequestCycle.get().scheduleRequestHandlerAfterCurrent(new ResourceRequestHandler(resource, null));
								} finally {
									FileUtils.deleteFile(zipFile);
								}
							} else if (setting.getPlatform().startsWith("mac")) {
								File zipFile = FileUtils.createTempFile("monitor");
								try {
									// The macOS wrapper tree is copied into a temp dir that serves
									// as the source for the bundle entries. The nested finally
									// blocks remove this directory first, then the zip.
									File tempDir = FileUtils.createTempDir("monitor");
									try {
										File macosxDir = new File(Bootstrap.getAddonsDir(), "traymonitor/wrapper/macosx");
										FileUtils.copyDir(macosxDir, tempDir);
										
										FileUtils.copyFile(new File(Bootstrap.getAssetDir(), "batch-download.zip"), zipFile);
									
										Project antProject = MiscUtils.createAntProject();
										
										Zip zip = new Zip();
										zip.setProject(antProject);
										zip.setDestFile(zipFile);
										
										ZipFileSet fileset = new ZipFileSet();
										fileset.setProject(antProject);
										fileset.setDir(tempDir);
										fileset.setIncludes("**/*");
										// The launcher stub is left out here and added by the next
										// fileset with mode 755, so it keeps execute permission
										// inside the archive.
										fileset.setExcludes("TrayMonitor.app/Contents/MacOS/JavaApplicationStub");
										zip.add(fileset);
										
										fileset = new ZipFileSet();
										fileset.setProject(antProject);
										fileset.setDir(tempDir);
										fileset.setIncludes("TrayMonitor.app/Contents/MacOS/JavaApplicationStub");
										fileset.setFileMode("755");
										zip.add(fileset);
										
										fileset = new ZipFileSet();
										fileset.setProject(antProject);
										fileset.setFile(jarFile);
										// The generated jar is placed inside the bundle's
										// Resources/Java folder.
										fileset.setFullpath("TrayMonitor.app/Contents/Resources/Java/traymonitor.jar");
										zip.add(fileset);
										
										zip.execute();
		
										ByteArrayResource resource = new ByteArrayResource("application/octet-stream", FileUtils.readFileAsBytes(zipFile), "traymonitor.app.zip");
										RequestCycle.get().scheduleRequestHandlerAfterCurrent(new ResourceRequestHandler(resource, null));
									} finally {
										FileUtils.deleteDir(tempDir);
									}
								} finally {
									FileUtils.deleteFile(zipFile);
								}
							} else {
								ByteArrayResource resource = new ByteArrayResource("application/octet-stream", FileUtils.readFileAsBytes(jarFile), "traymonitor.jar");
								RequestCycle.get().scheduleRequestHandlerAfterCurrent(new ResourceRequestHandler(resource, null));
							}
						} finally {
							FileUtils.deleteFile(jarFile);
						}
					}

				};
				// The documentation link target is set at render time from the documentation root.
				form.add(new WebMarkupContainer("trayMonitorDoc") {

					@Override
					protected void onComponentTag(ComponentTag tag) {
						super.onComponentTag(tag);
						tag.put("href", Bootstrap.docroot + "/Tray+Monitor");
					}
					
				});
				
				form.add(new BeanEditor("editor", monitorDownloadEditContext));
				
				// Clicking this link submits the enclosing form, which runs onSubmit above.
				form.add(new SubmitLink("download"));
				
				fragment.add(form);
				
				return fragment;
			}
			
		}));
		
		List<Tab> tabs = new ArrayList<>();
		tabs.add(new Tab("My Setting") {
			
			@Override
			public Panel getPanel(String panelId, Map<String, String> panelParams) {
				return new MySettingEdit(panelId);
			}
		});
		
		tabs.add(new Tab("My Agent") {
			
			@Override
			public Panel getPanel(String panelId, Map<String, String> panelParams) {
				return new MyAgentPanel(panelId);
			}
		});
		
		add(new TabbedPanel("tabs", tabs));
	}
	
	private File packageMonitorAsJar(MonitorDownloadSetting setting) {
		// A random UUID keeps concurrent downloads from colliding in the temp dir. On success the
		// caller owns the file and deletes it. On failure this method deletes it.
		File jarFile = new File(Bootstrap.getTempDir(), "packagemonitor_" + UUID.randomUUID().toString());
		try {
			File tempDir = FileUtils.createTempDir("monitor");
			try {
				Project antProject = MiscUtils.createAntProject();
				
				Jar jar = new Jar();
				jar.setProject(antProject);
				jar.setDestFile(jarFile);
				// With mergewithoutmain, manifests found in the filesets are merged but their
				// Main-Class is dropped, so the Main-Class set below is the one that applies.
				jar.setFilesetmanifest((Jar.FilesetManifestConfig) Jar.FilesetManifestConfig.getInstance(Jar.FilesetManifestConfig.class, "mergewithoutmain"));
				
				Manifest manifest = new Manifest();
				manifest.addConfiguredAttribute(new Manifest.Attribute("Main-Class", "com.welremex.quickbuild.monitor.MainApp"));
				manifest.addConfiguredAttribute(new Manifest.Attribute("Class-Path", "."));
				jar.addConfiguredManifest(manifest);
	
				FileSet fileset = new FileSet();
				fileset.setProject(antProject);
				File traymonitorDir = new File(Bootstrap.getAddonsDir(), "traymonitor");
				fileset.setDir(traymonitorDir);
				// Jars are left out because they are unpacked separately below. Any
				// settings.properties shipped in the addon is left out because a file generated
				// for this server replaces it.
				fileset.setExcludes("**/*.jar, settings.properties");
				jar.addFileset(fileset);

				fileset = new FileSet();
				fileset.setProject(antProject);
				// The fileset points at the temp dir before the settings file is written; Ant
				// scans filesets when the task executes, so the file is still picked up.
				fileset.setDir(tempDir);
				
				Properties monitorSettings = new Properties();
				// The monitor comes preconfigured with this server's URL and blank credentials, so
				// the user only fills in the login.
				monitorSettings.setProperty("host", Quickbuild.getInstance().getUrl());
				monitorSettings.setProperty("username", "");
				monitorSettings.setProperty("password", "");
				monitorSettings.setProperty("notificationDisplayTime", "5");
				monitorSettings.setProperty("interval", "60");
				
				FileUtils.saveProps(new File(tempDir,  "settings.properties"), monitorSettings);
				
				jar.addFileset(fileset);

				// Signature files and documentation-like entries are stripped from each unpacked
				// jar; stale .SF entries would otherwise not match the merged jar's contents.
				String excludes = "META-INF/*.SF, *.txt, *.html, .api_*, *.xpt, plugin.*";
				
				// Only .jar files directly under lib are unpacked here; the platform
				// subdirectories contribute just the single swt.jar chosen below.
				for (File file: new File(traymonitorDir, "lib").listFiles()) {
					if (file.getName().endsWith(".jar")) {
						ZipFileSet zipfileset = new ZipFileSet();
						zipfileset.setProject(antProject);
						zipfileset.setExcludes(excludes);
						zipfileset.setSrc(file);
						jar.addZipfileset(zipfileset);
					}
				}

				ZipFileSet zipfileset = new ZipFileSet();
				zipfileset.setProject(antProject);
				zipfileset.setExcludes(excludes);
				// For example, the platform windows-x86-32 resolves to lib/windows-x86-32/swt.jar.
				zipfileset.setSrc(new File(traymonitorDir, "lib/" + setting.getPlatform() + "/swt.jar"));
				jar.addZipfileset(zipfileset);

				jar.execute();
				
				return jarFile;
			} catch (ManifestException e) {
				// ManifestException is checked, so it is wrapped here; the outer catch then
				// removes the partial jar and rethrows.
				throw new RuntimeException(e);
			} finally {
				// The temp dir holding the generated settings file is removed whether or not the
				// jar was written.
				FileUtils.deleteDir(tempDir);
			}
		} catch (Exception e) {
			// A partial jar is removed, so the caller receives either a complete file or an
			// exception, never a path to a broken file.
			if (jarFile.exists())
				FileUtils.deleteFile(jarFile);
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
}
