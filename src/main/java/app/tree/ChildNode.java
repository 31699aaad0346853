package app.tree;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

/**
 * Tree node below the root, linked to its parent and to its previous and next siblings.
 * Similar to {@link RootNode}.
 */
public final class ChildNode extends TreeNode {
    public ChildNode(COSDictionary data) {
        super(data);
    }

    /**
     * Gets the next sibling node.
     */
    public ChildNode getNext() { return getNode(COSName.NEXT); }

    /**
     * Gets the previous sibling node.
     */
    public ChildNode getPrevious() { return getNode(COSName.PREV); }

    /**
     * Sets the next sibling node.
     */
    void setNext(TreeNode node) {
        // Links one direction only; linkNode also calls setPrevious on the new node so both links
        // stay consistent.
        getCOSObject().setItem(COSName.NEXT, node);
    }

    /**
     * Sets the previous sibling node.
     */
    void setPrevious(TreeNode node) {
        getCOSObject().setItem(COSName.PREV, node);
    }
}
