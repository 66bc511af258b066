/*
 * Keeps one app-wide ExoPlayer and one PlayerView, and moves the view between feed items.
 * attachPlayer stores the caller's PlayerCallback; while no player exists it builds one through
 * initPlayer, which also inflates the view with its mute button and registers the event listener.
 * detachAndSave and removeFromParent take the view out of its parent, show that item's thumbnail
 * and play button again, stop the player and reset the current-item fields. detachAndSave first
 * stores the playback position in positions, keyed by currentUrl. When playback ends, the listener
 * drops the stored position and detaches the view, and release discards the player so the next
 * attachPlayer builds a new one.
 */
package mobi.calrono.app.feeds.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.R;

public class VideoPlayerManager {
    private static VideoPlayerManager instance;

    /**
     * -1 means no item is playing, and detaching resets it to -1.
     */
    public static int currentIndex = -1;
    public SimpleExoPlayer player = null;
    public boolean playing = false;
    private PlayerCallback listener;
    /**
     * Playback positions in milliseconds keyed by video URL; a later save for the same URL
     * overwrites the earlier one.
     */
    public HashMap<String, Long> positions = new HashMap<>();
    public String currentUrl = "", currentId = "";
    public static Player.EventListener eventListener;
    public PlayerView playerView;
    /**
     * These are static, so the mute state and the volume to restore outlive a released player;
     * initPlayer mutes a newly built player while muted is set.
     */
    static float savedVolume;
    private static boolean muted;
    public RelativeLayout soundContainer;
    public ImageView soundIcon;

    /**
     * Only onPlayerStateChanged and onPlayerError act here: both forward to the current
     * PlayerCallback. The other methods are empty or pass the call on to the interface's default.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // listener is read when the event arrives, so events go to whichever callback the
            // latest attachPlayer call supplied.
            listener.onPlayerError(error);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
            // Playback ended
            if (playbackState == 4) {
                // State 4 is ExoPlayer's ended state; dropping the stored position makes the next
                // play of this URL start from the beginning.
                clearPosition(currentUrl);
                removeFromParent();
            }
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.EventListener.super.onEvents(player, events);
         }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onIsLoadingChanged(isLoading);
         }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
         }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
         }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playWhenReady) { }

        public void onExperimentalOffloadSchedulingEnabledChanged(boolean shuffleModeEnabled) { }

        @Override
        public void onStaticMetadataChanged(List cues) {
            Player.EventListener.super.onStaticMetadataChanged(cues);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.EventListener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.EventListener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);
        }

        public void onExperimentalSleepingForOffloadChanged(boolean shuffleModeEnabled) { }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onSeekProcessed() { }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayWhenReadyChanged(playWhenReady, playbackState);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.EventListener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers.
     */
    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null)
            instance = new VideoPlayerManager();

        return instance;
    }

    private void initPlayer(Context context) {
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context);
        DefaultTrackSelector _default = new DefaultTrackSelector(context);
        builder.setTrackSelector(_default);

        builder.setLoadControl(new DefaultLoadControl());
        player = builder.build();
        // Applied right after build so that a player rebuilt while muted starts silent.
        if (muted) player.setVolume(0);

        eventListener = new PlayerEventListener();
        playerView = getOrCreatePlayerView(context);
        player.addListener(eventListener);
        playerView.setUseController(true);
        // The player stays paused until a caller sets playWhenReady.
        player.setPlayWhenReady(false);
     }

    private void toggleMute(Context context, View view) {
        soundContainer.findViewById(R.id.exo_fullscreen_icon);
        muted = !muted;
        if (muted) {
            // The volume is captured before zeroing, so unmuting restores the level that was in
            // use at that moment.
            savedVolume = this.player.getVolume();
            this.soundIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mute));
            this.player.setVolume(0);
        } else {
            this.player.setVolume(savedVolume);
            this.soundIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_volume));
        }

    }

    public SimpleExoPlayer getPlayer() {
        return this.player;
    }

    public SimpleExoPlayer attachPlayer(Context context, PlayerCallback listener) {
        // The callback is replaced on every call, even when the existing player is reused.
        this.listener = listener;
        if (player == null )
            initPlayer(context);
        
        return player;
    }

    public PlayerView getOrCreatePlayerView(Context context) {
        LayoutInflater inflater;
        if (playerView == null) {
            inflater = LayoutInflater.from(context);
            // Inflated without a parent so the single view can be added to whichever item
            // container shows the video; the layout's root must be a PlayerView for the cast
            // below.
            View playerView = inflater.inflate(R.layout.simple_exo_player, null, false);
            if (playerView != null) {
                this.playerView = (PlayerView) playerView.getRootView();
                soundContainer = this.playerView.findViewById(R.id.exo_sound);
                soundIcon = this.playerView.findViewById(R.id.img_sound);
                soundContainer.setOnClickListener(view -> {
                    toggleMute(context, view);
                });
            }
        }
        // Returns the field; the local named playerView above exists only inside the block.
        return playerView;
    }

    /**
     * Clearing the field makes the next attachPlayer build a new player. playerView is kept. With
     * no player built yet (no video shown), there is nothing to release.
     */
    public void release(){
        if (player != null) player.release();
        player = null;
    }

    public void removeFromParent() {
        if (playerView == null) return;
        ViewGroup parent = (ViewGroup) playerView.getParent();
        if (parent == null) return;

        int index = parent.indexOfChild(playerView);
        if (index >= 0) {
            // The parent must contain thumbPrev and btn_playVideo views, which are shown again in
            // place of the player.
            parent.removeViewAt(index);
            parent.findViewById(R.id.thumbPrev).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.btn_playVideo).setVisibility(View.VISIBLE);
            // The current-item fields are reset only when a player exists; otherwise only the view
            // is removed.
            if (player != null) {
                currentId = "";
                // stop(true) also resets the player, clearing its media items and position.
                player.stop(true);
                playing = false;
                currentIndex = -1;
            }
        }
    }

    public void clearPosition(String videoUrl) {
            // Removing a URL that has no stored position does nothing.
            positions.remove(videoUrl);
    }

    public void detachAndSave() {
        if (playerView == null) return;
        ViewGroup parent = (ViewGroup) playerView.getParent();
        if (parent == null) return;

        int index = parent.indexOfChild(playerView);
        if (index >= 0) {
            parent.removeViewAt(index);
            parent.findViewById(R.id.thumbPrev).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.btn_playVideo).setVisibility(View.VISIBLE);
            if (player != null) {
                // Saved before stop(true), because that call resets the player and its position.
                savePosition(currentUrl);
                currentId = "";
                player.stop(true);
                playing = false;
                currentIndex = -1;
            }
        }
    }

    public void savePosition(String videoUrl) {
        // Requires a built player; getCurrentPosition is in milliseconds.
        positions.put(videoUrl, player.getCurrentPosition());
    }
}
