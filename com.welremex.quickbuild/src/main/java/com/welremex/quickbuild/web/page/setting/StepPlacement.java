/*
 * Serializable target for inserting a new step: the reference path gives step names, and position
 * says before or after its last element, or inside it.
 */
package com.welremex.quickbuild.web.page.setting;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class StepPlacement implements Serializable {

	public static enum Position {BEFORE, AFTER, INSIDE};
	
	/**
	 * For BEFORE/AFTER the list needs at least two names, for INSIDE at least one.
	 */
	private List<String> referenceStepPath;
	
	private Position position;
	
	public StepPlacement(List<String> referenceStepPath, Position position) {
		this.referenceStepPath = referenceStepPath;
		this.position = position;
	}

	public List<String> getReferenceStepPath() {
		return referenceStepPath;
	}

	public Position getPosition() {
		return position;
	}
	
}
