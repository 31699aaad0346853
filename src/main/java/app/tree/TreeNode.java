package app.tree;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

import com.tom_roush.pdfbox.pdmodel.common.PDDictionaryWrapper;

/**
 * Abstract tree node.
 */
public abstract class TreeNode extends PDDictionaryWrapper {
    public TreeNode(COSDictionary data) {
        super(data);
    }

    /**
     * Appends the node as the last child of this node.
     */
    private void linkNode(ChildNode node) {
        // The parent is set first; the old last child, if any, is then linked to the new node both
        // ways.
        node.setParent(this);
        if(!hasChildren()) {
            setFirstChild(node); // first node
        } else {
            ChildNode lastChild = getLastChild();
            lastChild.setNext(node);
            node.setPrevious(lastChild);
        }
        setLastChild(node); // last node
    }

    /**
     * Inserts a node as the last child of this node.
     */
    public void insertNode(ChildNode node) {
        // Only siblings are checked; a node that already has a parent passes.
        checkSingleNode(node);
        linkNode(node);
        // Runs after linking because adjustCount walks up through the parent that linkNode just
        // set.
        updateCount(node); // adjust count
    }

    /**
     * Gets the first child node. May return NULL if no child nodes.
     */
    public ChildNode getFirstChild() {
        return getNode(COSName.FIRST);
    }

    /**
     * Gets the last child node. May return NULL if no child nodes.
     */
    public ChildNode getLastChild() {
        return getNode(COSName.LAST);
    }

    /**
     * Gets the stored count of this node, 0 if none is stored.
     */
    public int getCount() {
        return getCOSObject().getInt(COSName.COUNT, 0);
    }

    /**
     * Gets the node stored under the given key, or null if there is none.
     */
    ChildNode getNode(COSName key) {
        // Builds a new wrapper on every call, so two calls give distinct objects over the same
        // data.
        COSDictionary data = (COSDictionary) getCOSObject().getDictionaryObject(key);
        if(data != null) {
            return new ChildNode(data);
        }
        return null;
    }

    /**
     * Gets the parent root/child node. May return NULL if this node has no parent.
     */
    TreeNode getParent() {
        COSDictionary data = (COSDictionary) getCOSObject().getDictionaryObject(COSName.PARENT);
        if(data != null) {
            // A root is recognised by the marker RootNode's constructor writes; any other parent
            // is rebuilt as a ChildNode.
            if(COSName.OUTLINES.equals(data.getCOSName(COSName.TYPE))) {
                return new RootNode(data);
            }
            return new ChildNode(data);
        }
        return null;
    }

    /**
     * Returns true if this node has at least 1 child node.
     */
    public boolean hasChildren() {
        return getFirstChild() != null;
    }

    /**
     * Returns true if the stored count of this node is positive.
     */
    public boolean isExpandable() {
        return getCount() > 0;
    }

    /**
     * An exception is thrown if the node still has siblings.
     */
    void checkSingleNode(ChildNode node) {
        if(node.getNext() != null || node.getPrevious() != null) {
            throw new IllegalArgumentException("A single node with no siblings is required");
        }
    }

    /**
     * Sets the first child node of this node.
     */
    void setFirstChild(TreeNode child) {
        getCOSObject().setItem(COSName.FIRST, child);
    }

    /**
     * Sets the last child node of this node.
     */
    void setLastChild(TreeNode child) {
        getCOSObject().setItem(COSName.LAST, child);
    }

    /**
     * Sets the stored count of this node.
     */
    void setCount(int count) {
        getCOSObject().setInt(COSName.COUNT, count);
    }

    /**
     * Sets the parent node of this node.
     */
    void setParent(TreeNode parent) {
        getCOSObject().setItem(COSName.PARENT, parent);
    }

    /**
     * Adjusts the counter of the parent(s) by the given value.
     */
    void adjustCount(int delta) {
        // Adds delta to each ancestor in turn for as long as each one is expandable.
        TreeNode parent = getParent();
        if(parent != null) {
            if(parent.isExpandable()) { // adjust + value
                parent.setCount(parent.getCount() + delta);
                parent.adjustCount(delta);
            } else { // adjust - value, only the parent is changed
                parent.setCount(parent.getCount() - delta);
            }
        }
    }

    /**
     * Adjusts the counters for the insertion of the node.
     */
    void updateCount(ChildNode node) {
        // A leaf adds 1; a node already holding count 3 adds 4, itself plus its subtree.
        node.adjustCount(node.isExpandable() ? 1 + node.getCount() : 1);
    }
}
