/*
 * Feeds builds and alerts into the monitor's ring buffers, then checks what is kept and the
 * notifier text, notification type and tray status derived from them. The helpers make minimal
 * records: builds have version "1.<id>" under root/app, and alerts have HIGH priority.
 */
package com.welremex.quickbuild.monitor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.welremex.quickbuild.monitor.model.Alert;
import com.welremex.quickbuild.monitor.model.AlertRingBuffer;
import com.welremex.quickbuild.monitor.model.BuildFragment;
import com.welremex.quickbuild.monitor.model.BuildFragment.Status;
import com.welremex.quickbuild.monitor.model.BuildRingBuffer;
import com.welremex.quickbuild.monitor.notifier.Notifier.NotificationType;

/** What the tray monitor's popups show for the builds and alerts it polled into its ring buffers. */
public class RingBufferNotifierTest {

	@Test
	public void buildsKeepTheNewestAndTheWindowDecidesTheTrayStatus() {
		BuildRingBuffer builds = new BuildRingBuffer();
		List<BuildFragment> polled = new ArrayList<BuildFragment>();
		// 1030 builds go into a buffer that keeps 1024, so ids 1 to 6 are dropped. Only 1029
		// (cancelled) and 1030 (timeout) are not successful.
		for (long id = 1; id <= 1030; id++)
			polled.add(build(id, id == 1029? Status.CANCELLED: id == 1030? Status.TIMEOUT: Status.SUCCESSFUL));
		builds.addAll(polled);
		
		List<BuildFragment> all = builds.getAll();
		assertEquals(1024, all.size());
		// The last entry of getAll is id 7, the oldest build kept.
		assertEquals(Long.valueOf(7), all.get(1023).getBuildId());
		BuildFragment last = builds.getLastN(1).get(0);
		assertEquals("Build 1.1030 timeout", last.getNotifierTitle());
		assertEquals("Build 1.1030 of root/app is timeout.", last.getNotifierMessage());
		assertEquals(NotificationType.FATAL, last.getNotificationType());
		// Both windows cover the same buffer: a window of 1 must give SUCCESSFUL and a window of 2
		// FAILED. An empty buffer gives SUCCESSFUL.
		assertEquals(Status.SUCCESSFUL, builds.getStatus(1));
		assertEquals(Status.FAILED, builds.getStatus(2));
		assertEquals(Status.SUCCESSFUL, new BuildRingBuffer().getStatus(5));
	}
	
	@Test
	public void alertsWithoutTimeAreDroppedAndCopiesOutliveTheSlot() {
		AlertRingBuffer alerts = new AlertRingBuffer();
		// The alert with ctime -1 is not kept, so only "cpu high" is shown.
		alerts.addAll(Arrays.asList(alert("cpu high", 5), alert("never raised", -1)));
		List<Alert> shown = alerts.getLastN(10);
		assertEquals(1, shown.size());
		assertEquals("cpu high", shown.get(0).getSubject());
		alerts.addAll(Arrays.asList(alert("disk full", 6)));
		// The list taken before the new add still holds the same alert afterwards.
		assertEquals("cpu high", shown.get(0).getSubject());
		assertEquals(2, alerts.getLastN(10).size());
	}
	
	private static BuildFragment build(long id, Status status) {
		BuildFragment build = new BuildFragment();
		build.setBuildId(id);
		build.setVersion("1." + id);
		build.setConfigurationPath("root/app");
		build.setStatus(status);
		return build;
	}
	
	private static Alert alert(String subject, long ctime) {
		Alert alert = new Alert();
		alert.setSubject(subject);
		alert.setCtime(ctime);
		alert.setPriority(Alert.AlertPriority.HIGH);
		return alert;
	}
	
}
