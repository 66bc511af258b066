package mobi.calrono.app.newfeeds

import android.net.Uri
import com.google.android.exoplayer2.source.p
import com.google.android.exoplayer2.source.z
import com.google.android.exoplayer2.upstream.r
import com.google.android.exoplayer2.y1.h_2
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.CacheDataSourceFactory

class VideoDataSource private constructor() {
    private var cache: CacheDataSourceFactory? = null

    /**
     * A null videoId gives an uncached source. Otherwise every call builds a new
     * CacheDataSourceFactory for that videoId and replaces the one held in `cache`.
     */
    fun createMediaSource(uri: Uri, videoId: String?): z {
        if (videoId == null) {
            return p(
                uri,
                r(
                    CalronoApplication.getCalronoApp()
                        .applicationContext, "ua"
                ),
                h_2(),
                null,
                null
            )
        } else {
            cache = CacheDataSourceFactory(
                CalronoApplication.getCalronoApp()
                    .applicationContext,
                videoId,
                100 * 1024 * 1024,
                5 * 1024 * 1024
            )
            return p(uri, cache!!, h_2(), null, null)
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so only one instance is ever created.
         */
        @JvmStatic
        val instance: VideoDataSource by lazy {
            VideoDataSource()
        }
    }
}
