package com.welremex.quickbuild.plugin.alert.engine.strategy;

import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Each time condition set is true")
public class EachStrategy extends ConsecutiveStrategy {

	private static final long serialVersionUID = 1L;

	/**
	 * Fire alert each time metric matches condition. 
	 * <p>
	 * This strategy is a special case of {@link ConsecutiveStrategy}.
	 */
	public EachStrategy() {
		// Only the newest event has to be MATCH.
		setCheckCount(1);
	}
	
	@Override
	public int getCheckCount() {
		return super.getCheckCount();
	}

	@Override
	public String toString() {
		return "Each time condition set is true";
	}
}
