package app.asn1;

import ia.c_2;
import ia.d_2;
import ia.k_2;
import ia.l_2;
import ia.q_2;
import ia.r_2;
import ia.z0_2;

public class KeyValuePair extends k_2 {
    private l_2 algorithm;
    private c_2 parameters;

    /**
     * Position 0 is read as the key and position 1 as the value; b() writes them back in the same
     * order.
     */
    private KeyValuePair(r_2 sequence) {
        algorithm = (l_2) sequence.q(0);
        parameters = sequence.q(1);
    }

    /**
     * Unlike the other fromObject methods, null throws here instead of returning null.
     */
    public static KeyValuePair fromObject(Object o) {
        if(o instanceof KeyValuePair) {
            return (KeyValuePair) o;
        } else if(o != null) {
            return new KeyValuePair(r_2.o(o));
        }
        throw new IllegalArgumentException("null value in getInstance()");
    }

    @Override
    public q_2 b() {
        d_2 vector = new d_2();
        vector.a(algorithm);
        vector.a(parameters);
        return new z0_2(vector);
    }

    public l_2 getKey() {
        return algorithm;
    }

    public c_2 getValue() {
        return parameters;
    }
}
