/*
 * Hands out progressive media sources through one lazily created shared instance. When a video id
 * is given, the source reads through a per-video CacheDataSourceFactory; otherwise it reads
 * through a default data source with the user agent "ua".
 */
package mobi.calrono.app.newfeeds

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.CacheDataSourceFactory

class VideoDataSource private constructor() {
    private var cache: CacheDataSourceFactory? = null

    fun createMediaSource(uri: Uri, videoId: String?): MediaSource {
        if (videoId == null) {
            return ProgressiveMediaSource.Factory(
                DefaultDataSourceFactory(
                    CalronoApplication.getCalronoApp()
                        .applicationContext, "ua"
                ),
                DefaultExtractorsFactory()
            ).createMediaSource(MediaItem.fromUri(uri))
        } else {
            // Each call that has an id builds a new cache factory and replaces the stored one; the
            // two size arguments evaluate to 104857600 and 5242880.
            cache = CacheDataSourceFactory(
                CalronoApplication.getCalronoApp()
                    .applicationContext,
                videoId,
                100 * 1024 * 1024,
                5 * 1024 * 1024
            )
            return ProgressiveMediaSource.Factory(cache!!, DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri))
        }
    }

    companion object {
        @JvmStatic
        val instance: VideoDataSource by lazy {
            VideoDataSource()
        }
    }
}
