package app.asn1;

import ia.c_2;
import ia.k_2;
import ia.q_2;
import ia.r_2;
import ia.z0_2;

import java.util.Enumeration;

import app.asn1.d_2;

public class ItemSequence extends k_2 implements ia.b_2 {
    private static d_2 defaultHasher = ua.b_2.N;
    private d_2 hasher;
    private PairSequence[] elements;
    private int cachedHash;
    private boolean hashed;

    private ItemSequence(r_2 sequence) {
        this(defaultHasher, sequence);
    }

    private ItemSequence(d_2 hasher, r_2 sequence) {
        this.hasher = hasher;
        // The array is sized from s() and filled from the enumeration, so both must report the
        // same count.
        elements = new PairSequence[sequence.s()];
        Enumeration enumeration = sequence.r();
        int i = 0;
        while(enumeration.hasMoreElements()) {
            elements[i] = PairSequence.fromObject(enumeration.nextElement());
            i++;
        }
    }

    public static ItemSequence fromObject(Object o) {
        if(o instanceof ItemSequence) {
            return (ItemSequence) o;
        } else if(o != null) {
            return new ItemSequence(r_2.o(o));
        }
        return null;
    }

    @Override
    public q_2 b() {
        return new z0_2(elements);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        }
        // A raw r_2 is accepted too. Encodings are compared first, then hasher.b on a re-parsed
        // copy; any exception means not equal.
        if(!(o instanceof ItemSequence) && !(o instanceof r_2)) {
            return false;
        }
        q_2 encoded = ((c_2) o).b();
        if(b().equals(encoded)) {
            return true;
        }
        try {
            return hasher.b(this, new ItemSequence(r_2.o(((c_2) o).b())));
        } catch(Exception exception) {
        }
        return false;
    }
    public PairSequence[] getItems() {
        // Returns a copy so callers cannot replace elements, but the PairSequence objects are
        // shared.
        PairSequence[] source = elements;
        PairSequence[] copy = new PairSequence[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    @Override
    public int hashCode() {
        // Computed once; elements are fixed after construction, so the cached value stays valid.
        if(hashed) {
            return cachedHash;
        }
        hashed = true;
        return cachedHash = hasher.a(this);
    }

    @Override
    public String toString() {
        return hasher.c(this);
    }
}
