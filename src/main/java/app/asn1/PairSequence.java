package app.asn1;

import ia.k_2;
import ia.q_2;
import ia.t_2;

public class PairSequence extends k_2 {
    private t_2 items;

    private PairSequence(t_2 items) {
        this.items = items;
    }

    /**
     * Null returns null rather than throwing, unlike KeyValuePair.fromObject.
     */
    public static PairSequence fromObject(Object o) {
        if(o instanceof PairSequence) {
            return (PairSequence) o;
        } else if(o != null) {
            return new PairSequence(t_2.p(o));
        }
        return null;
    }

    @Override
    public q_2 b() {
        return items;
    }

    public KeyValuePair getFirst() {
        // An empty sequence gives null rather than an exception.
        if(items.u() == 0) {
            return null;
        }
        return KeyValuePair.fromObject((items.r(0)));
    }

    /**
     * Converts every item eagerly, so one item that is not a valid pair makes the whole call
     * throw.
     */
    public KeyValuePair[] toArray() {
        KeyValuePair[] pairs = new KeyValuePair[items.u()];

        for(int i = 0; i != pairs.length; i++) {
            pairs[i] = KeyValuePair.fromObject(items.r(i));
        }
        return pairs;
    }

    public boolean hasMultiple() {
        return items.u() > 1;
    }
}
