/*
 * Four level constants, declared from HIGH down to LOW; LevelType wraps them.
 */
package com.welremex.quickbuild.plugin.report.engine.commons;

public enum Level {
	HIGH, MEDIUM, NORMAL, LOW
}
