/*
 * Drives one AlertEventBuffer through the helper evaluated, then asserts which firing strategies
 * the test expects to be satisfied as events build up and after the newest ones are reset. The
 * helper claims a sequence, sets its event type and publishes it, in that order. A second test
 * checks the subnet, name, negation and conjunction node matchers against one grid node.
 */
package com.welremex.quickbuild.plugin.alert.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.AndMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NameContainsMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeInSubnetMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcherCriteria;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NotMatcher;
import com.welremex.quickbuild.plugin.alert.engine.strategy.AlertEvent.EventType;
import com.welremex.quickbuild.plugin.alert.engine.strategy.AlertEventBuffer;
import com.welremex.quickbuild.plugin.alert.engine.strategy.ConsecutiveStrategy;
import com.welremex.quickbuild.plugin.alert.engine.strategy.EachStrategy;
import com.welremex.quickbuild.plugin.alert.engine.strategy.FirstFailedStrategy;
import com.welremex.quickbuild.plugin.alert.engine.strategy.PartialCountStrategy;

/** Firing strategies over the event buffer as the measurement poller fills it, and the node matchers. */
public class StrategyAndMatcherTest {

	/**
	 * JUnit creates a new instance for each test method, so each test starts with an empty buffer.
	 */
	private final AlertEventBuffer buffer = new AlertEventBuffer();
	
	/**
	 * Each type is appended in the order given, so the last argument becomes the newest event.
	 */
	private void evaluated(EventType... types) {
		for (EventType type: types) {
			long seq = buffer.next();
			buffer.get(seq).setEventType(type);
			buffer.publish(seq);
		}
	}
	
	@Test
	public void strategiesLookAtTheNewestEvents() {
		EachStrategy each = new EachStrategy();
		FirstFailedStrategy first = new FirstFailedStrategy();
		ConsecutiveStrategy consecutive = new ConsecutiveStrategy();
		consecutive.setCheckCount(2);
		PartialCountStrategy partial = new PartialCountStrategy();
		partial.setSatisfiedCount(3);
		partial.setCheckCount(4);
		
		// With a single MATCH in the buffer, FirstFailed is expected to fire but Consecutive,
		// which checks 2 events, is not.
		evaluated(EventType.MATCH);
		assertTrue(first.satisfies(buffer));
		assertFalse(consecutive.satisfies(buffer));
		// The buffer now holds MATCH, MATCH, UNMATCH. The newest event is a non-match, so none of
		// the three checked strategies is expected to fire.
		evaluated(EventType.MATCH, EventType.UNMATCH);
		assertFalse(each.satisfies(buffer));
		assertFalse(first.satisfies(buffer));
		assertFalse(partial.satisfies(buffer));
		// The buffer is now M, M, U, M. The newest four hold three matches, meeting Partial's 3 of
		// 4. First fires because the event before the newest is UNMATCH.
		evaluated(EventType.MATCH);
		assertTrue(each.satisfies(buffer));
		assertTrue(first.satisfies(buffer));
		assertTrue(partial.satisfies(buffer));
		// Two matches are now in a row. First is no longer expected to fire, while Consecutive
		// sees its 2 matches.
		evaluated(EventType.MATCH);
		assertFalse(first.satisfies(buffer));
		assertTrue(consecutive.satisfies(buffer));
		
		// Resetting the last checkCount events, here 2, is expected to leave all three strategies
		// unsatisfied.
		buffer.resetLastN(consecutive.getCheckCount());
		assertFalse(consecutive.satisfies(buffer));
		assertFalse(each.satisfies(buffer));
		assertFalse(partial.satisfies(buffer));
	}
	
	@Test
	public void matchersOnAddressAndSubnet() {
		GridNode node = new GridNode(UUID.randomUUID(), "10.1.2.3", 8811, false);
		node.setHostName("Build01");
		NodeInSubnetMatcher subnet = new NodeInSubnetMatcher();
		subnet.setSubnet("10.1.0.0/16");
		assertTrue(subnet.isValid() && subnet.matches(node));
		subnet.setSubnet("10.2.0.0/16");
		assertFalse(subnet.matches(node));
		subnet.setSubnet("10.1.2.3/32");
		assertTrue(subnet.matches(node));
		// A prefix of 33 is longer than the 32 bits of an IPv4 address, so the subnet is expected
		// to be invalid.
		subnet.setSubnet("10.1.0.0/33");
		assertFalse(subnet.isValid());
		
		// The test expects this upper-case text to match a node with host name Build01 and port
		// 8811.
		NameContainsMatcher name = new NameContainsMatcher("BUILD01:88");
		NotMatcher not = new NotMatcher();
		not.setCriteria(name);
		assertTrue(name.matches(node));
		assertFalse(not.matches(node));
		
		subnet.setSubnet("10.1.2.0/24");
		AndMatcher and = new AndMatcher();
		and.setCriterias(Arrays.asList(new NodeMatcherCriteria(name), new NodeMatcherCriteria(subnet)));
		assertTrue(and.matches(node));
		and.setCriterias(Arrays.asList(new NodeMatcherCriteria(name), new NodeMatcherCriteria(not)));
		assertFalse(and.matches(node));
	}
	
}
