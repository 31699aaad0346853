package app.tree;

import d9.d_2;
import d9.h_2;

/**
 * Tree node below the root, linked to its parent and to its previous and next siblings.
 * Similar to {@link RootNode}.
 */
public final class ChildNode extends TreeNode {
    public ChildNode(d_2 data) {
        super(data);
    }

    /**
     * Gets the next sibling node.
     */
    public ChildNode getNext() { return getNode(h_2.E4); }

    /**
     * Gets the previous sibling node.
     */
    public ChildNode getPrevious() { return getNode(h_2.C5); }

    /**
     * Sets the next sibling node.
     */
    void setNext(TreeNode node) {
        // Links one direction only; linkNode also calls setPrevious on the new node so both links
        // stay consistent.
        a().s0(h_2.E4, node);
    }

    /**
     * Sets the previous sibling node.
     */
    void setPrevious(TreeNode node) {
        a().s0(h_2.C5, node);
    }
}
