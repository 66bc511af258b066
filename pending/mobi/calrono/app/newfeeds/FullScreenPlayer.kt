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
import com.google.android.exoplayer2.a2.f_2
import com.google.android.exoplayer2.a2.l
import com.google.android.exoplayer2.e1
import com.google.android.exoplayer2.h1
import com.google.android.exoplayer2.m0
import com.google.android.exoplayer2.r1
import com.google.android.exoplayer2.source.n0
import com.google.android.exoplayer2.source.z
import com.google.android.exoplayer2.ui.PlayerView
import mobi.calrono.app.R
import mobi.calrono.app.ViewIds
import mobi.calrono.app.feeds.player.VideoPlayerManager

/**
 * Plays one video full screen. It returns "pausepos" with RESULT_OK, or result code 105 once
 * playback has ended.
 */
class FullScreenPlayer : AppCompatActivity() {
  private var videoId: String? = ""
  private var playbackEnded = false
  private var volume = 0f

  private fun initPlayer() {
    // The player is built only once and is reused.
    if (player == null) {
      val trackSelector = f_2(applicationContext)
      val builder: r1.b = r1.b(applicationContext)
      builder.y(trackSelector)
      builder.x(m0())
      player = builder.w()

      // Add an event listener to handle player events
      player?.q(PlayerListener())
      player?.y(true)
    }
  }

  override fun getRequestedOrientation(): Int {
    return super.getRequestedOrientation()
  }

  override fun onBackPressed() {
    val videoPlayerManager: VideoPlayerManager = VideoPlayerManager.getInstance()
    // After playback ended, the stored position for this video is cleared so it is not restored
    // next time.
    if (playbackEnded && videoId != null) videoPlayerManager.clearPosition(videoId!!)
    val intent = Intent()
    // "pausepos" must be read before O0() and before player is nulled; afterwards player?.X()
    // yields null.
    intent.putExtra("pausepos", player?.X())
    player?.O0()
    player = null
    if (playbackEnded) {
      setResult(105)
    } else {
      setResult(RESULT_OK, intent)
    }
    finish()
  }

  private var player: r1? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    savedInstanceState?.getBoolean("ROTATED", false)
    // When recreated from saved state, nothing below runs: no layout is set and no player is
    // built.
    if (savedInstanceState?.getBoolean("ROTATED", false) == true) {
      return
    }
    // requestWindowFeature must come before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    setContentView(R.layout.activity_full_screen_player)
    initPlayer()
    val back = findViewById<ImageView>(ViewIds.img_fullscreen)
    back.setImageResource(R.drawable.ic_exit_fullscreen)
    val videoUri = intent.getStringExtra("uri")
    videoId = intent.getStringExtra("video_id")
    // Defaults to 1.0f; a value of 0 starts the video muted.
    volume = intent.getFloatExtra("volume",1.0f)
    val volumeControl = findViewById<ImageView>(ViewIds.img_sound)
    volumeControl.visibility = View.GONE
    val uri: Uri
    var mediaSource: z
    if (videoId == null) {
      uri = Uri.parse(videoUri)
      val vds: VideoDataSource =
        VideoDataSource.instance
      mediaSource = vds.createMediaSource(uri, videoId)
    } else {
      uri = Uri.parse(videoUri)
      val vds: VideoDataSource =
        VideoDataSource.instance
      mediaSource = vds.createMediaSource(uri,null)
    }
    player?.N0(mediaSource, true, false)

    // Seek to the saved position of the video
    val videoPlayerManager = VideoPlayerManager.getInstance()
    // Seeks only when a position was stored for this videoId.
    if (videoId != null && videoPlayerManager.positions.containsKey(videoId)) {
      val playbackPosition = videoPlayerManager.positions[videoId]
      if (playbackPosition != null) {
        player?.b0(playbackPosition)
      }
    }

    val playerView = findViewById<PlayerView>(ViewIds.videoPlayer)

    playerView.setPlayer(player)
    playerView.setUseController(true)

    player?.y(true)
    back.setOnClickListener(View.OnClickListener { v: View? -> onBackPressed() })
    if (volume == 0f) {
      setMuted(true)
    } else {
      setMuted(false)
    }
  }

  override fun onPause() {
    super.onPause()
    player?.y(false)
  }

  override fun onResume() {
    super.onResume()
    player?.y(true)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBoolean("ROTATED", true)
  }

  private inner class PlayerListener : h1.a {
    override fun z(b: Boolean) {

    }

    override fun D(play: Boolean, state: Int) {
      // playback ended
      if (state == 4) {
        // Set before onBackPressed so it clears the stored position and returns code 105.
        playbackEnded = true
        onBackPressed()
      }
      // buffering
      if (state == 2) {
        // The progress bar shows only for state 2; every other state hides it.
        val progressBar = findViewById<ProgressBar>(ViewIds.loadingProgress)
        progressBar.visibility = View.VISIBLE
      } else {
        val progressBar = findViewById<ProgressBar>(ViewIds.loadingProgress)
        progressBar.visibility = View.GONE
      }
    }

    override fun r() {
      Log.i("seek worked", "onSeekProcessed: ")
    }

    override fun g(b: Boolean) {
    }

    override fun q(i: Int) {
    }

    override fun h(i: Int) {
    }

    override fun b(error: ExoPlaybackException) {
      Toast.makeText(this@FullScreenPlayer, "Player Error", Toast.LENGTH_SHORT).show()
    }

    override fun O(trackGroups: n0, trackSelections: l) {

    }

    override fun e(playbackParameters: e1) {
    }
  }

  /**
   * Muting passes 0.0f and leaves `volume` unchanged, so unmuting restores the volume from the
   * intent.
   */
  fun setMuted(isMuted: Boolean) {
    if (isMuted) {
      val volumeControl = findViewById<ImageView>(ViewIds.img_sound)
      volumeControl.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_mute))
      player?.W0(0.0f)
    } else {
      player?.W0(volume)
    val volumeControl = findViewById<ImageView>(ViewIds.img_sound)
    volumeControl.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_volume))
    }
  }
}
