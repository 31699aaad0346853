/*
 * Builds a three-node outline with RootNode and ChildNode over pdfbox COS dictionaries. It then
 * checks that insertNode writes the links straight into those dictionaries and into the document's
 * Outlines entry: first and last child, next and previous sibling, parent and count.
 */
package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeNodeTest {

    @Test
    public void outlineLinksItsNodesInTheDocumentsDictionaries() throws Exception {
        PDDocument document = new PDDocument();
        RootNode root = new RootNode(new COSDictionary());
        // Setting the root as the catalog's Outlines entry lets the tree be read back from the
        // document itself.
        document.getDocumentCatalog().getCOSObject().setItem(COSName.OUTLINES, root);
        ChildNode first = new ChildNode(new COSDictionary());
        ChildNode second = new ChildNode(new COSDictionary());
        ChildNode nested = new ChildNode(new COSDictionary());
        // Insertion order sets sibling order: first becomes the root's First, and second becomes
        // its Last and first's Next.
        root.insertNode(first);
        root.insertNode(second);
        first.insertNode(nested);

        COSDictionary outline = (COSDictionary) document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.OUTLINES);
        assertSame(first.getCOSObject(), outline.getDictionaryObject(COSName.FIRST));
        assertSame(second.getCOSObject(), root.getLastChild().getCOSObject());
        assertSame(second.getCOSObject(), first.getNext().getCOSObject());
        assertSame(first.getCOSObject(), second.getPrevious().getCOSObject());
        assertNull(second.getNext());
        // A node's Parent is the dictionary of the node it was inserted into, at the top level and
        // nested alike.
        assertSame(outline, second.getCOSObject().getDictionaryObject(COSName.PARENT));
        assertSame(first.getCOSObject(), nested.getCOSObject().getDictionaryObject(COSName.PARENT));
        // The root is open and counts its two children; a closed node counts its child negatively.
        assertEquals(2, root.getCount());
        // The nested node stays out of the root's count of two because first is closed.
        assertEquals(-1, first.getCount());
        document.close();
    }
}
