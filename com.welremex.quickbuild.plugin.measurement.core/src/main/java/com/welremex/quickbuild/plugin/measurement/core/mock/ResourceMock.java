/*
 * Supplies resources for tests. While GridMock is enabled, lookups read a static map of generated
 * resources that each report a count of 100. Otherwise they go to CacheManager and
 * ResourceManager.
 */
package com.welremex.quickbuild.plugin.measurement.core.mock;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.entitymanager.ResourceManager;
import com.welremex.quickbuild.model.Resource;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Mocking resource environment for testing.
 */
public class ResourceMock {
    
    private static Map<String, Resource> resources = Maps.newTreeMap();

    static class MyResource extends Resource {

		private static final long serialVersionUID = 1L;

		@Override
		public int getCount() {
			return 100;
		}
    	
    }
    
    /**
     * Runs from GridMock.enable() and creates the names My Resource 0 through My Resource 99.
     */
    static void init() {
    	String name = "My Resource";
    	for (int i=0; i<100; i++) {
    		Resource res = new MyResource();
    		res.setName(name + " " + i);
    		resources.put(res.getName(), res);
    	}
    }
	
	public static List<Resource> getResources() {
		List<Resource> list;
		if (GridMock.isEnabled()) {
			list = Lists.newArrayList(resources.values());
		} else {
			list = CacheManager.instance.getResources();
		}
		
		// Sorts the list in place with String.compareTo, so names order lexically: My Resource 10
		// comes before My Resource 2.
		Collections.sort(list, new Comparator<Resource>() {
			@Override
			public int compare(Resource r1, Resource r2) {
				return r1.getName().compareTo(r2.getName());
			}});

		return list;
	}
	
	public static Resource getResource(String name) {
		if (GridMock.isEnabled()) {
			return resources.get(name);
		} else {
			return ResourceManager.instance.get(name);
		}
	}
}
