package app.uri;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link ModelLoader} for {@link Uri}s with file, android.resource and content schemes that
 * delegates fetching to a {@link UriFetcherFactory}.
 *
 * @param <Data> The type of data that will be loaded.
 */
public class UriLoader<Data> implements ModelLoader<Uri, Data> {
    /**
     * Schemes accepted by handles(). Any other scheme, such as http, is declined so another loader
     * can take the Uri. The set is shared by every instance and wrapped so it stays read-only.
     */
    private static final Set<String> SUPPORTED_SCHEMES =
            Collections.unmodifiableSet(
                    new HashSet<>(
                            Arrays.asList(
                                    ContentResolver.SCHEME_FILE,
                                    ContentResolver.SCHEME_ANDROID_RESOURCE,
                                    ContentResolver.SCHEME_CONTENT)));
    private final UriFetcherFactory<Data> dataFetcherFactory;

    /**
     * @param dataFetcherFactory The factory that builds a {@link DataFetcher} for each {@link Uri}.
     */
    public UriLoader(UriFetcherFactory<Data> dataFetcherFactory) {
        this.dataFetcherFactory = dataFetcherFactory;
    }

    @Override
    public LoadData<Data> buildLoadData(Uri model, int width, int height, Options options) {
        // The key is the Uri alone, so width, height and options never change it, and every
        // request for the same Uri shares one key. A new fetcher is built on each call.
        return new LoadData<>(
                new ObjectKey(model),
                dataFetcherFactory.buildFetcher(model));
    }

    @Override
    public boolean handles(Uri model) {
        // getScheme() returns null for a relative Uri and the set holds no null, so such Uris give
        // false. The match is exact string equality, so a scheme in other letter case is not
        // accepted.
        return SUPPORTED_SCHEMES.contains(model.getScheme());
    }

    /**
     * Builds a {@link DataFetcher} that loads data from a {@link Uri}.
     *
     * @param <Data> The type of data that a given {@link DataFetcher} will provide.
     */
    public interface UriFetcherFactory<Data> {
        /**
         * Called once per buildLoadData; the returned fetcher serves only that one Uri.
         */
        DataFetcher<Data> buildFetcher(Uri model);
    }

    /**
     * Concrete Resource factory for loading {@link ParcelFileDescriptor}s
     * from {@link Uri}s.
     */
    public static class ParcelFileDescriptorFactory
            implements ModelLoaderFactory<Uri, ParcelFileDescriptor>,
            UriFetcherFactory<ParcelFileDescriptor> {
            private final ContentResolver contentResolver;
            public ParcelFileDescriptorFactory(ContentResolver contentResolver) {
                this.contentResolver = contentResolver;
            }

        @Override
        public DataFetcher<ParcelFileDescriptor> buildFetcher(Uri model) {
            // Opens the Uri through the content resolver and hands back a ParcelFileDescriptor.
            return new FileDescriptorLocalUriFetcher(contentResolver, model);
        }

        @Override
        public ModelLoader<Uri, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            // multiFactory is not consulted because the data is read through the ContentResolver,
            // not via other loaders. Each call returns a new loader that shares this factory.
            return new UriLoader<ParcelFileDescriptor>(this);
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * Concrete Resource factory for loading {@link AssetFileDescriptor}s
     * from {@link Uri}s.
     */
    public static final class AssetFileDescriptorFactory implements
            ModelLoaderFactory<Uri, AssetFileDescriptor>,
            UriFetcherFactory<AssetFileDescriptor> {
        private final ContentResolver contentResolver;

        public AssetFileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<AssetFileDescriptor> buildFetcher(Uri model) {
            return new AssetFileDescriptorLocalUriFetcher(contentResolver, model);
        }

        @Override
        public ModelLoader<Uri, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            return new UriLoader<AssetFileDescriptor>(this);
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * Concrete Resource factory for loading {@link InputStream}s
     * from {@link Uri}s.
     */
    public static class StreamFactory implements ModelLoaderFactory<Uri, InputStream>,
            UriFetcherFactory<InputStream> {
        private final ContentResolver contentResolver;
        public StreamFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<InputStream> buildFetcher(Uri model) {
            return new StreamLocalUriFetcher(contentResolver, model);
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UriLoader<>(this);
        }

        @Override
        public void teardown() {
        }
    }
}
