/*
 * Implemented by CTFProject and CTFTracker, which return titles read from server data.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

public interface ObjectWithTitle {

	String getTitle();
}
