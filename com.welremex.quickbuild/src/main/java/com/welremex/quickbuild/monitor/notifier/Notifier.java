/*
 * Base popup for tray notifications, built on AbstractNotificationPopup. It stores a title, a
 * message and a NotificationType, and closes on its own after the display time set in settings.
 * createContentArea lays out a left icon from getLeftImage beside a right column filled by
 * createTitleArea and then createMessageArea. Subclasses change the popup by overriding
 * createTitleLabel, getLeftImage and createMessageArea. Screen placement is shared with
 * trayMonitor.windowManager: updateShellLocation claims an area index stored in areaPos, and close
 * releases that same index, so open popups take separate positions.
 */
package com.welremex.quickbuild.monitor.notifier;

import com.welremex.quickbuild.monitor.cache.ColorCache;
import com.welremex.quickbuild.monitor.cache.ImageCache;
import com.welremex.quickbuild.monitor.gui.TrayMonitor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class Notifier extends AbstractNotificationPopup {

	public enum NotificationType {
		SUCCESS, WARNING, ERROR, FATAL
	}

	protected final TrayMonitor trayMonitor;

	private final String title;

	private final String message;

	/**
	 * Index of the screen area claimed in updateShellLocation; close hands it back.
	 */
	private int areaPos;

	private final NotificationType notificationType;

	public Notifier(TrayMonitor trayMonitor, String title, String message,
			NotificationType notificationType) {
		super(trayMonitor.getDisplay());
		this.trayMonitor = trayMonitor;
		this.title = title;
		this.message = message;
		this.notificationType = notificationType;
		// The setting is multiplied by 1000 for setDelayClose, so 5 becomes 5000. The long literal
		// makes the product long, so large values do not overflow int.
		setDelayClose(trayMonitor.settings.getNotificationDisplayTime() * 1000L);
	}

	@Override
	public String getPopupShellTitle() {
		// A null title shows as empty text instead of failing in the label.
		return title == null ? "" : title;
	}

	@Override
	protected void createContentArea(Composite parent) {
		GridLayout gridLayout = new GridLayout(2, false);
		parent.setLayout(gridLayout);

		CLabel imgLabel = new CLabel(parent, SWT.NONE);
		imgLabel.setImage(getLeftImage());
		// The icon sits at the top left and is pushed down 18 pixels, leaving the title row above
		// the icon's level.
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		data.verticalIndent = 18;
		data.horizontalIndent = 0;
		imgLabel.setLayoutData(data);

		Composite right = new Composite(parent, SWT.NONE);
		right.setLayoutData(new GridData(GridData.FILL_BOTH));
		right.setLayout(new GridLayout());
		right.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTitleArea(right);
		createMessageArea(right);
	}

	/**
	 * Adds the shell image at size 24 and a bold title label to the title row. It returns only the
	 * text label, so subclasses such as BuildNotifier can attach listeners to the title.
	 */
	protected Control createTitleLabel(Composite titleCircle) {
		final Label titleImageLabel = new Label(titleCircle, SWT.NONE);
		titleImageLabel.setImage(getPopupShellImage(24));

		final Label titleTextLabel = new Label(titleCircle, SWT.NONE);
		titleTextLabel.setText(getPopupShellTitle());
		titleTextLabel.setFont(CommonFonts.BOLD);
		titleTextLabel
				.setForeground(ColorCache.INSTANCE.getTitleColor());
		titleTextLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		
		return titleTextLabel;
	}
	
	@Override
	protected void createTitleArea(Composite parent) {
		Composite titleCircle = new Composite(parent,
				SWT.DOUBLE_BUFFERED);
		titleCircle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
				false));
		titleCircle.setBackgroundMode(SWT.INHERIT_FORCE);
		// Grid for the title row: title image, title text and close button.
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 3;
		layout.marginHeight = 0;
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 3;
		titleCircle.setLayout(layout);

		createTitleLabel(titleCircle);
		final Label button = new Label(titleCircle, SWT.NONE);
		button.setImage(ImageCache.INSTANCE
				.getImage("gray-close.png"));
		button.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				button.setImage(ImageCache.INSTANCE
						.getImage("white-close.png"));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				button.setImage(ImageCache.INSTANCE
						.getImage("gray-close.png"));
			}
		});

		// Clicking the close button calls close, which also releases the screen area, and then
		// records CANCEL as the return code.
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
				setReturnCode(CANCEL);
			}
		});
	}

	/**
	 * The file name comes from the type, e.g. ERROR loads "error.png". A null type throws
	 * NullPointerException here, which is why AlertNotifier overrides this method.
	 */
	protected Image getLeftImage() {
		return ImageCache.INSTANCE.getImage(getNotificationType().name().toLowerCase() 
				+ ".png");
	}

	protected void createMessageArea(final Composite right) {
		Composite myParent = new Composite(right, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		myParent.setLayout(gridLayout);

		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 1;
		myParent.setLayoutData(layoutData);

		// Wrapping label, so long messages flow onto further lines within the fill-horizontal
		// width.
		Label msgLabel = new Label(myParent, SWT.WRAP);
		msgLabel.setText(getMessage());

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 2;
		msgLabel.setLayoutData(gridData);
		msgLabel.setForeground(ColorCache.INSTANCE.getSmoke());
	}

	@Override
	protected void updateShellLocation() {
		// Each positioning claims the next free area from the window manager and moves the shell
		// to that area's coordinates.
		areaPos = trayMonitor.windowManager.getNextArea();
		shell.setLocation(trayMonitor.windowManager.getAreaPosition(areaPos));
	}

	@Override
	public boolean close() {
		// The area is released before the popup closes, so the next popup can take that position.
		trayMonitor.windowManager.releaseArea(areaPos);
		return super.close();
	}

	public String getMessage() {
		return message;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}
}
