/*
 * Checks two Glide parts, built directly without a Glide instance. The UriLoader factories must
 * accept local URI schemes and build a different fetcher kind for each factory.
 * ByteBufferTranscoder must turn a GifDrawable back into a bytes resource holding exactly the
 * bytes that were decoded.
 */
package app.uri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.signature.ObjectKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import transcode.ByteBufferTranscoder;

@RunWith(RobolectricTestRunner.class)
public class GlidePartsTest {

    @Test
    public void uriLoaderTakesLocalSchemesAndBuildsLoadData() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ModelLoader<Uri, InputStream> loader = new UriLoader.StreamFactory(resolver).build(null);
        Uri uri = Uri.parse("content://media/external/images/1");

        // file, android.resource and content URIs are handled, and https is not.
        assertTrue(loader.handles(Uri.parse("file:///sdcard/a.jpg")));
        assertTrue(loader.handles(Uri.parse("android.resource://com.zentetor.myflir/1")));
        assertTrue(loader.handles(uri));
        assertFalse(loader.handles(Uri.parse("https://example.com/a.jpg")));
        ModelLoader.LoadData<InputStream> data = loader.buildLoadData(uri, 10, 10, new Options());
        // The source key is the URI itself, so the same URI always gives the same key.
        assertEquals(new ObjectKey(uri), data.sourceKey);
        assertTrue(data.fetcher instanceof StreamLocalUriFetcher);
        // The three factories differ only in the fetcher they build: a stream, a
        // ParcelFileDescriptor or an AssetFileDescriptor.
        assertTrue(new UriLoader.ParcelFileDescriptorFactory(resolver).build(null)
                .buildLoadData(uri, 10, 10, new Options()).fetcher instanceof FileDescriptorLocalUriFetcher);
        assertTrue(new UriLoader.AssetFileDescriptorFactory(resolver).build(null)
                .buildLoadData(uri, 10, 10, new Options()).fetcher instanceof AssetFileDescriptorLocalUriFetcher);
    }

    @Test
    public void gifBufferTranscodesToABytesResource() {
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
                0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        // The decoder reads the bytes and then backs the drawable built from it.
        decoder.read(gif);
        GifDrawable drawable = new GifDrawable(RuntimeEnvironment.getApplication(), decoder,
                UnitTransformation.get(), 1, 1, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        // The transcoder must return the very bytes the decoder read and report their count as the
        // resource's size.
        Resource<byte[]> bytes = new ByteBufferTranscoder().transcode(new SimpleResource<>(drawable), new Options());
        assertArrayEquals(gif, bytes.get());
        assertEquals(gif.length, bytes.getSize());
    }
}
