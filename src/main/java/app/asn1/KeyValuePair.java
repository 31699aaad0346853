/*
 * Models a two-element ASN.1 sequence made of an object-identifier key followed by any value.
 * fromObject parses it, and toASN1Primitive writes it back as a DER sequence in the same order.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class KeyValuePair extends ASN1Object {
    private ASN1ObjectIdentifier key;
    private ASN1Encodable value;

    /**
     * Position 0 is read as the key and position 1 as the value; toASN1Primitive() writes them back in the same
     * order.
     */
    private KeyValuePair(ASN1Sequence sequence) {
        // A first element that is not an object identifier fails this cast, and a sequence with
        // fewer than two elements fails in getObjectAt; elements after the second are ignored and
        // are not written back.
        key = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
        value = sequence.getObjectAt(1);
    }

    public static KeyValuePair fromObject(Object o) {
        if(o instanceof KeyValuePair) {
            return (KeyValuePair) o;
        } else if(o != null) {
            return new KeyValuePair(ASN1Sequence.getInstance(o));
        }
        // Unlike the fromObject methods of PairSequence and ItemSequence, null is rejected here
        // instead of giving null.
        throw new IllegalArgumentException("null value in getInstance()");
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(key);
        vector.add(value);
        return new DERSequence(vector);
    }

    public ASN1ObjectIdentifier getKey() {
        return key;
    }

    public ASN1Encodable getValue() {
        return value;
    }
}
