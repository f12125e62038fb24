package com.welremex.quickbuild.plugin.report.engine.generator.duplicate;

/**
 * 重复数据处理策略
 */
public enum DuplicatePolicy {
	/**
	 * 丢弃数据
	 */
	DISCARD,
	
	/**
	 * 累计数据
	 */
	ACCUMULATE;
}
