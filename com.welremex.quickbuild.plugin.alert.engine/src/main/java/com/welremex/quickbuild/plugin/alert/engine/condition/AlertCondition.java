package com.welremex.quickbuild.plugin.alert.engine.condition;

import java.io.Serializable;

/**
 * The test of an alert definition: applied to what a node reports, it gives what violates the
 * condition (e.g. the measurements above a threshold), empty when nothing does. Its toString is
 * shown as the condition of the definition.
 *
 * @param <O> the result, e.g. the violating measurements
 * @param <I> the input, e.g. the measurements of one poll
 */
public interface AlertCondition<O, I> extends Serializable {

	O apply(I input);

}
