/*
 * Contract for a serializable strategy that takes snapshots for a given configuration.
 */
package com.welremex.quickbuild.setting.configuration.snapshot;

import com.welremex.quickbuild.model.Configuration;

import java.io.Serializable;

public interface SnapshotTaking extends Serializable {
	void takeSnapshot(Configuration current);
}
