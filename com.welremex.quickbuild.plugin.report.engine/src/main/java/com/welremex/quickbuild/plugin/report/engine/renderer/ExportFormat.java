/*
 * Formats offered in the header's export menu, one entry each.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

public enum ExportFormat {  
    XML,
    CSV,
    TSV
}
