/*
 * Checks that an ItemSequence read from the DER bytes of a two-part X500Name encodes back to the
 * same bytes, equals and hashes like a second read of them, differs from another name, and gives
 * its items and string form in their given order.
 */
package app.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

public class ItemSequenceTest {

    @Test
    public void nameParsedFromItsDerSequenceEncodesBackComparesAndPrints() throws Exception {
        byte[] der = new X500Name("CN=Camera,O=Lab").getEncoded();
        ItemSequence name = ItemSequence.fromObject(ASN1Primitive.fromByteArray(der));

        assertArrayEquals(der, name.getEncoded());
        assertEquals(name, ItemSequence.fromObject(ASN1Primitive.fromByteArray(der)));
        assertEquals(name.hashCode(), ItemSequence.fromObject(ASN1Primitive.fromByteArray(der)).hashCode());
        assertNotEquals(name, ItemSequence.fromObject(new X500Name("CN=Other,O=Lab")));
        assertEquals("Camera", name.getItems()[0].getFirst().getValue().toString());
        assertEquals("CN=Camera,O=Lab", name.toString());
    }
}
