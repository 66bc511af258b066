/*
 * Decides whether a stored media file has a high average data rate by dividing its size in
 * kilobytes by its duration in whole seconds, read with MediaMetadataRetriever. isHighBitrate
 * calls computeSizeKb and readDuration, and both also store their results in the sizeKb and
 * durationSec fields.
 */
package mobi.calrono.app.feeds.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * Flags media whose average rate exceeds 1500 KB per second. Only true when media.exists() holds and
 * both size and duration are positive.
 */
public class MediaBitrateChecker {
    private Context context;
    int sizeKb = 0;
    long durationSec = 0;

    public MediaBitrateChecker(Context context) {
        this.context = context;
    }

    public boolean isHighBitrate(DocumentFile media) {
        // Example: 4,194,304 bytes gives 4096 KB. With a 2 s duration the rate is 2048, which is
        // above 1500, so the result is true.
        sizeKb = this.computeSizeKb(media.length() );
        if( media.exists() ) {
            durationSec = this.readDuration( media );
            if( sizeKb > 0 && durationSec > 0 ) {
                int bitrate = (int) (sizeKb / durationSec);
                if (bitrate > 1500) {
                    return true;
                }
            }
        }
        return false;
    }

    public int computeSizeKb( Long contentLength ) {
        // Integer division drops any partial kilobyte, so files under 1024 bytes give 0. A
        // quotient above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        sizeKb = Integer.parseInt(  String.valueOf( contentLength / 1024) );
        return sizeKb;
    }

    public long readDuration( DocumentFile media ) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            Uri vidUri = media.getUri();
            metadataRetriever.setDataSource(context ,vidUri);
            String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationSec = duration != null ? Long.valueOf(duration) : 0;
        } catch (RuntimeException e) {
            durationSec = 0;
        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
        // The retriever reports milliseconds and this division truncates. Media shorter than one
        // second, or whose duration cannot be read, therefore yields 0 and is not flagged.
        durationSec = durationSec / 1000;
        return durationSec;
    }
}
