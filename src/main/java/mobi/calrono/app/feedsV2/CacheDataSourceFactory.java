/*
 * Supplies ExoPlayer data sources that read media through a disk cache under the app cache
 * directory and fall back to the network. The network side is a DefaultDataSourceFactory wrapping
 * an HTTP factory, and both share one bandwidth meter and a user agent built from the app name.
 * The SimpleCache is static: the first createDataSource call creates it, and every later call on
 * any instance reuses it.
 */
package mobi.calrono.app.feedsV2;

import android.content.Context;

import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import mobi.calrono.app.R;

public class CacheDataSourceFactory implements DataSource.Factory {

    /**
     * Total cache size in bytes that the least-recently-used evictor keeps the cache under.
     */
    private final long maxCacheBytes;
    /**
     * Largest size in bytes of one cache file written by the CacheDataSink, so a longer stream is
     * split over several files.
     */
    private final long maxFileBytes;
    public String cacheDirName;
    private Context context;
    private static SimpleCache cache;
    private DefaultDataSourceFactory upstreamFactory;

    public CacheDataSourceFactory(Context context, String cacheDirName, long maxCacheBytes, long maxFileBytes) {
        this.context = context;
        this.maxCacheBytes = maxCacheBytes;
        this.maxFileBytes = maxFileBytes;
        this.cacheDirName = cacheDirName;

        String userAgent =
                Util.getUserAgent(context, context.getString(R.string.app_name));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        upstreamFactory =
                new DefaultDataSourceFactory(
                        context,
                        bandwidthMeter,
                        new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
    }

    @Override
    public DataSource createDataSource() {

        // Evictor. Evict when maxCacheBytes is exceeded.
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheBytes);
        File cacheDir = new File(context.getCacheDir()+"/media", this.cacheDirName);

        // The cache is created once for the process; later calls keep using it even if they were
        // given another directory name or limit.
        if (cache == null) {
            cache = new SimpleCache(new File(context.getCacheDir()+"/media", this.cacheDirName), evictor);
        }

        // Cached data is read from files through FileDataSource, missing data comes from upstream,
        // and the sink writes it into the shared cache.
        return new CacheDataSource(
                cache,
                upstreamFactory.createDataSource(),
                new FileDataSource(),
                new CacheDataSink(cache, maxFileBytes),
                3,
                null);
    }
}
