/*
 * Contract that computes the list of string parameter values for a step; it extends Serializable.
 */
package com.welremex.quickbuild.setting.step.repetition;

import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;
import java.util.List;

public interface ParamValues extends Serializable {

	List<String> get(Step step);
	
}
