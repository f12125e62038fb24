/*
 * Shows a finished or running build as a popup. The title, message and notification type all come
 * from the BuildFragment. Both the title text and the configuration path act as links: hovering
 * turns them white, and a click opens the settings host joined with the build's URL through
 * Program.launch. The message area is a two-column grid of Configuration, Triggered By, Start Time
 * and Duration rows in a font at 95 percent of the default label height. The icon still comes from
 * the base getLeftImage, so it follows the build's notification type.
 */
package com.welremex.quickbuild.monitor.notifier;

import com.welremex.quickbuild.monitor.cache.ColorCache;
import com.welremex.quickbuild.monitor.cache.FontCache;
import com.welremex.quickbuild.monitor.gui.TrayMonitor;
import com.welremex.quickbuild.monitor.model.BuildFragment;
import com.welremex.quickbuild.monitor.utils.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class BuildNotifier extends Notifier {

	private final BuildFragment build;
	
	public BuildNotifier(TrayMonitor trayMonitor, BuildFragment build) {
		super(trayMonitor, build.getNotifierTitle(), build.getNotifierMessage(), 
				build.getNotificationType());
		this.build = build;
	}
	
	@Override
	protected void onOpen() {
	}
	
	@Override
	protected Control createTitleLabel(Composite parent) {
		// The base method creates the image label and the text label but returns only the text
		// label, so the hover and click behaviour below applies to the title text, not the image.
		final Control control = super.createTitleLabel(parent);

		control.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				control.setForeground(ColorCache.INSTANCE.getWhite());
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// Restores the same title colour the base class sets, so hovering leaves no trace.
				control.setForeground(ColorCache.INSTANCE.getTitleColor());
			}
		});
		
		control.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The URL is built at click time from trayMonitor.settings, so a host changed in
				// settings after the popup opened is used.
				Program.launch(trayMonitor.settings.getHost() + build.getUrl());
			}
		});

		// The hand cursor marks the title as clickable.
		control.setCursor(trayMonitor.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	
		return control;
	}
	
	@Override
	protected void createMessageArea(Composite parent) {
		Composite right = new Composite(parent, SWT.DOUBLE_BUFFERED);
		right.setLayout(new GridLayout(2, false));
		right.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label label = new Label(right, SWT.NONE);
		Font f = label.getFont();
		FontData data[] = f.getFontData();
		FontData fd = data[0];
		// Same 95 percent truncated scaling as the alert popup: a height of 10 becomes 9.
		fd.setHeight((int) (fd.getHeight() * 0.95));
		
		Font smallFont = FontCache.getFont(fd);
		
		label.setText("Configuration");
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		// final so the anonymous listeners can refer to it.
		final Label pathLabel = new Label(right, SWT.NONE);
		pathLabel.setText(build.getConfigurationPath());
		pathLabel.setForeground(ColorCache.INSTANCE.getSmoke());
		pathLabel.setFont(smallFont);		

		pathLabel.setCursor(right.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		
		pathLabel.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				pathLabel.setForeground(ColorCache.INSTANCE.getWhite());
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// Returns to smoke, the colour the label was given above, not the title colour.
				pathLabel.setForeground(ColorCache.INSTANCE.getSmoke());
			}
		});
		
		pathLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Opens the same page as a click on the title.
				Program.launch(trayMonitor.settings.getHost() + build.getUrl());
			}
		});

		label = new Label(right, SWT.NONE);
		label.setText("Triggered By");
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		label = new Label(right, SWT.NONE);
		label.setText(build.getTriggeredBy());
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		

		label = new Label(right, SWT.NONE);
		label.setText("Start Time");
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		label = new Label(right, SWT.NONE);
		label.setText(build.getBeginDate().toString());
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		

		label = new Label(right, SWT.NONE);
		label.setText("Duration");
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		label = new Label(right, SWT.NONE);
		// SWTUtils.formatDuration turns the raw duration into display text.
		label.setText(SWTUtils.formatDuration(build.getDuration()));
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);
	}
}
