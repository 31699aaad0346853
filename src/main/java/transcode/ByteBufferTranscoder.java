/*
 * Converts a Glide GIF resource into a byte-array resource: transcode takes the GifDrawable's
 * ByteBuffer, turns it into a byte array with ByteBufferUtil and wraps that in a BytesResource;
 * the options argument is not used.
 */
package transcode;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

import app.resource.BytesResource;

public class ByteBufferTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
    @Override
    public Resource<byte[]> transcode(Resource<GifDrawable> resource, Options options) {
        return new BytesResource(ByteBufferUtil.toBytes(resource.get().getBuffer()));
    }
}
