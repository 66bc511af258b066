/*
 * Plays one audio file with a play/pause button, a seek bar and a chronometer showing elapsed
 * time. onCreate picks the file, either the path given for a new item or a cached copy under
 * external storage, and initPlayer prepares the MediaPlayer and starts playback at once. If no
 * cached copy exists, a request for the original media is sent instead and initPlayer is not
 * called. The chronometer stays in step through pausedPosition, which holds elapsed milliseconds
 * as a negative offset so that base = now + pausedPosition. A handler runnable copies the player
 * position into the seek bar. Pausing the activity stops the player, and resuming prepares it
 * again and resets the controls.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.DurationFormatter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.URLType;
import mobi.calrono.app.httphelpers.ServerRequestTask;
import mobi.calrono.app.util.TransitionUtil;

import org.json.JSONObject;

public class PlayMedItemActivity extends Activity {


	ImageView playPauseButton;
	SeekBar seekBar;
	ImageView backButton;
	Button doneButton;
	Chronometer timer;
	/**
	 * Path passed to setDataSource, so it must be set before prepareMedia runs.
	 */
	String filePath;
	MediaPlayer mediaPlayer;
	
	//to save the playback position if paused
	long pausedPosition;
	
	//whether the player is prepared, and whether it was stopped when the activity paused
	boolean prepared;
	boolean stopped;

	
	//to update the seek bar
	Handler handler;
	
	/**
	 * Formats a millisecond seek position for the timer text while the user drags.
	 */
	DurationFormatter timeFormatter;

	/**
	 * The player, handler and seek listener are built here, before onCreate, so they exist for
	 * every later callback.
	 */
	public PlayMedItemActivity(){
		
		mediaPlayer = new MediaPlayer();
		handler = new Handler();
		pausedPosition = 0;
		timeFormatter = new DurationFormatter();
		
		seekListener = new SeekBar.OnSeekBarChangeListener(){

			
			/**
			 * capture the seekbar change event and change the playback position accordingly.
			 * update the timer to reflect the new position.
			 */
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser){
					// Only user drags move the player; progress set by the updater arrives with
					// fromUser false and is ignored here.
					mediaPlayer.seekTo(progress);
					seekBar.setProgress(progress);
					
					//update the timer
					timer.setText(timeFormatter.formatDuration(progress));
				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				//pause the timer
				timer.stop();
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				//get the changed position of the seek bar
				pausedPosition = -seekBar.getProgress();
				
				//set the timer
				timer.setBase(SystemClock.elapsedRealtime() + pausedPosition);
				
				// The timer resumes only if audio is still playing; when paused it keeps showing
				// the dragged position.
				if(mediaPlayer.isPlaying())
					timer.start();
				
			}
			
		};
		
	}
	
	/**
	 * Assigned in the constructor and attached to the seek bar in initPlayer.
	 */
	SeekBar.OnSeekBarChangeListener seekListener;
	
	private void setupChronometer(){
		
		timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){

			@Override
			public void onChronometerTick(Chronometer chron) {
				
				// Elapsed time is now minus base, split into zero-padded parts. For 3725000 ms,
				// h=1, m=125000/60000=2 and s=5000/1000=5, giving "01:02:05".
				long time = SystemClock.elapsedRealtime() - chron.getBase();
				int h = (int)(time / 3600000);
				int m = (int)(time - h*3600000) / 60000;
				int s = (int)(time - h*3600000 - m*60000) / 1000;
				String hours = h < 10 ? "0"+h: h+"";
				String mins = m < 10 ? "0"+m: m+"";
				String secs = s < 10 ? "0"+s: s+"";
				
				chron.setText(hours+":"+mins+":"+secs);
				
			}
			
		});
	}
	
	/**
	 * Stores elapsed time as a negative value: base minus now. After 5 s of play that is -5000,
	 * which togglePlayback adds back to restore the base.
	 */
	private void saveElapsed(){
		
		//save time until the timer is paused
		pausedPosition = timer.getBase() - SystemClock.elapsedRealtime();
		
	}

	private void prepareMedia(){
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Prepares synchronously on the calling thread. Errors are printed and shown to the user.
			mediaPlayer.prepare();
			// Set only after a successful prepare, so togglePlayback stays a no-op when the file
			// could not be loaded.
			prepared = true;
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Unable to play this file", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	private void setupPlayPause(){
		playPauseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				togglePlayback();
			}
			
		});
	}
	
	/**
	 * The account id from CacheStore is added to the request JSON, which is sent as a string with
	 * the media URL through ServerRequestTask.
	 */
	private void fetchOriginalMedia(JSONObject data){
		ServerRequestTask task = new ServerRequestTask(this, URLType.GET_ORIGINAL_MEDIA_CONTENT);
		
		CalronoHelper.putSafe(data, "accountId", CacheStore.getString(this, "accountId"));
		
		TaskExecutor.executeStrings(task, 
				new String[]{AppConstants.baseUrl+"calrono/get-original-media-content/", ""+data},
				true);
	}
	
	private void resetPlayer(){
        playPauseButton.setBackgroundResource(R.drawable.play);
        seekBar.setProgress(0);
        timer.stop();
        // pausedPosition returns to 0, so the timer counts from zero the next time playback
        // starts.
        pausedPosition = 0;
	}
	
	/**
	 * toggles the mediaPlayer, seekbar and timer
	 */
	public void togglePlayback(){
        // Toggling before a successful prepare does nothing, which keeps start from being called
        // on an unprepared player.
        if(!prepared)
                return;
        
        try {
                if (mediaPlayer.isPlaying()) {

                        mediaPlayer.pause();
                        
                        //save the time
                        saveElapsed();
                        
                        //pause the chronometer so that it stays on paused time
                        timer.stop();
                        
                        //change to appropriate icon
                        playPauseButton.setBackgroundResource(R.drawable.play);

                } else {
                        //start all components
                        mediaPlayer.start();
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                        
                        //set the base time for timer
                        timer.setBase(SystemClock.elapsedRealtime() + pausedPosition);
                        timer.start();

                }
                // The pending update is removed first, so repeated toggles never queue more than
                // one progress runnable.
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 100);
                
                // The listener is set again on each toggle and replaces the previous one; when
                // playback ends it returns the controls to their start state.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						resetPlayer();
					}
				});
                
        } catch (Exception e) {
        	Toast.makeText(getApplicationContext(), "exp", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
        }
	}
	
	/**
	 * Order matters: views are found before use, and prepareMedia runs before togglePlayback,
	 * which returns early unless the player is prepared. Playback starts as soon as the screen
	 * opens.
	 */
	public void initPlayer(){
		findViews();
		bindListeners();
		prepareMedia();
		togglePlayback();
		seekBar.setOnSeekBarChangeListener(seekListener);
		setupChronometer();
		
		
		// set the back button listener
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				TransitionUtil.fadeInSlideRight(PlayMedItemActivity.this);
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				TransitionUtil.fadeInSlideRight(PlayMedItemActivity.this);
			}
		});
		
	}
	
	public void findViews(){
		seekBar = findViewById(R.id.seekBar1);
		timer = findViewById(R.id.chronometer1);
		playPauseButton = findViewById(R.id.play_pause);
		backButton = findViewById(R.id.back);
		doneButton = findViewById(R.id.done);
	}
	
	public void bindListeners(){
				
		setupPlayPause();
				
	}
	
	/**
	 * update the seekbar.
	 */
	private Runnable progressUpdater = new Runnable(){

		@Override
		public void run() {
			// While playing, it copies duration and position into the seek bar and reposts itself.
			// Once playback stops it ends until togglePlayback posts it again.
			if(mediaPlayer.isPlaying()){
				int pos = mediaPlayer.getCurrentPosition();
				int dur = mediaPlayer.getDuration();
				
				seekBar.setMax(dur);
				seekBar.setProgress(pos);
				
				handler.postDelayed(this, 0);
			}
			
		}
		
	};
	
	/**
	 * Only takes effect if called before prepareMedia reads filePath.
	 */
	public void setFilePath(String path){
		filePath = path;
	}
	
	@Override
	public void onBackPressed(){
		
		finish();
		TransitionUtil.fadeInSlideRight(PlayMedItemActivity.this);
		
	}
	
	/**
	 * initialize the player
	 */
	@Override
	public void onCreate(Bundle bundle){
		
		super.onCreate(bundle);
		// A saved state means the activity is being recreated; it restarts at the start activity
		// and skips all player setup.
		if (bundle != null) {
			CalronoHelper.restartToStartActivity(this);
			return;
		}else{
			setContentView(R.layout.audio_player);
		}
		
		
		Intent intent = getIntent();
		JSONObject getFileRequestObject = new JSONObject();
		String filepath = intent.getExtras().getString("filepath");
		String appId = intent.getExtras().getString("appId");
		String mode = intent.getExtras().getString("mode");
		String type = intent.getExtras().getString("type");
		String mediaItem = intent.getExtras().getString("filename");
		
		// mode "new" plays the given path directly; any other mode looks for a cached .3gp copy
		// named after the app id and media item.
		if(mode.equals("new")){
			//new item, play from the given path
			filePath = filepath;
			
			initPlayer();
		}else{
			//already saved item, play the local copy if present, else request the original
			String cachedFileLocation = "/Eiris/Media/"+appId+"/Audio/"+mediaItem+".3gp";
			File file = new File(Environment.getExternalStorageDirectory().getPath(), cachedFileLocation);
			
			if(file.exists()){
				
				filePath = file.getPath();
				
				initPlayer();
				
			}else{
				
				// Type, item name and app id identify the media to fetch when no local copy
				// exists.
				CalronoHelper.putSafe(getFileRequestObject, "type", type);
				CalronoHelper.putSafe(getFileRequestObject, "mediaItem", mediaItem);
				CalronoHelper.putSafe(getFileRequestObject, "appId", appId);
				fetchOriginalMedia(getFileRequestObject);
			}
			
		}
		
	}
	@Override
	protected void onDestroy(){
		// Stops playback and removes the pending progress update before releasing the player.
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			handler.removeCallbacks(progressUpdater);
			mediaPlayer.release();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause(){
		if(mediaPlayer != null && prepared){
			// After stop() the MediaPlayer must be prepared again before it can start. pause() is
			// only valid while playing, paused or completed, so a re-prepared player is not paused.
			if(mediaPlayer.isPlaying())
				mediaPlayer.pause();
			mediaPlayer.stop();
			// Records that onResume must prepare the player again before it can play.
			stopped = true;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		if(seekBar != null){
			seekBar.setProgress(0);
		}
		// Preparing again makes the player playable after the stop in onPause; a failure clears
		// prepared so the play button does nothing.
		if(stopped && prepared){
			stopped = false;
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				prepared = false;
				e.printStackTrace();
			}
			// The controls and timer offset go back to the start to match the re-prepared player.
			resetPlayer();
		}
		super.onResume();
	}
	
}
