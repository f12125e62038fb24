/*
 * Stand-in for the Eclipse UI (Mylyn commons) class AbstractNotificationPopup, which is not on
 * Maven Central: a borderless, always-on-top SWT popup that fades in, stays for the close delay,
 * then fades out and closes. It holds the members the tray monitor's notifiers use.
 */
package com.welremex.quickbuild.monitor.notifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractNotificationPopup {

	public static final int OK = 0;
	
	public static final int CANCEL = 1;
	
	private static final int WIDTH = 400;
	
	private static final int FADE_STEPS = 10;
	
	private static final int FADE_DELAY = 40;
	
	private final Display display;
	
	protected Shell shell;
	
	private long delayClose = 8000;
	
	private int returnCode = OK;
	
	private Color background;
	
	public AbstractNotificationPopup(Display display) {
		this.display = display;
	}
	
	public Display getDisplay() {
		return display;
	}
	
	/**
	 * Milliseconds the popup stays before fading out; 0 or less keeps it until closed.
	 */
	public void setDelayClose(long delayClose) {
		this.delayClose = delayClose;
	}
	
	public long getDelayClose() {
		return delayClose;
	}
	
	public String getPopupShellTitle() {
		return "Notification";
	}
	
	/**
	 * Image beside the title; none by default.
	 */
	protected Image getPopupShellImage(int maximumHeight) {
		return null;
	}
	
	protected void createTitleArea(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(getPopupShellTitle());
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}
	
	protected abstract void createContentArea(Composite parent);
	
	/**
	 * Called once the popup is shown.
	 */
	protected void onOpen() {
	}
	
	/**
	 * Places the shell at the bottom right of the primary monitor's client area.
	 */
	protected void updateShellLocation() {
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		Point size = shell.getSize();
		shell.setLocation(area.x + area.width - size.x - 10, area.y + area.height - size.y - 10);
	}
	
	protected void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
	
	public int getReturnCode() {
		return returnCode;
	}
	
	public Shell getShell() {
		return shell;
	}
	
	public int open() {
		shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL);
		shell.setText(getPopupShellTitle());
		shell.setLayout(new FillLayout());
		background = new Color(display, 50, 50, 50);
		shell.setBackground(background);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		Composite content = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 6;
		layout.marginHeight = 6;
		content.setLayout(layout);
		createContentArea(content);
		
		Point size = shell.computeSize(WIDTH, SWT.DEFAULT);
		shell.setSize(WIDTH, size.y);
		updateShellLocation();
		
		shell.setAlpha(0);
		shell.setVisible(true);
		fade(0, 255 / FADE_STEPS, new Runnable() {

			@Override
			public void run() {
				if (delayClose > 0) {
					display.timerExec((int) Math.min(delayClose, Integer.MAX_VALUE), new Runnable() {

						@Override
						public void run() {
							if (shell != null && !shell.isDisposed()) {
								fade(255, -255 / FADE_STEPS, new Runnable() {

									@Override
									public void run() {
										close();
									}
									
								});
							}
						}
						
					});
				}
			}
			
		});
		onOpen();
		return OK;
	}
	
	private void fade(final int alpha, final int step, final Runnable done) {
		if (shell == null || shell.isDisposed())
			return;
		final int next = Math.max(0, Math.min(255, alpha + step));
		shell.setAlpha(next);
		if ((step > 0 && next < 255) || (step < 0 && next > 0)) {
			display.timerExec(FADE_DELAY, new Runnable() {

				@Override
				public void run() {
					fade(next, step, done);
				}
				
			});
		} else {
			done.run();
		}
	}
	
	public boolean close() {
		if (shell != null && !shell.isDisposed())
			shell.dispose();
		if (background != null && !background.isDisposed())
			background.dispose();
		return true;
	}
	
}
