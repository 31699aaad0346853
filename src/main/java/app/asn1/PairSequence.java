/*
 * Wraps an ASN.1 SET whose members are read as KeyValuePair entries. The set is kept as given and
 * returned unchanged as the encoding, and entries are parsed from it again on each access.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

public class PairSequence extends ASN1Object {
    private ASN1Set items;

    private PairSequence(ASN1Set items) {
        this.items = items;
    }

    public static PairSequence fromObject(Object o) {
        if(o instanceof PairSequence) {
            return (PairSequence) o;
        } else if(o != null) {
            return new PairSequence(ASN1Set.getInstance(o));
        }
        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return items;
    }

    public KeyValuePair getFirst() {
        if(items.size() == 0) {
            return null;
        }
        // An empty set gives null rather than an exception; otherwise only the member at index 0
        // is parsed.
        return KeyValuePair.fromObject(items.getObjectAt(0));
    }

    public KeyValuePair[] toArray() {
        // A new array of freshly parsed pairs is built on each call, in the set's element order.
        KeyValuePair[] pairs = new KeyValuePair[items.size()];

        for(int i = 0; i != pairs.length; i++) {
            pairs[i] = KeyValuePair.fromObject(items.getObjectAt(i));
        }
        return pairs;
    }

    public boolean hasMultiple() {
        // True only for two or more members; an empty set gives false.
        return items.size() > 1;
    }
}
