package app.resource;

import app.util.CaptureBase;

import app.core.Resource;

/**
 * get() returns the stored array itself, getSize() is its length, and recycle() releases nothing.
 */
public class BytesResource implements Resource<byte[]> {

    private final byte[] bytes;

    public BytesResource(byte[] bytes) {
        this.bytes = CaptureBase.checkNotNull(bytes);
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return  byte[].class;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public void recycle() {

    }
}
