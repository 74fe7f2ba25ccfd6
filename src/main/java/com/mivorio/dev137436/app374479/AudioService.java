/*
 * The playback service that the screens bind (action START) and start with their commands. It
 * plays the current item of its playlist, or a URL it was sent, with a MediaPlayer, holds audio
 * focus while it plays, keeps a playback notification up, moves on when a track ends as the
 * playlist's repeat and shuffle modes say, and tells the screens through local broadcasts:
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR, and PAUSED for
 * an interstitial that asked it to pause.
 */
package com.mivorio.dev137436.app374479;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The service is its own completion and error listener; startItem wraps onPrepared so that
 * prepared is set before it runs.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Actions, extras and broadcasts all share this prefix, so intents from the screens match the
     * strings built here.
     */
    static final String PREFIX = "com.mivorio.dev137436.app374479.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String EXTRA_URL = PREFIX + "extra.URL";
    private static final String CHANNEL_ID = "audio_playback";
    /** The audio cache file that the screens select, where downloaded items are found. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * Preparing lasts while prepareAsync runs; a pause can move Preparing to Paused, and
     * onPrepared then leaves the item paused.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Focused only after a request was granted; stop abandons focus and moves back to NoFocus.
     */
    enum FocusState
    {
        Focused, NoFocus
    }

    /** What the current player can be told to do. */
    static class PlaybackController
    {
        enum Command
        {
            SEEK_TO
        }

        private final MediaPlayer player;
        /**
         * False for live streams; supports answers with it for every command.
         */
        private final boolean seekable;

        PlaybackController(MediaPlayer player, boolean seekable)
        {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(Command command)
        {
            return seekable;
        }

        void seekTo(int millis)
        {
            player.seekTo(millis);
        }
    }

    /** Asks for audio focus and follows its changes: pauses on a loss, ducks, resumes on a gain. */
    class FocusHandler implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * Fetched when the handler is built in onCreate, once the service has its context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /**
         * Set only by a transient loss, so a later gain resumes what that loss paused and never
         * what the user paused.
         */
        private boolean pausedByLoss;

        boolean requestFocus(AudioFocusRequest request)
        {
            // The Android O path; the request comes from buildAudioFocusRequest and carries this
            // listener.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusForStream(int streamType)
        {
            // The older path, passing this listener with the stream and focus type directly.
            return audioManager.requestAudioFocus(this, streamType, getFocusType()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request)
        {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus()
        {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // A gain restores full volume after a duck and restarts playback only when a transient
            // loss had paused it.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                focusState = FocusState.Focused;
                if (player != null)
                    player.setVolume(1f, 1f);
                if (pausedByLoss && playbackState == PlaybackState.Paused)
                    setPlaybackState(PlaybackState.Playing);
                pausedByLoss = false;
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                updateFocusOnDuck();
            else if (playbackState == PlaybackState.Playing)
            {
                // Only a permanent loss drops focusState, so requestAudioFocus asks again on the
                // next play; after a transient loss the state stays Focused and the gain is
                // awaited.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    focusState = FocusState.NoFocus;
                pausedByLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                // Losses that arrive while not Playing are ignored.
                pause(true);
            }
        }
    }

    /**
     * The running service, for the static playlist callbacks; onDestroy clears it only while it
     * still points at that service.
     */
    private static AudioService instance;

    /** 2 podcast, 3 radio: which screen handed over the playlist. */
    public int playerType;
    FocusState focusState = FocusState.NoFocus;
    FocusHandler focusHandler;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Rebuilt in startItem for each item, with the new player.
     */
    PlaybackController playbackCommand;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set by setUrl and kept until the next URL, played when a PLAY has no valid track index.
     */
    private String url;
    private boolean autoStart;
    /**
     * True when the item was found downloaded in the registered audio cache and its file exists.
     */
    private boolean playingCached;
    /**
     * Reset in startItem and set by the prepared listener, before onPrepared runs.
     */
    private boolean prepared;
    /**
     * Kept until onPrepared, since a MediaPlayer cannot seek before it is prepared.
     */
    private int pendingSeek;
    /**
     * The PLAY waiting for its playlist to load; a newer waiting PLAY replaces it.
     */
    private Intent pendingPlay;
    private String notificationTitle = "";
    /**
     * Built once and reused, since abandoning focus on Android O needs the same request that was
     * granted.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler, so position ticks and loaded-playlist callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The ticks stop once playback leaves Playing; setPlaybackState posts them again on
            // the next start.
            if (playbackState == PlaybackState.Playing)
            {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition())
                        .putExtra(PREFIX + "extra.FILE", currentItem.url));
                // Once a second while playing.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A playlist manager loaded a playlist: a PLAY that waited for it goes on. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Read once into a local, so the posted task uses this service even if instance changes
        // later.
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.size() > 0)
        {
            // Posted to the main thread, where the service's commands are handled.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent waiting = service.pendingPlay;
                    // Only a waiting PLAY whose PLAYLIST_ID equals the loaded playlist's id goes
                    // on; any other load leaves the wait in place.
                    if (waiting != null && loaded.id.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID)))
                    {
                        service.pendingPlay = null;
                        service.playlist = loaded;
                        // The playlist id now matches, so play does not send the load intent
                        // again.
                        service.play(waiting);
                    }
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded)
    {
        // An expanded playlist is handled exactly as a loaded one.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHandler = new FocusHandler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        // Drops queued position ticks and playlist callbacks so none runs after the service is
        // gone.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action) || getSkipAction().equals(action))
            skip();
        else if (getPreviousAction().equals(action))
            previous();
        else if (getRewindAction().equals(action))
            rewind();
        else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action))
            pauseIfPlaying();
        else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action))
            resumeIfPaused(intent);
        // START_NOT_STICKY: once killed, the service is not recreated until a screen starts it
        // again with a command.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction()
    {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction()
    {
        return PREFIX + "audio.action.REWIND";
    }

    public String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction()
    {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * Plays TRACK_INDEX of the playlist, else the URL set last, else the playlist's current item.
     * The item that plays already goes on, a paused one resumes; a PLAYLIST_ID that is not the
     * playlist in hand first has PLAYLIST_LOAD_INTENT load it.
     */
    void play(Intent intent)
    {
        // The URL is taken first, so one intent can both set it and play it.
        if (intent.hasExtra(EXTRA_URL))
            setUrl(intent);
        // Keeps the previous player type when the intent has none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: with playlist "A" in hand and an intent for "B" carrying a load intent, the
        // intent is parked and the load sent; onPlaylistLoaded for "B" replays it. Without a load
        // intent it goes on with the playlist in hand.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlay = intent;
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A canceled load intent ends the wait and nothing plays.
                pendingPlay = null;
            }
            return;
        }

        // -1 when the intent names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        AudioItem item;
        // A valid track index wins over the URL; a URL is played as a REMOTE item whose title is
        // the URL itself.
        if (playlist != null && playlist.isValidIndex(index))
        {
            playlist.setCurrentIndex(index);
            item = playlist.getCurrentItem();
        }
        else if (url != null)
            item = new AudioItem(url, url, "", AudioItem.SourceType.REMOTE);
        else
            item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null)
            return;

        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The same item without a seek: a paused one resumes, or goes back to Preparing if it was
        // paused before it was prepared; a playing or preparing one is left as it is.
        if (item.isSameAs(currentItem) && player != null && seekTo < 0)
        {
            if (playbackState == PlaybackState.Paused)
                setPlaybackState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            if (playbackState != PlaybackState.Stopped)
                return;
        }
        // A negative or absent seek means from the start.
        startItem(item, Math.max(seekTo, 0));
    }

    private void startItem(AudioItem item, int seekTo)
    {
        // The old player is released first, which also calls onReleaseState.
        releasePlayer();
        currentItem = item;
        pendingSeek = seekTo;
        prepared = false;
        player = new MediaPlayer();
        player.setAudioStreamType(getStreamType());
        // prepared is set before onPrepared, so isPrepared, getDuration and getPosition already
        // answer inside it.
        player.setOnPreparedListener(mp -> { prepared = true; onPrepared(mp); });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist != null ? playlist.folder : "";
                // Asset urls are relative to the playlist's folder: folder "music" and url "a.mp3"
                // open "music/a.mp3"; an empty folder opens "a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                asset.close();
            }
            else
            {
                AudioCacheMap cache = AudioCacheService.getRegisteredCache(AUDIO_CACHE_FILE);
                // The cached file is used only if the map marks the url downloaded and the file
                // still exists; otherwise the url itself is streamed.
                String cachedPath = cache != null && cache.isDownloaded(item.url) ? cache.getFilePath(item.url) : "";
                playingCached = !cachedPath.isEmpty() && new File(cachedPath).isFile();
                player.setDataSource(playingCached ? cachedPath : item.url);
            }
            // Live streams get a controller that refuses seeking.
            playbackCommand = new PlaybackController(player, !item.source.isLive());
            // TRACK_CHANGED carries the item's playlist index, -1 without a playlist.
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.indexOf(item) : -1));
            // Preparing is set before prepareAsync, so a pause during preparation is recorded and
            // onPrepared honours it.
            setPlaybackState(PlaybackState.Preparing);
            requestAudioFocus();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure to open the source stops playback and reports an error naming the item's
            // title.
            stop();
            broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing, item.title)));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A seek of 0 is skipped, and so is any seek on a live stream.
        if (pendingSeek > 0 && playbackCommand.supports(PlaybackController.Command.SEEK_TO))
            mp.seekTo(pendingSeek);
        onTrackLoaded(currentItem.url, mp.getDuration());
        // A pause that came while preparing wins: the item stays loaded and paused.
        if (playbackState == PlaybackState.Paused)
            return;
        setPlaybackState(PlaybackState.Playing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getCurrentTitle()));
    }

    /** At the end of a track: the playlist's next one when the modes or autoStart say so, else stop. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Moves on only when the finished item belongs to the playlist (not a bare URL item),
        // autoStart or a repeat mode is on, and advance finds a next item.
        if (playlist != null && playlist.indexOf(currentItem) >= 0
                && (autoStart || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            startItem(playlist.getCurrentItem(), 0);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing, currentItem != null ? currentItem.title : "")));
        return true;
    }

    /** Moves to the state and makes the player follow it, with the track's title in the notification when it starts, then tells the screens. */
    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        // requestAudioFocus skips the request when focus is already held.
        if (state == PlaybackState.Playing)
            requestAudioFocus();
        if (playlist != null)
            playlist.playerState = state;
        // The isPlaying check keeps a repeated Playing from starting twice; a start restarts the
        // position ticks and puts the notification up in the foreground.
        if (player != null && state == PlaybackState.Playing && !player.isPlaying())
        {
            player.start();
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
            setNotificationTitle(getTrackTitle());
            updateNotification();
        }
        else if (player != null && state == PlaybackState.Paused && player.isPlaying())
            player.pause();
        // STATE_CHANGED is sent on every call, even when the state did not change.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    void pause(boolean updateNotification)
    {
        // Only Playing or Preparing can pause; pausing while Preparing stops onPrepared from
        // starting the player.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
        {
            setPlaybackState(PlaybackState.Paused);
            onPauseState();
            if (updateNotification)
            {
                // The notification shows the track's title followed by the paused label in
                // brackets.
                setNotificationTitle(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
                updateNotification();
            }
        }
    }

    void stop()
    {
        // player.stop is skipped while preparing; the player is released just below in every case.
        if (player != null && playbackState != PlaybackState.Stopped && playbackState != PlaybackState.Preparing)
            player.stop();
        // STATE_CHANGED for Stopped still carries currentItem, which is kept after the player
        // goes.
        setPlaybackState(PlaybackState.Stopped);
        onStopState();
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // Focus is abandoned by the same API level path that asked for it, and focusState drops
        // only when the system grants the abandon.
        if (focusState == FocusState.Focused && focusHandler != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHandler.abandonFocusRequest(buildAudioFocusRequest()) : focusHandler.abandonFocus()))
            focusState = FocusState.NoFocus;
        // Leaves the foreground and removes the playback notification.
        stopForeground(true);
    }

    void skip()
    {
        // When advance finds no next item, the current one keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            startItem(playlist.getCurrentItem(), 0);
    }

    private void previous()
    {
        // An empty playlist is skipped; playlist.previous chooses where to go.
        if (playlist != null && playlist.size() > 0)
        {
            playlist.previous();
            startItem(playlist.getCurrentItem(), 0);
        }
    }

    void rewind()
    {
        // Like any seek, nothing happens for a live stream or when nothing is loaded.
        seekTo(0);
    }

    public void seekTo(int millis)
    {
        if (player != null && playbackState != PlaybackState.Stopped && playbackCommand.supports(PlaybackController.Command.SEEK_TO))
        {
            playbackCommand.seekTo(millis);
            onSeekState();
            // POSITION_CHANGED is sent at once, so screens need not wait for the next tick.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis)
                    .putExtra(PREFIX + "extra.FILE", currentItem.url));
        }
    }

    /** Takes the URL that the next PLAY without a track index plays. */
    void setUrl(Intent intent)
    {
        String oldUrl = url;
        url = intent.getStringExtra(EXTRA_URL);
        // The old URL goes to the hook so a subclass can compare both.
        onUrlSet(oldUrl);
    }

    /** Pauses for an interstitial, and answers PAUSED with the item it paused, if any. */
    void pauseIfPlaying()
    {
        // PAUSED is always sent so the waiting interstitial goes on; the item is attached only
        // when this call paused it.
        Intent paused = new Intent(InterstitialHelperBase.PAUSED);
        if (playbackState == PlaybackState.Playing)
        {
            pause(true);
            paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        }
        broadcast(paused);
    }

    void resumeIfPaused(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A resume without an item resumes whatever is paused; with one, only when it is still the
        // current item.
        if (playbackState == PlaybackState.Paused && (item == null || item.isSameAs(currentItem)))
            setPlaybackState(PlaybackState.Playing);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
            onReleaseState();
        }
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers filtering on that category match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    void requestAudioFocus()
    {
        // Asks only when focus is not held; focusState becomes Focused only on a grant.
        if (focusState != FocusState.Focused && focusHandler != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHandler.requestFocus(buildAudioFocusRequest()) : focusHandler.requestFocusForStream(getStreamType())))
            focusState = FocusState.Focused;
    }

    AudioFocusRequest buildAudioFocusRequest()
    {
        if (focusRequest == null)
        {
            // The first call fixes the focus type, attributes and listener for the service's life.
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHandler)
                    .build();
        }
        return focusRequest;
    }

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    int getStreamType()
    {
        // Shared by the player and the pre-O focus request, so both use the music stream.
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusType()
    {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /** Another app may play over this one for a moment: play on, quieter. */
    void updateFocusOnDuck()
    {
        // Ducks to a fifth of full volume; the next gain sets 1 again.
        if (player != null)
            player.setVolume(0.2f, 0.2f);
    }

    /**
     * This and the hooks below do nothing here; subclasses override them to follow URL, load,
     * stop, pause, seek and release events.
     */
    protected void onUrlSet(String oldUrl)
    {
    }

    protected void onTrackLoaded(String url, long duration)
    {
    }

    protected void onStopState()
    {
    }

    protected void onPauseState()
    {
    }

    protected void onSeekState()
    {
    }

    protected void onReleaseState()
    {
    }

    void setNotificationTitle(String title)
    {
        notificationTitle = title;
    }

    String getTrackTitle()
    {
        return currentItem != null ? currentItem.title : "";
    }

    /** Shows the playback notification, keeping the service in the foreground while it plays. */
    void updateNotification()
    {
        // startForeground with the same id replaces the shown notification; it is ongoing only
        // while Playing, and tapping it opens the activity class named by playlist.id, with no
        // action when that id is empty.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationTitle)
                .setContentIntent(playlist == null || playlist.id.isEmpty() ? null : PendingIntent.getActivity(this, 0,
                        new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true), PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(playbackState == PlaybackState.Playing)
                .setOnlyAlertOnce(true)
                .build());
    }

    public String getCurrentTitle()
    {
        // Falls back to the no_track text when no item was ever started.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** Whether the next track of the playlist starts by itself when one ends. */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean hasCurrentItem()
    {
        return currentItem != null;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Ignored when no playlist is set.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming()
    {
        return isPlaying() && currentItem != null && currentItem.source.isLive();
    }

    /** Has an item that is playing, preparing or paused. */
    public boolean isActive()
    {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    /** Whether the current item plays from its downloaded file. */
    public boolean isPlayingCached()
    {
        // Both conditions are needed, since playingCached is not cleared when playback stops.
        return playingCached && isPlaying();
    }

    /** Whether the player has its item loaded: playing, or paused after it was prepared. */
    public boolean isPrepared()
    {
        // prepared alone is not enough, since the player may already be released.
        return player != null && prepared;
    }

    /** The length in milliseconds, -1 when nothing is loaded. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in milliseconds, -1 when nothing is loaded. */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }
}
