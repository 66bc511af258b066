package mobi.calrono.app.feedsV2;

import android.content.Context;

import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.c;
import com.google.android.exoplayer2.upstream.cache.q;
import com.google.android.exoplayer2.upstream.m;
import com.google.android.exoplayer2.upstream.p;
import com.google.android.exoplayer2.upstream.r;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.util.j0;

import java.io.File;

import mobi.calrono.app.R;

/**
 * Builds media data sources backed by a disk cache under the cache dir's media/cacheDirName.
 */
public class CacheDataSourceFactory implements m.a {

    private final long maxCacheBytes;
    private final long maxFileBytes;
    public String cacheDirName;
    private Context context;
    /**
     * Static and created once: the first a() call fixes the directory and size limit for every
     * later instance. A later cacheDirName or maxCacheBytes is not applied to it.
     */
    private static q cache;
    private r upstreamFactory;

    public CacheDataSourceFactory(Context context, String cacheDirName, long maxCacheBytes, long maxFileBytes) {
        this.context = context;
        this.maxCacheBytes = maxCacheBytes;
        this.maxFileBytes = maxFileBytes;
        this.cacheDirName = cacheDirName;

        String userAgent =
                j0.c0(context, context.getString(R.string.app_name));

        p bandwidthMeter = new p();

        upstreamFactory =
                new r(
                        context,
                        bandwidthMeter,
                        new t(userAgent, bandwidthMeter));
    }

    @Override
    public m a() {

        // Evictor. Evict when maxCacheBytes is exceeded.
        com.google.android.exoplayer2.upstream.cache.p evictor = new com.google.android.exoplayer2.upstream.cache.p(maxCacheBytes);
        File cacheDir = new File(context.getCacheDir()+"/media", this.cacheDirName);

        if (cache == null) {
            cache = new q(new File(context.getCacheDir()+"/media", this.cacheDirName), evictor);
        }

        return new c(
                cache,
                upstreamFactory.a(),
                new FileDataSource(),
                new CacheDataSink(cache, maxFileBytes),
                3,
                null);
    }
}
