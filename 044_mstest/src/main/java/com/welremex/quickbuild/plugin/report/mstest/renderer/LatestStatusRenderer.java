package com.welremex.quickbuild.plugin.report.mstest.renderer;

public class LatestStatusRenderer {
}
