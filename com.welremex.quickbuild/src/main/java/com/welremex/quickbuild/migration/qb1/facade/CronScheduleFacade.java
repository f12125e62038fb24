/*
 * Serializable bean pairing an expression string, empty by default, with a paused flag that starts
 * false; setters store values unchanged.
 */
package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

public class CronScheduleFacade implements Serializable {

	private String expression = "";

	public String getExpression() {
		return expression;
	}

	public void setExpression(String val) {
		this.expression = val;
	}

	private boolean paused;

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean val) {
		this.paused = val;
	}

}
