package transcode;

import java.nio.ByteBuffer;

import transcode.e_2;

import p0.h_2;

import r0.v_2;

public class ByteBufferTranscoder implements e_2<c1.c_2, byte[]> {
    @Override
    public v_2<byte[]> a(v_2<c1.c_2> resource, h_2 options) {
        c1.c_2 imageData = resource.get();
        ByteBuffer buffer = imageData.b();
        byte[] array = l1.a_2.d(buffer);
        return new z0.b_2(array);
    }
}
