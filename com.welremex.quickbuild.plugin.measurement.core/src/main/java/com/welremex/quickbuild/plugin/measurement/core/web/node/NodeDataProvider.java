/*
 * Supplies a paged list of grid node addresses, keeping only nodes the current
 * CompositeNodeMatcher accepts. getList rebuilds the address list from GridMock.getNodes() on
 * every call, so it follows the live node set and any matcher swapped in through setMatcher.
 * iterator either defers to the superclass when no sort is set, or sorts a fresh copy of that
 * list. For sorting, each address is looked up again as a GridNode, and for STEPS, CPU and MEMORY
 * the latest NodeMeasurementReport comes from LatestReportCache.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.web.components.ListDataProvider;
import com.welremex.quickbuild.plugin.measurement.core.cache.LatestReportCache;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NodeMeasurementReport;
import com.welremex.quickbuild.plugin.measurement.core.mock.GridMock;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CompositeNodeMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;

public class NodeDataProvider extends ListDataProvider<String> {

	private static final long serialVersionUID = 1L;
	
	public static enum NodeSort {NAME, OS, BENCHMARK, STEPS, REQUESTS, CPU, MEMORY, CLOUDPROFILE};
	
	private CompositeNodeMatcher matcher;
	
	public NodeDataProvider(CompositeNodeMatcher matcher) {
		// The superclass receives an empty list; the node addresses are produced by getList below.
		super(new ArrayList<String>(0));
		
		this.matcher = matcher;
	}
	
	@Override
	protected List<String> getList() {
		// A new list is built on each call, so callers may sort it in place without touching
		// shared state; its order is the order GridMock.getNodes() returns.
		List<String> nodes = Lists.newArrayList();
				
		for (GridNode each : GridMock.getNodes()) {
			boolean satisfied = matcher.matches(each);
			if (satisfied) {
				nodes.add(each.getAddress());
			}
		}
		return nodes;
	}

	@Override
	public Iterator<String> iterator(int first, int count) {
		SortParam sort = getSort();
		if (sort == null) {
			return super.iterator(first, count);
		} else {
			// The sort property, upper-cased, must name a NodeSort constant, for example "cpu"
			// becomes CPU; any other name makes valueOf throw IllegalArgumentException.
			final NodeSort sortType = NodeSort.valueOf(sort.getProperty().toUpperCase());
			final boolean asc = sort.isAscending();
			
			List<String> nodes = getList();
			Collections.sort(nodes, new Comparator<String>() {

				@Override
				public int compare(String address1, String address2) {
					// Flips every result for descending order: comparing benchmarks 3 and 5 gives
					// -1 ascending and +1 descending.
					int direction = asc? 1:-1;
					
					Optional<GridNode> o1 = GridMock.getNode(address1);
					Optional<GridNode> o2 = GridMock.getNode(address2);
									
					// An address that no longer resolves to a node sorts before resolvable ones
					// when ascending and after them when descending; this check runs before o2's,
					// so two unresolved addresses are not reported as equal.
					if (!o1.isPresent()) {
						return direction*-1;
					}
					if (!o2.isPresent()) {
						return direction*1;
					}
					
					switch (sortType) {
					case NAME:
						return direction * address1.compareTo(address2);
					case OS:
						NodeTraits t1 = NodeTraits.getFromNodeData(o1);
						NodeTraits t2 = NodeTraits.getFromNodeData(o2);
						return direction * t1.getOsType().compareTo(t2.getOsType());
					case BENCHMARK:
						// Benchmarks are compared numerically as longs, not as text.
						return direction * new Long(o1.get().getBenchmark()).compareTo(o2.get().getBenchmark());
					case CLOUDPROFILE:
						// Nodes without a cloud profile are equal to each other and sort first
						// when ascending; profiled nodes are ordered by profile name.
						if (o1.get().getCloudProfile() == null) {
							return o2.get().getCloudProfile() == null ? 0 : direction*-1;
						} else if (o2.get().getCloudProfile() == null) {
							return direction*1;
						} else{ 
							return direction * o1.get().getCloudProfile().getName().compareTo(o2.get().getCloudProfile().getName());
						}
					case STEPS:
						// Step counts come from each node's latest measurement report, looked up
						// by address.
						NodeMeasurementReport snapshot1 = LatestReportCache.INSTANCE.getUnchecked(o1.get().getAddress());					
						long s1 = snapshot1.getStepRunnings();
						
						NodeMeasurementReport snapshot2 = LatestReportCache.INSTANCE.getUnchecked(o2.get().getAddress());
						long s2 = snapshot2.getStepRunnings();
						
						return direction * new Long(s1).compareTo(s2);
					case CPU:
						snapshot1 = LatestReportCache.INSTANCE.getUnchecked(o1.get().getAddress());
						double snapshotd1 = snapshot1.getCpuUsage();
						
						snapshot2 = LatestReportCache.INSTANCE.getUnchecked(o2.get().getAddress());
						double snapshotd2 = snapshot2.getCpuUsage();
						
						return direction * new Double(snapshotd1).compareTo(snapshotd2);
					case MEMORY:
						snapshot1 = LatestReportCache.INSTANCE.getUnchecked(o1.get().getAddress());
						double memory1 = snapshot1.getJvmMemoryUsage();									
						snapshot2 = LatestReportCache.INSTANCE.getUnchecked(o2.get().getAddress());
						double memory2 = snapshot2.getJvmMemoryUsage();
						
						return direction * new Double(memory1).compareTo(memory2);
					default:
						// Reached for REQUESTS, which has no case of its own, so it falls back to
						// GridNode's own ordering.
						return direction * o1.get().compareTo(o2.get());
					}
				}
				
			});
			// The iterator starts at offset first within the full sorted list.
			return nodes.listIterator(first);
		}
	}

	public CompositeNodeMatcher getMatcher() {
		return matcher;
	}

	/**
	 * getList reads this field on every call, so a new matcher affects the next page fetched.
	 */
	public void setMatcher(CompositeNodeMatcher matcher) {
		this.matcher = matcher;
	}
}
