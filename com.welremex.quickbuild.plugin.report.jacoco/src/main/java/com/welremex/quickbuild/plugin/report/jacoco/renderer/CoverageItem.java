/*
 * Empty class with no fields or methods of its own.
 */
package com.welremex.quickbuild.plugin.report.jacoco.renderer;

public class CoverageItem {
}
