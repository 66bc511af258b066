package mobi.calrono.app.feeds.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.a2.f_2;
import com.google.android.exoplayer2.a2.l;
import com.google.android.exoplayer2.e1;
import com.google.android.exoplayer2.g1;
import com.google.android.exoplayer2.h1;
import com.google.android.exoplayer2.m0;
import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.source.n0;
import com.google.android.exoplayer2.t1;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.w0;

import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.R;

/**
 * Singleton holding one player and one player view, which move between feed items. positions keeps
 * a playback offset per URL so an item can resume.
 */
public class VideoPlayerManager {
    private static VideoPlayerManager instance;

    /**
     * -1 means no item holds the player. It is reset on every detach.
     */
    public static int currentIndex = -1;
    public r1 player = null;
    public boolean playing = false;
    private PlayerCallback listener;
    public HashMap<String, Long> positions = new HashMap<>();
    public String currentUrl = "", currentId = "";
    public static h1.a eventListener;
    public PlayerView playerView;
    static float savedVolume;
    private static boolean muted;
    public RelativeLayout soundContainer;
    public ImageView soundIcon;

    /**
     * Only D and b act here: both forward to the current PlayerCallback. The other methods are
     * empty or pass the call on to g1.
     */
    private class PlayerEventListener implements h1.a {
        @Override
        public void b(ExoPlaybackException error) {
            listener.onPlayerError(error);
        }

        @Override
        public void D(boolean playWhenReady, int playbackState) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
            // Playback ended
            if (playbackState == 4) {
                // Dropping the saved offset makes the next play of this URL start over.
                // removeFromParent then shows the item's thumbnail and play button again.
                clearPosition(currentUrl);
                removeFromParent();
            }
        }

        @Override
        public void A(h1 player, h1.b events) {
            g1.a(this, player, events);
         }

        @Override
        public void C(boolean isLoading) {
            g1.c(this, isLoading);
         }

        @Override
        public void O(n0 trackGroups, l trackSelections) {
         }

        @Override
        public void e(e1 playbackParameters) {
         }

        @Override
        public void h(int playWhenReady) { }

        @Override
        public void g(boolean shuffleModeEnabled) { }

        @Override
        public void l(List cues) {
            g1.r(this, cues);
        }

        @Override
        public void q(int state) {
        }

        @Override
        public void T(boolean isPlaying) {
            g1.e(this, isPlaying);
        }

        @Override
        public void u(int reason) {
            g1.j(this, reason);
        }

        @Override
        public void Q(boolean isLoading) {
            g1.b(this, isLoading);
        }

        @Override
        public void z(boolean shuffleModeEnabled) { }

        @Override
        public void f(int repeatMode) {
            g1.k(this, repeatMode);
        }

        @Override
        public void s(t1 timeline, int reason) {
            g1.s(this, timeline, reason);
        }

        @Override
        public void G(t1 timeline, Object manifest, int reason) {
        }

        @Override
        public void r() { }

        @Override
        public void N(boolean playWhenReady, int playbackState) {
            g1.h(this, playWhenReady, playbackState);
        }

        @Override
        public void I(w0 mediaItem, int reason) {
            g1.g(this, mediaItem, reason);
        }

        @Override
        public void p(boolean shuffleModeEnabled) {
            g1.d(this, shuffleModeEnabled);
        }
    }

    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null)
            instance = new VideoPlayerManager();

        return instance;
    }

    /**
     * Builds the player and the shared view. Each call replaces the static eventListener.
     */
    private void initPlayer(Context context) {
        r1.b builder = new r1.b(context);
        f_2 _default = new f_2(context);
        builder.y(_default);

        builder.x(new m0());
        player = builder.w();

        eventListener = new PlayerEventListener();
        playerView = getOrCreatePlayerView(context);
        player.q(eventListener);
        playerView.setUseController(true);
        player.y(false);
     }

    /**
     * muted is static, so the mute state is shared by every item. The volume read before muting is
     * the one restored on unmute.
     */
    private void toggleMute(Context context, View view) {
        soundContainer.findViewById(R.id.exo_fullscreen_icon);
        muted = !muted;
        if (muted) {
            savedVolume = this.player.I0();
            this.soundIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mute));
            this.player.W0(0);
        } else {
            this.player.W0(savedVolume);
            this.soundIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_volume));
        }

    }

    public r1 getPlayer() {
        return this.player;
    }

    /**
     * Each call replaces the callback, so only the latest caller gets events. The player is built
     * once and reused until release.
     */
    public r1 attachPlayer(Context context, PlayerCallback listener) {
        this.listener = listener;
        if (player == null )
            initPlayer(context);
        
        return player;
    }

    /**
     * Inflated once with no parent. Later calls return the same view whatever context they pass,
     * and the click handler keeps the first context.
     */
    public PlayerView getOrCreatePlayerView(Context context) {
        LayoutInflater inflater;
        if (playerView == null) {
            inflater = LayoutInflater.from(context);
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
        return playerView;
    }

    /**
     * Clearing the field makes the next attachPlayer build a new player. playerView is kept.
     */
    public void release(){
        player.O0();
        player = null;
    }

    /**
     * The parent must contain views with ids thumbPrev and btn_playVideo. Unlike detachAndSave, no
     * offset is stored.
     */
    public void removeFromParent() {
        if (playerView == null) return;
        ViewGroup parent = (ViewGroup) playerView.getParent();
        if (parent == null) return;

        int index = parent.indexOfChild(playerView);
        if (index >= 0) {
            parent.removeViewAt(index);
            parent.findViewById(R.id.thumbPrev).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.btn_playVideo).setVisibility(View.VISIBLE);
            if (player != null) {
                currentId = "";
                player.X0(true);
                playing = false;
                currentIndex = -1;
            }
        }
    }

    public void clearPosition(String videoUrl) {
            positions.remove(videoUrl);
    }

    /**
     * Same detach as removeFromParent, but the current offset is stored under currentUrl before
     * playback state is reset.
     */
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
                savePosition(currentUrl);
                currentId = "";
                player.X0(true);
                playing = false;
                currentIndex = -1;
            }
        }
    }

    /**
     * Overwrites any earlier offset for the URL. Requires a non-null player.
     */
    public void savePosition(String videoUrl) {
        positions.put(videoUrl, player.X());
    }
}
