package app.tree;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

/**
 * Root node of a tree. It is always reported as expandable.
 * Similar to {@link app.tree.ChildNode}.
 */
public final class RootNode extends TreeNode {
    public RootNode(COSDictionary data) {
        super(data);
        // Writes the marker that getParent checks to rebuild this node as a RootNode.
        getCOSObject().setName(COSName.TYPE, COSName.OUTLINES.getName());
    }

    @Override
    public boolean isExpandable() { return true; }
}
