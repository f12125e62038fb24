package com.welremex.quickbuild.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.welremex.quickbuild.stepsupport.SequentialStep;

/** Stored XML of an older version is migrated to the current class version before the bean is built. */
public class VersionedDocumentTest {

	@Test
	public void olderStepIsMigrated() {
		String xml = "<com.welremex.quickbuild.stepsupport.SequentialStep version=\"0.13.0.0\"><name>master</name>"
				+ "<enabled>true</enabled><timeout>0</timeout><inheritable>true</inheritable><repetitions/><childStepNames/>"
				+ "<environments/><retryUponFailure><retryTimes>3</retryTimes><retryInterval>10</retryInterval></retryUponFailure>"
				+ "</com.welremex.quickbuild.stepsupport.SequentialStep>";
		SequentialStep step = (SequentialStep) VersionedDocument.fromXML(xml).toBean();
		// The old retryUponFailure element must become the step's retry settings, read back as
		// strings.
		assertEquals("3", step.getStepRetry().getRetryTimes());
		assertEquals("10", step.getStepRetry().getRetryInterval());
		// The old XML has no showLinksInLog, and the migrated step must have it false.
		assertFalse(step.isShowLinksInLog());
		
		VersionedDocument current = VersionedDocument.fromBean(step);
		assertEquals(current.toXML(), VersionedDocument.fromXML(current.toXML()).toXML());
	}
	
}
