/*
 * Wraps an ASN.1 SEQUENCE of PairSequence sets and hands equality, hashing and text output to an
 * X500NameStyle, which is BCStyle unless another style is supplied. fromObject parses any input
 * that ASN1Sequence.getInstance accepts and converts each element with PairSequence.fromObject.
 * toASN1Primitive re-encodes the stored elements as a DER sequence. equals, hashCode and toString
 * each pass this object to X500Name.getInstance and give the resulting name to the style, so all
 * three depend on that encoding.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;

import java.util.Enumeration;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class ItemSequence extends ASN1Object implements ASN1Choice {
    /**
     * Style used by the one-argument constructor, which is the one fromObject calls.
     */
    private static X500NameStyle defaultStyle = BCStyle.INSTANCE;
    private X500NameStyle style;
    private PairSequence[] elements;
    /**
     * Holds a meaningful value only once hashed is true; elements never change after construction,
     * so the cached value stays valid.
     */
    private int cachedHash;
    private boolean hashed;

    private ItemSequence(ASN1Sequence sequence) {
        this(defaultStyle, sequence);
    }

    private ItemSequence(X500NameStyle style, ASN1Sequence sequence) {
        this.style = style;
        // The array is sized from size() and filled from the enumeration, so both must report the
        // same count.
        elements = new PairSequence[sequence.size()];
        Enumeration enumeration = sequence.getObjects();
        int i = 0;
        while(enumeration.hasMoreElements()) {
            elements[i] = PairSequence.fromObject(enumeration.nextElement());
            i++;
        }
    }

    /**
     * An existing instance is returned as is and null gives null; anything else must be parseable
     * as an ASN.1 sequence or ASN1Sequence.getInstance fails.
     */
    public static ItemSequence fromObject(Object o) {
        if(o instanceof ItemSequence) {
            return (ItemSequence) o;
        } else if(o != null) {
            return new ItemSequence(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // A new DERSequence is built on every call, so repeated X500Name conversions each
        // re-encode the elements.
        return new DERSequence(elements);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        }
        // A raw ASN1Sequence is accepted too. Encodings are compared first, then style.areEqual on a re-parsed
        // copy; any exception means not equal.
        if(!(o instanceof ItemSequence) && !(o instanceof ASN1Sequence)) {
            return false;
        }
        // Both accepted types are ASN1Encodable, so the cast cannot fail after the type check
        // above.
        ASN1Primitive encoded = ((ASN1Encodable) o).toASN1Primitive();
        if(toASN1Primitive().equals(encoded)) {
            return true;
        }
        try {
            // The other side is re-wrapped with the default style, while the comparison itself
            // uses this object's style.
            return style.areEqual(X500Name.getInstance(this), X500Name.getInstance(new ItemSequence(ASN1Sequence.getInstance(((ASN1Encodable) o).toASN1Primitive()))));
        } catch(Exception exception) {
        }
        return false;
    }
    public PairSequence[] getItems() {
        // Callers get a copy of the array, so they cannot reorder or replace entries, but the
        // PairSequence objects inside are shared.
        PairSequence[] source = elements;
        PairSequence[] copy = new PairSequence[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    @Override
    public int hashCode() {
        if(hashed) {
            return cachedHash;
        }
        hashed = true;
        // Assigns the cache and returns it in one step; hashed is set just before, so every later
        // call takes the early return.
        return cachedHash = style.calculateHashCode(X500Name.getInstance(this));
    }

    @Override
    public String toString() {
        return style.toString(X500Name.getInstance(this));
    }
}
