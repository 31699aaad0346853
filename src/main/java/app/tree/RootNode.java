package app.tree;

import d9.d_2;
import d9.h_2;

/**
 * Root node of a tree. It is always reported as expandable.
 * Similar to {@link app.tree.ChildNode}.
 */
public final class RootNode extends TreeNode {
    public RootNode(d_2 data) {
        super(data);
        // Writes the marker that getParent checks to rebuild this node as a RootNode.
        a().u0(h_2.k7, h_2.e5.S());
    }

    @Override
    public boolean isExpandable() { return true; }
}
