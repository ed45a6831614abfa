/*
 * Tracks a thread's position in a call tree: a fixed root plus a movable current node, whose
 * children are searched by method id.
 */
package com.sun.kvem.memorymon;

class Thread {
	private MyTreeNode root;
	private MyTreeNode current;
	Thread(MyTreeNode node) {
		current = node;
		root = node;
	}

	public void setCurrent(MyTreeNode current) {
		this.current = current;
	}

	public MyTreeNode getRoot() {
		return root;
	}

	public MyTreeNode getCurrent() {
		return current;
	}

	/**
	 * Returns null when current has no child matching the method.
	 */
	MyTreeNode getChild(int method) {
		if (current.isLeaf()) {
			return null;
		}

		MyTreeNode child = (MyTreeNode) current.getFirstChild();

		while (child != null) {
			if (child.methodEquals(method)) {
				return child;
			}

			child = (MyTreeNode) child.getNextSibling();
		}

		return null;
	}
}
