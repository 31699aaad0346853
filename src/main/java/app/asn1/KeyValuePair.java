package app.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class KeyValuePair extends ASN1Object {
    private ASN1ObjectIdentifier algorithm;
    private ASN1Encodable parameters;

    /**
     * Position 0 is read as the key and position 1 as the value; toASN1Primitive() writes them back in the same
     * order.
     */
    private KeyValuePair(ASN1Sequence sequence) {
        algorithm = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
        parameters = sequence.getObjectAt(1);
    }

    /**
     * Unlike the other fromObject methods, null throws here instead of returning null.
     */
    public static KeyValuePair fromObject(Object o) {
        if(o instanceof KeyValuePair) {
            return (KeyValuePair) o;
        } else if(o != null) {
            return new KeyValuePair(ASN1Sequence.getInstance(o));
        }
        throw new IllegalArgumentException("null value in getInstance()");
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(algorithm);
        vector.add(parameters);
        return new DERSequence(vector);
    }

    public ASN1ObjectIdentifier getKey() {
        return algorithm;
    }

    public ASN1Encodable getValue() {
        return parameters;
    }
}
