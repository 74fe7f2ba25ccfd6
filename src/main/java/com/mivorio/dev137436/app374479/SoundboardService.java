/*
 * A soundboard playback service built on AudioService that maps its own PLAY, PAUSE, STOP, SKIP,
 * REWIND and URL actions onto the base class's playback methods. onStartCommand dispatches intents
 * by action string, and the noisy receiver feeds a PAUSE intent into that same entry point when
 * audio output becomes noisy. Audio focus uses a cached AudioFocusRequest on API 26 and later and
 * a stream-based request on older versions. focusState moves between Focused and NoFocus only when
 * the handler reports success. onCreate and onDestroy register and unregister the noisy receiver
 * on the application context.
 */
package com.mivorio.dev137436.app374479;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	protected AudioFocusRequest audioFocusRequest = null;
	
	@Override
	final void requestAudioFocus()
	{	
	    // The check is needed because AudioFocusRequest and its request method exist only from API
	    // 26.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	    {
	    	// Skips the request when focus is already held or no handler exists; focusState
	    	// changes only if the handler grants focus.
	    	if (focusState != FocusState.Focused && focusHandler != null && focusHandler.requestFocus(buildAudioFocusRequest())) 
			{
	            focusState = FocusState.Focused;
	        }
	    }
	    else
	    {
	    	if (focusState != FocusState.Focused && focusHandler != null && focusHandler.requestFocusForStream(AudioManager.STREAM_MUSIC)) 
			{
	            focusState = FocusState.Focused;
	        }
	    }
	}
	
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context ctx, Intent intent) 
        {
            // AUDIO_BECOMING_NOISY fires when output is about to switch to the speaker, for
            // example when headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))    
            {            
            	Intent pauseIntent = new Intent("com.mivorio.dev137436.app374479.soundboard.action.PAUSE", null, ctx, AudioService.class);
            	pauseIntent.putExtra("com.mivorio.dev137436.app374479.extra.IGNORE_PAUSE_IF_STOPPED", true);  
				// Calls onStartCommand directly rather than sending the intent, so the pause is
				// handled right away on the receiver's thread through the PAUSE branch.
				SoundboardService.this.onStartCommand(pauseIntent, 0, 0);  
            }
        }
    }; 
		
	@Override
	public void onCreate()
	{
		super.onCreate();
	       
		try
		{
			// Uses the application context, and onDestroy must unregister on that same context.
			// Failures are swallowed, so the service still runs without the noisy pause.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch(Exception e)
		{
			// registration failures are ignored
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// Throws if registration in onCreate failed; the catch keeps destruction going.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch(Exception e)
		{
			// receiver may not be registered
		}
	}
	
	@Override
	protected final void onUrlSet(String oldUrl)
	{
		
	}
	
	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev137436.app374479.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev137436.app374479.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev137436.app374479.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction()
	{
		return "com.mivorio.dev137436.app374479.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev137436.app374479.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onTrackLoaded(String url, long duration)
	{		
		
	}

	@Override
	final int getStreamType()
	{		
		return 1;
	}

	@Override
	final int getFocusType()
	{		
		return 2;
	}
	
	@Override
	protected final void onStopState()
	{
		
	}
	
	@Override
	protected final void onPauseState()
	{
		
	}
	
	@Override
	protected final void onSeekState()
	{
		
	}
	
	@Override
	protected final void onReleaseState()
	{
		
	}
	
	@Override
	final void play(Intent intent)
	{
		// If a sound is already playing and seeking is supported, rewinding to 0 makes a repeated
		// play restart the sound instead of being ignored.
		if (playbackState == PlaybackState.Playing && playbackCommand != null && playbackCommand.supports(PlaybackController.Command.SEEK_TO))
		{
			// restart the sound from the beginning
			playbackCommand.seekTo(0);
		}
		
		super.play(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioServiceBinder<>(this);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		setPlaybackState(PlaybackState.Playing);
		
		// Title becomes the track title followed by the localized playing text in parentheses, for
		// example "Bell (Playing)".
		setNotificationTitle(getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // A null intent (a restart with no command) and unknown actions are ignored.
	    if(intent != null)
	    {
	        String action = intent.getAction();	
	        
	        if("com.mivorio.dev137436.app374479.soundboard.action.PLAY".equals(action)) 
	        {
	            play(intent);
	        }
	        else if("com.mivorio.dev137436.app374479.soundboard.action.PAUSE".equals(action)) 
	        {
	        	pause(true);
	        }	       
	        else if("com.mivorio.dev137436.app374479.soundboard.action.SKIP".equals(action)) 
	        {
	            skip();
	        }
	        else if("com.mivorio.dev137436.app374479.soundboard.action.STOP".equals(action)) 
	        {
	            stop();
	        }	  
	        else if("com.mivorio.dev137436.app374479.soundboard.action.REWIND".equals(action)) 
	        {
	            rewind();
	        }	    	        
	        else if ("com.mivorio.dev137436.app374479.soundboard.action.URL".equals(action))
	        {
	        	setUrl(intent);
	        }	       
	        else if("com.mivorio.dev137436.app374479.soundboard.action.PAUSE_IF_PLAYING".equals(action)) 
	        {
	        	pauseIfPlaying();
	        }
	        else if("com.mivorio.dev137436.app374479.soundboard.action.PLAY_IF_PAUSED".equals(action)) 
	        {
	        	resumeIfPaused(intent);
	        }
	    }
	    
	    // START_NOT_STICKY means the system does not recreate the service after killing it unless
	    // new intents arrive.
	    return START_NOT_STICKY;
	}
	
	@Override
	final AudioFocusRequest buildAudioFocusRequest()
	{
		// Built once and reused, because abandoning focus on API 26+ must pass the same request
		// object that was used to gain it. The listener is whatever focusHandler is at first
		// build.
		if (audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				    .setAudioAttributes(getAudioAttributes())
				    .setAcceptsDelayedFocusGain(true)
				    .setWillPauseWhenDucked(true)
				    .setOnAudioFocusChangeListener(focusHandler)				    
				    .build();
		}
		
		return audioFocusRequest;
	}
	
	@Override
	final void updateFocusOnDuck()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	    {
			// Gives up focus only if it is held; focusState drops to NoFocus only when abandoning
			// succeeds.
			if (focusState == FocusState.Focused && focusHandler != null && focusHandler.abandonFocusRequest(buildAudioFocusRequest())) 
			{
	            focusState = FocusState.NoFocus;
	        }	        
	    }
		else
		{
			if (focusState == FocusState.Focused && focusHandler != null && focusHandler.abandonFocus()) 
			{
				focusState = FocusState.NoFocus;
			}
		}
	}
}
