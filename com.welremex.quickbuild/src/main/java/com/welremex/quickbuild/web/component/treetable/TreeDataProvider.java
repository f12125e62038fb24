package com.welremex.quickbuild.web.component.treetable;

import java.io.Serializable;
import java.util.List;

/**
 * Nodes are addressed only by keys. The interface extends Serializable, so implementations must be
 * serializable.
 */
public interface TreeDataProvider extends Serializable {

    /**
     * 
     * @return
     *          the keys of the root nodes
     */
    List<Serializable> getRootNodeKeys();

    /**
     * Gives the key of the node holding the given child.
     */
    Serializable getParentNodeKey(Serializable childNodeKey);
    
    /**
     * 
     * @return
     *          the keys of the child nodes of the specified node
     */
    List<Serializable> getChildNodeKeys(Serializable parentNodeKey);
    
    /**
     * 
     * @param nodeKey
     * @return
     *          <code>true</code> if the node is an expandable node
     */
    boolean isExpandable(Serializable nodeKey);
}
