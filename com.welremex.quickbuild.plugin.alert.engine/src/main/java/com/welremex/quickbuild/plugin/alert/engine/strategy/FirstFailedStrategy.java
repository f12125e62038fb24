/*
 * Fires only on the step into a matching state, where the newest event must be MATCH and the one
 * before it, if there is one, must not be.
 */
package com.welremex.quickbuild.plugin.alert.engine.strategy;

import com.google.common.collect.Iterables;
import com.welremex.quickbuild.annotation.Editable;

import java.util.List;

@Editable(name="The first time condition set is true")
public class FirstFailedStrategy implements AlertFiringStrategy {
	private static final long serialVersionUID = 1L;

	@Override
	public int getCheckCount() {
		// Reports zero checks even though satisfies reads the last two events.
		return 0;
	}

	@Override
	public boolean satisfies(AlertEventBuffer buffer) {
		List<AlertEvent> list = buffer.getLastN(2);
		if (list.isEmpty())
			return false;
		
		// The first list element is treated as the current event and the last element as the
		// previous one.
		AlertEvent current = Iterables.getFirst(list, null);
		
		AlertEvent prev = null;
		// see whether very first event in buffer
		if (list.size() > 1)
			prev = Iterables.getLast(list);

		// UNMATCH then MATCH fires, MATCH then MATCH does not, so a lasting match alerts once, and
		// a lone first MATCH fires.
		if (current.getEventType() == AlertEvent.EventType.MATCH) {
			return prev == null || prev.getEventType() != AlertEvent.EventType.MATCH;
		} else
			return false;
	}
}
