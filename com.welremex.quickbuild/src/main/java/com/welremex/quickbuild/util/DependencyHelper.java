package com.welremex.quickbuild.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.welremex.quickbuild.QuickbuildException;

public class DependencyHelper {

	/**
	 * Sort dependencies so that each one comes after all the ones it depends on.
	 * 
	 * @param dependencies
	 * 			map of id to dependency
	 * @return
	 * 			sorted dependencies
	 * @throws QuickbuildException
	 * 			if a dependency id is unknown, or dependencies are circular
	 */
	public static <T extends Dependency> List<T> sortDependencies(Map<String, T> dependencies) {
		List<T> sorted = new ArrayList<T>();
		Set<String> visiting = new HashSet<String>();
		Set<String> visited = new HashSet<String>();
		for (T dependency: dependencies.values())
			visit(dependency, dependencies, visiting, visited, sorted);
		return sorted;
	}
	
	private static <T extends Dependency> void visit(T dependency, Map<String, T> dependencies, 
			Set<String> visiting, Set<String> visited, List<T> sorted) {
		if (visited.contains(dependency.getId()))
			return;
		if (!visiting.add(dependency.getId()))
			throw new QuickbuildException("Circular dependencies found at '" + dependency.getId() + "'.");
		for (String dependencyId: dependency.getDependencyIds()) {
			T each = dependencies.get(dependencyId);
			if (each == null)
				throw new QuickbuildException("Dependency '" + dependencyId + "' of '" + dependency.getId() + "' not found.");
			visit(each, dependencies, visiting, visited, sorted);
		}
		visiting.remove(dependency.getId());
		visited.add(dependency.getId());
		sorted.add(dependency);
	}
	
}
