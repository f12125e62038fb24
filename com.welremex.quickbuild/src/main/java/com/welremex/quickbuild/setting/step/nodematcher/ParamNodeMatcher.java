/*
 * Matches a grid node when its address equals the value of a named step parameter, returning a
 * result whose message quotes that parameter name.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Current;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="On node with address equals to specified step parameter", order=196)
@Current(Step.class)
public class ParamNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the step parameter to read, not the address itself; validation requires it to be
	 * non-empty.
	 */
	private String param;
	
	@Editable(name="Parameter Name", description="Specify name of the step parameter to use as node address.")
	@NotEmpty
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	@Override
	public MatchResult matches(Step step, GridNode node) {
		// equals is called on the step parameter's value, and a null value gives
		// a non-match. The comparison is exact and
		// case-sensitive.
		boolean result = step.getParam(getParam()) != null && step.getParam(getParam()).equals(node.getAddress());
		if (result)
			return new MatchResult(true, "Address equals to step param '" + getParam() + "'");
		else
			return new MatchResult(false, "Address does not equal to step param '" + getParam() + "'");
	}

}
