/*
 * Builds a tree table over configurations, taking the whole structure from the page's
 * configuration map rather than from stored child lists. Children are found by scanning parent
 * links and are sorted by order, then name. Roots are computed for each requested tree root from
 * the current user's highest authorized configurations. Parent lookup stops at a tree root, at a
 * hidden tree root, or at a parent the user lacks permission for, so such nodes act as tops. The
 * two constructors build the same provider, the single-id form wrapping its id in a list.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.model.Authorization;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.Group;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.treetable.TreeDataProvider;
import com.welremex.quickbuild.web.component.treetable.TreeState;
import com.welremex.quickbuild.web.component.treetable.TreeTable;
import com.welremex.quickbuild.web.component.treetable.TreeTableColumn;
import com.welremex.quickbuild.web.page.BasePage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigurationTreeTable extends TreeTable {

    @SuppressWarnings("serial")
	private static class ConfigurationTreeDataProvider implements TreeDataProvider {

		/**
		 * getParentNodeKey returns null for these ids, so they are never shown below another node.
		 */
		private List<Long> treeRootIds;
    	
    	/**
    	 * When false, a tree root row is not shown and its direct children take its place as top
    	 * rows.
    	 */
    	private boolean displayTreeRoot;
    	
        public ConfigurationTreeDataProvider(List<Long> treeRootIds, boolean displayTreeRoot) {
        	this.treeRootIds = treeRootIds;
        	this.displayTreeRoot = displayTreeRoot;
		}

        @Override
        public List<Serializable> getChildNodeKeys(Serializable nodeKey) {
        	// Scans every configuration on each call, so cost grows with the total number of
        	// configurations.
        	List<Configuration> childConfs = new ArrayList<>();
        	for (Configuration each: BasePage.get().getConfigurations().values()) {
        		if (each.getParent() != null && each.getParent().getId().equals(nodeKey))
        			childConfs.add(each);
        	}
    		
        	// Orders ascending by order value, then by name; orders 2 and 1 put the order-1 child
        	// first, while equal orders with names "b" and "a" put "a" first.
        	Collections.sort(childConfs, new Comparator<Serializable>() {

				@Override
				public int compare(Serializable o1, Serializable o2) {
					Configuration configuration1 = (Configuration) o1;
		        	Configuration configuration2 = (Configuration) o2;
		        	if (configuration1.getOrder() != configuration2.getOrder())
		        		return configuration1.getOrder() - configuration2.getOrder();
		        	else 
		        		return configuration1.getName().compareTo(configuration2.getName());
				}
        		
        	});
        	
        	List<Serializable> children = new ArrayList<>();
        	for (Configuration each: childConfs)
        		children.add(each.getId());
        	return children;
        }

        @Override
        public Serializable getParentNodeKey(Serializable nodeKey) {
        	Long configurationId = (Long) nodeKey;
        	if (treeRootIds.contains(configurationId))
            	return null;

        	Configuration parent = BasePage.get().getConfigurations().get(configurationId).getParent(); 
            // Any failed condition returns null, and the node is then treated as a top-level row.
            if (parent != null 
            		&& (displayTreeRoot || !treeRootIds.contains(parent.getId())) 
            		&& SecurityHelper.hasPermission(parent)) {
                return parent.getId();
            } else {
            	return null;
            }
        }

        /**
         * Anonymous users use the "anonymous" group if it exists, and root users or members of any
         * admin group get the whole root configuration. Otherwise the ids granted to all the
         * user's groups are merged, and only authorized configurations with no authorized ancestor
         * are kept.
         */
        private List<Configuration> getAuthorizedRoots() {
        	CacheManager cacheManager = Quickbuild.getInstance(CacheManager.class);
        	
        	Set<Long> authorizedConfigurationIds = new HashSet<>();
        	List<Configuration> authorizedRoots = new ArrayList<>();
            User user = Context.getUser(); 

            List<Group> groups = new ArrayList<>();
            if (user == null) {
            	Group anonymousGroup = cacheManager.getGroup("anonymous");
        		if (anonymousGroup != null) 
        			groups.add(anonymousGroup);
            } else if (user.isRoot()) {
        		authorizedRoots.add(BasePage.get().getConfigurations().get(Configuration.ROOT_ID));
        		return authorizedRoots;
            } else {
        		groups.addAll(cacheManager.getGroups(user.getId()));
        	}
            
            for (Group group: groups) {
            	// An admin group returns at once, discarding any authorizations gathered from
            	// earlier groups.
            	if (group.isAdmin()) {
            		authorizedRoots.add(BasePage.get().getConfigurations().get(Configuration.ROOT_ID));
            		return authorizedRoots;
            	} else {
            		for (Authorization authorization: cacheManager.getAuthorizations(group.getId()))
            			authorizedConfigurationIds.add(authorization.getConfiguration().getId());
            	}
            }
        	
    		// With authorized ids for A, A's child B and C, only A and C are kept, since B has the
    		// authorized ancestor A.
    		for (Configuration configuration: BasePage.get().getConfigurations().values()) {
    			if (isTopAuthorized(configuration, authorizedConfigurationIds))
    				authorizedRoots.add(configuration);
    		}
        	
        	return authorizedRoots;
        }
        
        @Override
        public List<Serializable> getRootNodeKeys() {
            List<Serializable> rootNodeKeys = new ArrayList<>();
            
            for (Long treeRootId: treeRootIds) {
            	List<Configuration> rootNodes = new ArrayList<>();
            	Configuration treeRoot = BasePage.get().getConfigurations().get(treeRootId);
	            for (Serializable eachKey: getAuthorizedRoots()) {
	            	Configuration configuration = (Configuration) eachKey;
	            	
	            	// When the distance from the tree root is -1, the authorized configuration is
	            	// added only if its own distance to the tree root is positive; every other
	            	// case adds nodes and ends the loop.
	            	if (treeRoot.getInheritDistance(configuration) == -1) {
	    	        	if (configuration.getInheritDistance(treeRoot) > 0)
	    	        		rootNodes.add(configuration);
	    	        } else if (!displayTreeRoot) {
	    	        	// Adds every direct child of the tree root, without checking each child
	    	        	// against the authorized set.
	    	        	for (Configuration eachConf: BasePage.get().getConfigurations().values()) {
	    	        		if (eachConf.getParent() != null && eachConf.getParent().getId().equals(treeRoot.getId()))
	    	        			rootNodes.add(eachConf);
	    	        	}
	    		        break;
	    	        } else {
	    	        	rootNodes.add(treeRoot);
	    		        break;
	    	        }
	            }
	            
	        	// Unlike children, roots with equal order are sorted by full path name.
	        	Collections.sort(rootNodes, new Comparator<Configuration>() {

					@Override
					public int compare(Configuration o1, Configuration o2) {
			        	if (o1.getOrder() != o2.getOrder())
			        		return o1.getOrder() - o2.getOrder();
			        	else 
			        		return o1.getPathName().compareTo(o2.getPathName());
					}
	        		
	        	});
	            
	            // Keys are appended per tree root, so sorting applies within each tree root and
	            // roots of earlier tree roots come first.
	            for (Configuration each: rootNodes) 
	            	rootNodeKeys.add(each.getId());
            }
            
            return rootNodeKeys;
        }

        /**
         * True only if the configuration is authorized and no ancestor up the parent chain is.
         */
        private boolean isTopAuthorized(Configuration configuration, Set<Long> authorized) {
        	if (authorized.contains(configuration.getId())) {
        		Configuration parent = configuration.getParent();
        		while (parent != null) {
        			if (authorized.contains(parent.getId())) {
        				return false;
        			}
        			parent = parent.getParent();
        		}
        		return true;
        	} else {
        		return false;
        	}
        }
        
        @Override
        public boolean isExpandable(Serializable nodeKey) {
            for (Configuration each: BasePage.get().getConfigurations().values()) {
        		if (each.getParent() != null && each.getParent().getId().equals(nodeKey)) 
        			return true;
        	}
            return false;
        }
    }

    public ConfigurationTreeTable(String id, List<Long> treeRootIds, boolean displayTreeRoot, TreeState state, 
    		TreeTableColumn treeColumn, TreeTableColumn[] additionalColumns) {
        super(id, new ConfigurationTreeDataProvider(treeRootIds, displayTreeRoot), state, treeColumn, additionalColumns, false);
    }
    
    public ConfigurationTreeTable(String id, Long treeRootId, boolean displayTreeRoot, TreeState state, 
    		TreeTableColumn treeColumn, TreeTableColumn[] additionalColumns) {
        super(id, new ConfigurationTreeDataProvider(Lists.newArrayList(treeRootId), displayTreeRoot), state, treeColumn, additionalColumns, false);
    }
}
