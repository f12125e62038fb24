/*
 * Shows an alert as a popup. The alert's subject is the title, and no message or notification type
 * is passed to the base class. The left icon is chosen by priority, so HIGH loads
 * "alert-high.png". The message area is a two-column grid of caption and value rows for Node, Time
 * and Message, set in a slightly smaller font. getLeftImage must stay overridden, because the base
 * version dereferences the null notification type.
 */
package com.welremex.quickbuild.monitor.notifier;

import com.welremex.quickbuild.monitor.cache.ColorCache;
import com.welremex.quickbuild.monitor.cache.FontCache;
import com.welremex.quickbuild.monitor.cache.ImageCache;
import com.welremex.quickbuild.monitor.gui.TrayMonitor;
import com.welremex.quickbuild.monitor.model.Alert;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AlertNotifier extends Notifier {
	private final Alert alert;
	
	/**
	 * Passing null as the type means any base code that reads getNotificationType gets null.
	 */
	public AlertNotifier(TrayMonitor trayMonitor, Alert alert) {
		super(trayMonitor, alert.getSubject(), null, null);
		this.alert = alert;
	}
	
	@Override
	protected void onOpen() {
	}
	
	@Override
	protected Image getLeftImage() {
		return ImageCache.INSTANCE.getImage("alert-" + alert.getPriority().name().toLowerCase() + ".png");
	}
	
	@Override
	protected void createMessageArea(Composite parent) {
		// Two columns: captions on the left, values on the right.
		Composite right = new Composite(parent, SWT.DOUBLE_BUFFERED);
		right.setLayout(new GridLayout(2, false));
		right.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label label = new Label(right, SWT.NONE);
		Font f = label.getFont();
		FontData data[] = f.getFontData();
		FontData fd = data[0];
		// Scales the first FontData entry of the label's font to 95 percent, truncating: a height
		// of 10 becomes 9 because 9.5 is cast to int.
		fd.setHeight((int) (fd.getHeight() * 0.95));
		
		// Taken from FontCache so each popup shares the same Font for the same data.
		Font smallFont = FontCache.getFont(fd);
		
		label.setText("Node");
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		label = new Label(right, SWT.NONE);
		// Value for the Node caption.
		label.setText(alert.getTrigger());
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		

		label = new Label(right, SWT.NONE);
		label.setText("Time");
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		label = new Label(right, SWT.NONE);
		label.setText(new Date(alert.getCtime()).toString());
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		

		label = new Label(right, SWT.NONE);
		label.setText("Message");
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		// Only the message label wraps; the FILL_HORIZONTAL data below lets it use the column's
		// width, so long messages break into several lines.
		label = new Label(right, SWT.WRAP);
		label.setText(alert.getAlertMessage());
		label.setForeground(ColorCache.INSTANCE.getSmoke());
		label.setFont(smallFont);		
		
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 1;
		label.setLayoutData(gridData);
	}
}
