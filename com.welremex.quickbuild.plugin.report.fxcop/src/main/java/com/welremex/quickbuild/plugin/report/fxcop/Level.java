package com.welremex.quickbuild.plugin.report.fxcop;

/**
 * LevelType reads and writes these exact names, so renaming one changes parsing.
 */
public enum Level {CriticalError, Error, CriticalWarning, Warning, Information}
