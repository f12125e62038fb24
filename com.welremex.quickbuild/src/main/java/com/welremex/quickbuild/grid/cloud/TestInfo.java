/*
 * Serializable, mutable holder for the outcome of testing a node: its characteristics, whether it
 * runs over SSL, a benchmark number, an error message and a test token. Each field is set and read
 * through plain accessors with no checks.
 */
package com.welremex.quickbuild.grid.cloud;

import com.welremex.quickbuild.grid.NodeCharacteristics;

import java.io.Serializable;

public class TestInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private NodeCharacteristics nodeCharacteristics;
	
	/**
	 * Primitive, so it reads false until a setter stores a value.
	 */
	private boolean isNodeOverSSL;
	
	/**
	 * Reads 0 until a setter stores a value.
	 */
	private long nodeBenchmark;
	
	/**
	 * Null unless a setter stores one.
	 */
	private String errorMessage;
	
	private String testToken;
	
	public NodeCharacteristics getNodeCharacteristics() {
		return nodeCharacteristics;
	}

	public void setNodeCharacteristics(NodeCharacteristics nodeCharacteristics) {
		this.nodeCharacteristics = nodeCharacteristics;
	}
	
	public boolean isNodeOverSSL() {
		return isNodeOverSSL;
	}

	public void setNodeOverSSL(boolean isNodeOverSSL) {
		this.isNodeOverSSL = isNodeOverSSL;
	}

	public long getNodeBenchmark() {
		return nodeBenchmark;
	}

	public void setNodeBenchmark(long nodeBenchmark) {
		this.nodeBenchmark = nodeBenchmark;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getTestToken() {
		return testToken;
	}

	public void setTestToken(String testToken) {
		this.testToken = testToken;
	}

}
