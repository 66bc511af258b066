/*
 * Receives playback state changes and errors forwarded from the shared player's event listener.
 */
package mobi.calrono.app.feeds.player;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface PlayerCallback {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onPlayerError(ExoPlaybackException error);
}
