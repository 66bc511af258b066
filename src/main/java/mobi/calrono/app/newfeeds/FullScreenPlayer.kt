/*
 * Plays one video full screen with ExoPlayer, starting from the position held by
 * VideoPlayerManager or, after recreation, from the position saved in the instance state. The
 * player is created in onCreate, paused and resumed along with the activity, and released on back
 * navigation or in onDestroy. On leaving, the current position goes back to the caller in the
 * result intent, unless playback reached its end, in which case a separate result code is set and
 * the stored position is cleared. A listener shows a progress bar while buffering and closes the
 * screen when the video finishes.
 */
package mobi.calrono.app.newfeeds

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import mobi.calrono.app.R
import mobi.calrono.app.feeds.player.VideoPlayerManager

class FullScreenPlayer : AppCompatActivity() {
  /**
   * Read from the "video_id" extra. When it is null, no stored position is used or cleared, and
   * the media source is built without the cache.
   */
  private var videoId: String? = ""
  /**
   * Set only by the listener when playback ends; it selects the result code and triggers clearing
   * of the stored position.
   */
  private var playbackEnded = false
  /**
   * Taken from the "volume" extra, 1.0 when that extra is absent; 0 starts the player muted.
   */
  private var volume = 0f

  private fun initPlayer() {
    // The null check means a second call keeps the existing player instead of creating another.
    if (player == null) {
      val trackSelector = DefaultTrackSelector(applicationContext)
      val builder: SimpleExoPlayer.Builder = SimpleExoPlayer.Builder(applicationContext)
      builder.setTrackSelector(trackSelector)
      builder.setLoadControl(DefaultLoadControl())
      player = builder.build()

      // Add an event listener to handle player events
      player?.addListener(PlayerListener())
      player?.playWhenReady = true
    }
  }

  override fun getRequestedOrientation(): Int {
    return super.getRequestedOrientation()
  }

  override fun onBackPressed() {
    val videoPlayerManager: VideoPlayerManager = VideoPlayerManager.getInstance()
    // The stored position is cleared only when the video played to its end.
    if (playbackEnded && videoId != null) videoPlayerManager.clearPosition(videoId!!)
    val intent = Intent()
    // "pausepos" must be read before release() and before player is nulled; afterwards
    // player?.currentPosition yields null.
    intent.putExtra("pausepos", player?.currentPosition)
    player?.release()
    player = null
    // Result code 105 is set without an intent, so after a finished playback the caller receives
    // no "pausepos"; otherwise RESULT_OK carries the position.
    if (playbackEnded) {
      setResult(105)
    } else {
      setResult(RESULT_OK, intent)
    }
    finish()
  }

  private var player: SimpleExoPlayer? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    savedInstanceState?.getBoolean("ROTATED", false)
    // When recreated from saved state, playback continues from the position saved at that time.
    var restoredPosition: Long? = null
    // onSaveInstanceState always sets ROTATED to true, so every recreation from saved state takes
    // this branch.
    if (savedInstanceState?.getBoolean("ROTATED", false) == true) {
      restoredPosition = savedInstanceState?.getLong("pausepos")
    }
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    setContentView(R.layout.activity_full_screen_player)
    initPlayer()
    val back = findViewById<ImageView>(R.id.img_fullscreen)!!
    back.setImageResource(R.drawable.ic_exit_fullscreen)
    val videoUri = intent.getStringExtra("uri")
    videoId = intent.getStringExtra("video_id")
    volume = intent.getFloatExtra("volume",1.0f)
    val volumeControl = findViewById<ImageView>(R.id.img_sound)!!
    volumeControl.visibility = View.GONE
    val uri: Uri = Uri.parse(videoUri)
    val vds: VideoDataSource =
      VideoDataSource.instance
    var mediaSource: MediaSource = vds.createMediaSource(uri, videoId)
    // This call resets the position but not the state, so the seeks below must come after it or
    // the reset would discard them.
    player?.prepare(mediaSource, true, false)

    // Seek to the saved position of the video
    val videoPlayerManager = VideoPlayerManager.getInstance()
    if (videoId != null && videoPlayerManager.positions.containsKey(videoId)) {
      val playbackPosition = videoPlayerManager.positions[videoId]
      if (playbackPosition != null) {
        player?.seekTo(playbackPosition)
      }
    }
    // This seek runs after the manager's seek, so it wins: with 12000 stored in the manager and
    // 30000 restored, playback resumes at 30000 ms.
    if (restoredPosition != null) {
      player?.seekTo(restoredPosition)
    }

    val playerView = findViewById<PlayerView>(R.id.videoPlayer)!!

    playerView.setPlayer(player)
    playerView.setUseController(true)

    player?.playWhenReady = true
    back.setOnClickListener(View.OnClickListener { v: View? -> onBackPressed() })
    // Only an exact 0 mutes; a volume of 0.3 plays at 0.3.
    if (volume == 0f) {
      setMuted(true)
    } else {
      setMuted(false)
    }
  }

  /**
   * Setting playWhenReady to false keeps the player and its position, so onResume only has to set
   * it back to true.
   */
  override fun onPause() {
    super.onPause()
    player?.playWhenReady = false
  }

  override fun onResume() {
    super.onResume()
    player?.playWhenReady = true
  }

  /**
   * Releasing here covers exits that skip onBackPressed; after onBackPressed the player is already
   * null, so both calls do nothing.
   */
  override fun onDestroy() {
    player?.release()
    player = null
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // The ROTATED flag lets onCreate tell a recreation from a fresh launch; pausepos is written
    // only while a player exists.
    outState.putBoolean("ROTATED", true)
    player?.let { outState.putLong("pausepos", it.currentPosition) }
  }

  private inner class PlayerListener : Player.EventListener {
    fun onExperimentalSleepingForOffloadChanged(b: Boolean) {

    }

    /**
     * After the end state, onBackPressed releases the player and finishes the activity, and
     * control still falls through to the buffering check, whose else branch hides the progress
     * bar.
     */
    override fun onPlayerStateChanged(play: Boolean, state: Int) {
      // playback ended
      if (state == 4) {
        playbackEnded = true
        onBackPressed()
      }
      // buffering
      if (state == 2) {
        val progressBar = findViewById<ProgressBar>(R.id.loadingProgress)!!
        progressBar.visibility = View.VISIBLE
      } else {
        val progressBar = findViewById<ProgressBar>(R.id.loadingProgress)!!
        progressBar.visibility = View.GONE
      }
    }

    override fun onSeekProcessed() {
      Log.i("seek worked", "onSeekProcessed: ")
    }

    fun onExperimentalOffloadSchedulingEnabledChanged(b: Boolean) {
    }

    override fun onPlaybackStateChanged(i: Int) {
    }

    override fun onPlaybackSuppressionReasonChanged(i: Int) {
    }

    /**
     * An error only shows a toast: the activity stays open and playbackEnded stays false.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
      Toast.makeText(this@FullScreenPlayer, "Player Error", Toast.LENGTH_SHORT).show()
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }
  }

  /**
   * Unmuting restores the volume passed in the intent, not full volume.
   */
  fun setMuted(isMuted: Boolean) {
    if (isMuted) {
      val volumeControl = findViewById<ImageView>(R.id.img_sound)!!
      volumeControl.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_mute))
      player?.volume = 0.0f
    } else {
      player?.volume = volume
    val volumeControl = findViewById<ImageView>(R.id.img_sound)!!
    volumeControl.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_volume))
    }
  }
}
