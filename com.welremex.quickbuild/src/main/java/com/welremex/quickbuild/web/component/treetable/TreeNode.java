package com.welremex.quickbuild.web.component.treetable;

import java.io.Serializable;
import java.util.List;

/**
 * A node loaded into a TreeTable. Children stay null until they are first asked for.
 */
@SuppressWarnings("serial")
public class TreeNode implements Serializable {

	private Serializable key;
	
	private TreeNode parent;
	
	private List<TreeNode> children;

	public Serializable getKey() {
		return key;
	}

	public void setKey(Serializable key) {
		this.key = key;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}
	
}
