/*
 * Shows one radio playlist in a RecyclerView and drives a bound audio service with play, pause,
 * stop, previous, next and track-selection requests sent as intents. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by a playlist manager
 * service that reports back through local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver copies playback state, position, title and errors into the controls, and
 * the progressUpdater runnable polls the position once a second while audio plays. onStart binds
 * the service and registers the three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so any code that reaches the service must cope with audioService being null.
 * The context menu leads to track info dialogs, cache downloads and ringtone setting, which passes
 * first through the write-settings screen and then through the storage runtime permission, carried
 * by pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev137436.app374479;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own select and context
 * listener for the track list, which is why refreshPlaylistAdapter passes this three times when it
 * builds the TrackListeners adapter.
 */
public class Radio67912 extends MivorioActivity implements View.OnClickListener, TrackListeners.TrackSelectListener, TrackListeners.TrackContextListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it with the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker parentReachability = new MivorioActivity.ReachabilityChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 marks the value as not yet set. onCreate replaces it with AppUtils.getAppNameId(this)
     * once, and it is later passed to AppUtils.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Holds the sound request code (1 ringtone, 2 notification, 3 alarm, matching the context menu
     * groups) while the user visits the write-settings screen or answers the storage permission
     * prompt. -1 means nothing is pending, and every outcome path resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode. onActivityResult only resumes the request when
     * both are set, that is, when neither is -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Stored from the swatch callback and painted onto the music controls background.
     */
    private int toolbarColor;

    private CacheSource cacheSyncTask;

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance
     * when the two are the same playlist, so the activity and the service then share one object
     * and one current index.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It stays set
     * after onStop unbinds, so the code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reloaded from PodcastPreferences in every onStart; STREAM only applies before the first
     * onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The refresh menu item, captured in onCreateOptionsMenu so that showRefreshAction and
     * hideRefreshAction can expand or collapse its action view. It is null while the menu is not
     * built or when the item was removed.
     */
    private MenuItem refreshItem;

    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Records a request to show refresh progress that arrived before refreshItem existed.
     * onCreateOptionsMenu replays it, and it is saved in the instance state so it survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set true only for
     * expandable playlists and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * Stopped handling compares it with the no_track string so that message is not blanked.
     */
    private String statusText;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested records that
     * bindService was called. onStart binds only when both are false, and onStop unbinds only when
     * a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which sound and share entries populateContextMenu adds.
     * onContextItemSelected checks them again before acting on those groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuShown = false;
    /**
     * URL compared by isNewTrackInfoHtml. A live item whose URL equals it skips the HTTP metadata
     * fetch. volatile makes writes from any thread visible to the UI thread's reads. It is saved
     * in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on every blink tick; it picks whether the next tick shows or hides the elapsed-time
     * view.
     */
    private boolean blinkVisible = false;

    /**
     * Wraps the runnable built in the constructor that toggles the time view. The Paused state
     * starts it; Preparing, Stopped and Playing stop it and make the view visible again.
     */
    private BlinkController blinkRunnable;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * runnables posted from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask playlistCacheTask;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 when absent. It is used once,
     * by onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Set true when the activity retains state for a configuration change and reset in the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * True while the track info dialog (id 2) is meant to be open. Its OK and cancel handlers
     * clear it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays describe a playlist the manager service must expand. It controls
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and looked up by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved while the dialog shows and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Fields showTrackInfo fills and onPrepareDialog shows. A null or empty value hides that
     * field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info dialog 3 is fetching metadata. It is saved as a parcelable so a recreated
     * activity sees a fetch in progress and treats the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask currentTask;

    /**
     * Receives the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds a playlist that isSameAs this
            // screen's playlist, so another playlist's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app374479.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the state extra is missing or names no constant, so the
                // sender must always supply a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, since the guard above ensures this
                    // playlist is in the service, and it resets the seek bar and elapsed time to
                    // zero before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stopBlinking();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stopBlinking();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it currently holds the no_track
                        // message, which is left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the elapsed time but makes it blink through blinkRunnable.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.startBlinking();
                        }
                        break;
                    // Playing sets the seek bar range to the track duration, the same unit as the
                    // positions later set from POSITION_CHANGED and progressUpdater.
                    // updateNowPlaying then refreshes the title and time and starts the one-second
                    // progress polling.
                    case Playing:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        seekBar.setMax(audioService.getDuration());
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stopBlinking();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // The list rows are rebound after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app374479.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown both on the seek bar, when it exists, and as formatted
                // text. Without a seek bar only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app374479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app374479.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev137436.app374479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no_track message. A real title arriving
                // while the service is Stopped is replaced by an empty string unless the status
                // already reads no_track. For example, with status "Song A" and state Stopped, the
                // incoming "Song B" is shown as "".
                String title = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.NOW_PLAYING_TEXT");

                if ((title == null) || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev137436.app374479.broadcast.TRACK_CHANGED".equals(action))  {
            } else if ("com.mivorio.dev137436.app374479.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message; a broadcast without a
                // message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then any of album, artist and year in
     * parentheses, comma separated and in that order, then the URL if the item is shareable. For
     * example, title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". An item
     * with no title falls back to its URL, shareable or not, and a null item or one with neither
     * gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // A shareable item's URL is appended after a space, or alone if nothing came
                // before it.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else if (((nowPlaying = item.url) != null) && (nowPlaying.length() > 0)) {
                nowPlaying = item.url;
            } else {
                nowPlaying = "";
            }
        } else {
            nowPlaying = "";
        }

        // The text, even when empty, is passed through the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered for the ringtone service's success and error actions; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app374479.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app374479.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * screen's list and is passed on to the audio service, a missing saved list triggers an
     * expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one. It is true when the service has no playlist or
                // holds one that isSameAs the current screen list.
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // The repeat mode is read back from the REPEAT_MODE preference that setRepeatMode
                // writes, with OFF as the default; an unknown stored name would make valueOf
                // throw.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager publishes its result through a static slot, read here on the UI
                // thread.
                Playlist loadedPlaylist = Radio67912_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist keeps the service's current track position before the
                    // adapter is rebound and the list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isPlaying) {
                        // When the service had no list or the old one, it is pointed at the new
                        // object so that the service and the screen share one playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        // Once the service is on this playlist and paused, the elapsed time starts
                        // blinking, the same as after a fresh bind.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunnable != null) {
                                    blinkRunnable.startBlinking();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays,
                // which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, except there is no savePlaylist call here,
                // because expandPlaylist asked the manager to save after expanding. The refresh
                // progress is hidden in every case, even when no playlist came back.
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio67912_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other failure reasons leave it
                // as it is. A status name that matches no constant makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistLoadStatus reason = PlaylistLoadStatus.valueOf(status);
                    switch (reason) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track position
     * when the service already holds the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens until both the service and a loaded list exist.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service holds no playlist, the loaded one is handed over as is, keeping its
            // own index and state.
            if (servicePlaylist != null) {
                Playlist.initialize();
                // If the service's list still matches the screen's old list, position syncing is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist keeps it; the method returns without
                    // handing over the loaded list.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the current item is looked up in the loaded
                    // list, first as an item and then by its URL as an id, giving -1 when absent
                    // or when the service has no current item.
                    if ((serviceIndex == -1) || (!AudioItem.isSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfId(serviceItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An invalid index, such as -1 when the item is gone from the new list, leaves
                    // the loaded list's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The loaded list takes the service's playback state so that the rows show what
                // the service is doing.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with what the service is playing. It returns a Boolean telling whether anything changed.
     * Its activity field must be set before execute, because doInBackground dereferences it first.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio67912 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // File existence is only checked when ConnectivityChecker.isWifi() holds.
                // Otherwise hasFile stays false below, so downloaded flags are cleared and
                // DOWNLOADED statuses reset. QUEUED downloads are started only when online.
                boolean canSetFlag = ConnectivityChecker.isWifi();
                boolean canDownload = ConnectivityChecker.isOnline();

                if (activity.audioService != null) {
                    // Per-item playing status is only meaningful if the service plays this list.
                    // Otherwise a placeholder from AudioItem.empty() stands in for the current
                    // item, so that isSameAs can still be called.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    changed = false;
                    // The loop checks isCancelled on every item, so the cancel from onStop ends it
                    // between items.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry flagged as downloaded whose file cannot be confirmed
                                // has its flag cleared.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (canSetFlag) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            if (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                hasFile = true;
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry with a DOWNLOADED status but no flag gets the flag
                                    // back if its file exists, or its status reset to NONE if not;
                                    // either way the pass counts as a change.
                                    if ((cacheItem.status == CacheItem.Status.DOWNLOADED)) {
                                        boolean hasFile = false;
                                        if (canSetFlag) {
                                            if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                if (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                        if (hasFile) {
                                            activity.cacheService.setDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The status used below is read from the cacheItem fetched at the
                                // start of this iteration.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading when online, but only
                                // downloadable, non-live items.
                                if (canDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.url, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if (!isPlaying || !isServiceItem) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while audio
                            // plays, or PAUSED while paused, every pass, so changed is true
                            // whenever this list is playing or paused.
                            if (isPlaying && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(url, activity.audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; queued and playing
                    // statuses are left untouched.
                    int itemCount = activity.playlist.size();

                    changed = false;
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (canSetFlag) {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            if (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                hasFile = true;
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if ((cacheItem.status == CacheItem.Status.DOWNLOADED)) {
                                        boolean hasFile = false;
                                        if (canSetFlag) {
                                            if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                if (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                        if (hasFile) {
                                            activity.cacheService.setDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is rebound only if something
            // changed and the task was not cancelled.
            Boolean saved = (Boolean) result;
            if (!isCancelled() && saved && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio67912_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Connection for the audio service bound in onStart and playTrack. On connect it refreshes the
     * now-playing display, reconciles the two playlists, then consumes any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            // The binder hands over the service through serviceReference; the result is
            // null-checked below before use.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            // Runs before the playlists are reconciled, so it only shows anything if the service
            // already holds this playlist.
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.startBlinking();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A non-empty service list that isSameAs this one replaces the screen's list,
                    // and the adapter is pointed at it, so that index and state are shared. A
                    // non-empty unrelated list is left alone, and an empty or missing one receives
                    // the screen's list.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            TrackListeners adapter = (TrackListeners) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // A track index from the starting intent wins over the play-first flag. Both
                    // are cleared after use, so reconnecting does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The audioService reference is kept, so calls made after a disconnect still reach the
            // old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            // Same binder type as the audio connection; the cache service is taken from its
            // reference.
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            // The shared audio_cache.dat is selected first, then mergeAndDelete is called with
            // this activity's own cache file.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio67912_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops the cache sync task reference.
            cacheBound = false;
            cacheSyncTask = null;
        }
    };

    /**
     * Both runnables are created here, before onCreate, and read fields such as timeCurrentView
     * and seekBar when they run, not when they are built.
     */
    public Radio67912() {
        super();
        // Each tick shows or hides the elapsed-time view alternately; BlinkController decides when
        // ticks happen.
        blinkRunnable = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Polls the service position and re-posts itself after 1000 ms only while the service
        // reports playing, so pausing or stopping ends the chain. A position of -1 shows "0:00";
        // SeekBar clamps the -1 progress to its minimum.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first, because it sets the content view that every
        // findViewById below depends on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio67912_activity_title);

        // The control strip is inflated from radio_controls into the music_controls stub. With
        // NO_ID the inflated root keeps the id from its own layout instead of taking one from the
        // stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View contentView = controls.inflate();
            if (contentView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here. onClick also handles prev, next, shuffle and
        // repeat ids if other code routes clicks from such views to it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without null checks throughout, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameId(this);
        }

        boolean wasShowingTrackInfo = false;
        // wasShowingTrackInfo becomes true if the info dialog was open or a metadata fetch was
        // still pending when the state was saved.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line directly into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            // The starting intent may name a track to play once the service and the playlist are
            // ready; -1 means none.
            int startingTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = startingTrackIndex;
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading, expandability is decided from the track type
        // and file arrays. An expandable list is loaded from the saved JSON with a max age of
        // 86400000 ms, which is 24 hours, or 0 if the info dialog was or is showing. Any other
        // list is built directly from the four resource arrays.
        if (!Radio67912_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio67912_track_types, R.array.Radio67912_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
            } else {
                // The directly built list uses the same folder, source type and playlist id as the
                // one expandPlaylist seeds, so the two compare alike in isSameAs.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio67912/radio_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.setResources(this, R.array.Radio67912_track_files, R.array.Radio67912_track_titles, R.array.Radio67912_track_descriptions, R.array.Radio67912_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy and its broadcast will deliver the playlist. Only a
            // fresh start recomputes expandability here, because a recreated activity restored it
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio67912_track_types, R.array.Radio67912_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress now, or records the request if
            // the menu is not built yet.
            if (Radio67912_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the primary color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart() {
        // When coming back to an expandable list, the manager's last status decides the next step:
        // EXPANDED starts a new expansion and SAVED reloads the saved JSON with the 24-hour max
        // age. Other statuses do nothing.
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistLoadStatus status = Radio67912_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved first; the keys below match what onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is refreshed only while the dialog shows; otherwise the key
        // is not written and onCreate's default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        // The list position, player state and current index are written to preferences on every
        // pause.
        super.onPause();

        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Gets the shuffle mode to use as a parameter for initializing the playlist.
     * @return  the shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Prefers the screen playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    @Override
    public void onStart() {
        // Each start rereads the default play mode, binds the service once, registers any receiver
        // that onStop removed, and refreshes the now-playing display.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            // serviceBindRequested stops a second bind while the first connection is still
            // pending; onStop clears it together with the unbind.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the START action and a PLAYER_TYPE extra of 3.
                Intent startIntent = new Intent("com.mivorio.dev137436.app374479.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app374479.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app374479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app374479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows nothing until the service is connected and holds this playlist; onServiceConnected
        // calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item.
                        // removeDialog discards the managed dialog so it is not restored after
                        // recreation.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base preparation runs first; then each dialog id is filled or started.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the info dialog from the trackInfo fields. The title falls back to
                // track_has_no_title, and each of artist, album, year, shoutcast and description
                // hides its heading, line and text when empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleTextView != null) {
                            titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll is applied in a posted runnable so it runs after the
                                // new description text has been laid out; otherwise the saved
                                // offset could exceed the content height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 starts the fetch, including after recreation, because the
                // framework restores managed dialogs and onCreate restored pendingItem.
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live items only query the stream over HTTP when their URL differs from the
                    // last one that gave bad data. Otherwise the info is shown at once with empty
                    // metadata.
                    if (item.source.isLive()) {
                        if (isNewTrackInfoHtml(item.url)) {
                            pendingItem = item;
                            Radio67912MetadataListener liveCallback = new Radio67912MetadataListener(this, item);
                            HttpMetadataTask task = new HttpMetadataTask(liveCallback);
                            currentTask = task;
                            task.execute(new String[] {item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio67912TrackInfoListener callback = new Radio67912TrackInfoListener(this, item);
                        // Asset items are opened from the APK assets under the playlist folder.
                        // For example, folder "Radio67912/radio_playlist_2" and URL "a.mp3" open
                        // "Radio67912/radio_playlist_2/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            currentTask = assetTask;

                            try {
                                String path = item.url;
                                String folder = playlist.folder;

                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // A missing or unopenable asset clears the fetch state and posts
                                // the fallback runnable to the handler instead.
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio67912TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read by URL through
                            // RemoteMetadataTask.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[] {item.url});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the failure runnable is posted
                    // and the error is recorded in the analytics.
                    if (handler != null) {
                        handler.post(new Radio67912TrackInfoFailure(this));
                    }
                    Analytics.trackDetailEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Completion point for the metadata callbacks. The task state is cleared immediately, and the
     * UI work is posted to the handler so that it runs on the UI thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so both
                    // never show together.
                    removeDialog(3);
                    // The metadata is compared by identity with StreamMetadata.empty(). Real
                    // metadata adds its song title below the item title, separated by two line
                    // separators, and fills the stream section with the online status and the
                    // listener and bitrate lines.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        StringBuilder extraStringBuilder = new StringBuilder();
                        String separator = System.getProperty("line.separator");
                        String songInfo = metadata.getSongTitle();
                        trackInfoTitle = (songInfo.length() > 0) ? (item.title + separator + separator + metadata.getSongTitle()) : item.title;
                        // A non-zero onlineFlag reads as online, and zero as offline.
                        extraStringBuilder.append(getString(metadata.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        extraStringBuilder.append(separator);
                        extraStringBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        extraStringBuilder.append(separator);
                        extraStringBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        extraStringBuilder.append(separator);
                        extraStringBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        extraStringBuilder.append(separator);
                        extraStringBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = extraStringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those rows for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackDetailEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Checks if the url differs from the last one that returned bad 7.html data.
     * @param url
     * @return  true if html is new
     */
    private boolean isNewTrackInfoHtml(String url) {
        // A null URL counts as not new, so a live item without a URL never triggers a fetch.
        boolean isNew = (url != null) && !url.equals(lastBadHtml);
        return isNew;
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up once and kept; onStop does not clear it, unlike the title view and
        // the seek bar.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet, the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The base handling runs first, then the banner is loaded into the content ad layout, as
        // onCreate does.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode shuffle;
        String message;

        switch (item.getItemId()) {
            case R.id.share:
                message = "";
                // Sharing prefers what the service is playing, even from another playlist, and
                // falls back to the screen playlist's current item. If both give nothing, it names
                // the app.
                if ((audioService != null) && (audioService.hasCurrentItem())) {
                    String extra = audioService.getCurrentTitle();
                    // The no_track placeholder is never shared as a title.
                    if ((extra != null) && (extra.length() > 0) && (!extra.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, extra);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null) {
                    int playlistIndex = playlist.getCurrentIndex();

                    if (playlistIndex != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(Radio67912.this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handledItem = true;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handledItem = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                handledItem = true;
                break;
            // Refresh stores the list position, starts a new expansion and records the analytics
            // events.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio67912");
                Analytics.trackDetailEvent("Radio", "Refresh", null);
                handledItem = true;
                break;
            // This item always only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledItem = true;
                break;
        }

        return handledItem || super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder, modes and id, then sends the
     * resource array ids and the JSON file name and asks it to save the result. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio67912_PlaylistManager.class);
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio67912/radio_playlist_2";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = shuffle;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        // The seed is placed in the manager's static slot before the service starts.
        Radio67912_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILES_RES_ID", R.array.Radio67912_track_files);
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio67912_track_titles);
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio67912_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio67912_track_types);
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME", "Radio67912_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: // write settings permission screen
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio67912_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // unbindService throws for a connection that was never bound, so the unbind only happens
        // when a bind was requested.
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the title view also makes the next updateNowPlaying rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change until the next onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The running metadata task is cancelled before the activity goes away, and the item and
        // service references are dropped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isParentReachable(this, "material");
    }

    /**
     * Assigned in the constructor; declared here as a field so its own body can re-post it.
     */
    private Runnable progressUpdater;

    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio67912");
    }

    /**
     * Moves the screen list to the track, then, when both the adapter item and the service exist,
     * hands the list to the service and starts it with the track index. An unbound service is
     * bound with the same intent; a bound one refreshes the display immediately.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListeners adapter = (TrackListeners) recyclerView.getAdapter();
        AudioItem item = null;
        int index = trackIndex;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Nulling the title view makes updateNowPlaying rewrite the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent = null;
            Intent intent;
            AudioItem audioItem;

            switch (groupId) {
                case 3: // alarm sound
                    if (alarmAllowed) {
                    // When settings can be written the flow goes straight to the storage
                    // permission; otherwise the user is first asked to allow writing settings.
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        setSoundWithSettingsPermission(3, index);
                    }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        setSoundWithSettingsPermission(2, index);
                    }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        setSoundWithSettingsPermission(1, index);
                    }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem songItem = playlist.getItem(index);

                        if (songItem != null) {
                            String message = buildNowPlayingText(songItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    }
                    break;
                // Downloads the track and plays it when ready. A PLAY PendingIntent for the audio
                // service carries the index, player type, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the saved JSON, and the cache service fires it
                // after the download finishes.
                case 11: // download, then play when ready
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                // Separate request codes from IdGenerator.next() keep the two
                                // PendingIntents from resolving to one existing PendingIntent.
                                int requestCode = IdGenerator.next();
                                Playlist intentPlaylist = playlist;
                                String intentTitle = audioItem.title;

                                Intent target = new Intent("com.mivorio.dev137436.app374479.audio.action.PLAY", null, this, AudioService.class);

                                target.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", index);
                                target.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 3);
                                if (intentPlaylist != null) {
                                    target.putExtra("com.mivorio.dev137436.app374479.extra.PLAYLIST_ID", intentPlaylist.id);
                                }
                                target.putExtra("com.mivorio.dev137436.app374479.extra.PLAYLIST_MANAGER_PREFIX", Radio67912_PlaylistManager.getPackagePrefix());
                                if ((intentTitle != null) && (!intentTitle.isEmpty())) {
                                    target.putExtra("com.mivorio.dev137436.app374479.extra.TITLE", intentTitle);
                                }
                                Intent loadIntent = Radio67912_PlaylistManager.createLoadIntent(this, "Radio67912_playlist.json");

                                target.putExtra("com.mivorio.dev137436.app374479.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, target, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download with autoplay is requested by starting the service
                                    // with an intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                                    } else {
                                        Intent service = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", audioItem.url);
                                        service.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", true);
                                        service.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(service);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio67912");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are downloaded, by the same two
                            // routes as above but without autoplay.
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.url, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion also goes through the bound service if there is one, or by
                            // an intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null) {
                        // Cancelling is only possible through a bound cache service; without one
                        // nothing happens.
                        if (cacheService != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Dialog 3's preparation starts the fetch for this item.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 18: // reset progress
                    boolean isChanged = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // When the service plays this list and the index is playable, the
                            // service is seeked to 0 and the cached progress of that item is
                            // zeroed. Otherwise only the cached progress is zeroed, if a cache
                            // service exists. The list is rebound after either change.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.idAt(index), 0);
                                }
                                isChanged = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.idAt(index), 0);
                                isChanged = true;
                            }
                            if (isChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    // Groups 14 and 15 both start the track, the same as tapping it.
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio67912");
                    break;

                case 16: // pause
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop only act when the service plays this list and the
                            // index can be played.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent serviceIntent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio67912");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator flips between SEQUENTIAL and SHUFFLE; any other mode becomes
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(shuffleMode, message);
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
            // step with its toast; with no playlist it starts from OFF and sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the screen list, whether or not audio
     * is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * The playlist is passed through the manager's static slot, set before the SAVE service
     * starts, under the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.action.SAVE", null, this, Radio67912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME", "Radio67912_playlist.json");
        Radio67912_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always yields "radio_event": "Radio" lowercased is "radio", plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean can;
        // Below API 23 the check is skipped and treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(Radio67912.this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Stores the pending request and asks for confirmation. Yes opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; no or cancel
     * drops the request.
     */
    private void setSoundWithSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:  // Yes
                            Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app374479"));
                            startActivityForResult(permissionsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Requires the storage runtime permission. If it is already granted, the sound is set
     * immediately; otherwise the permission is requested, after a rationale dialog when the system
     * asks for one. The pending code is used as the permission request code.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:  // Yes
                                // Reusing pendingRequestCode as the request code lets
                                // onRequestPermissionsResult map 1, 2 and 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Radio67912.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio67912.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // With the permission held the code maps straight to a sound type; for example, alarm
            // group 3 gives TYPE_ALARM. Both pending values are then cleared.
            switch (pendingRequestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the mode on the screen list and on the service's list, which may be the same object,
     * then stores it under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private preference file shared by the shuffle and repeat settings.
        return getSharedPreferences("com.mivorio.dev137436.app374479.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The service is updated through its own setter before the screen list. REPEAT_MODE is stored
     * for PlaylistManagerReceiver to reapply to newly loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, so callers switch on which. Dismissing the dialog without
     * a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The request passes through several checks in turn: external storage must be mounted, a
     * playlist and a valid item must exist, the item must not be live, and a ringtone needs
     * telephony. It then goes to SetRingtoneService with the item, folder and type, and the result
     * comes back to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Labels used in the error toasts. Any type other than the three RingtoneManager constants
     * throws.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only or removed storage fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices with no phone radio, counts as none.
        return  (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the manager to load the saved JSON no older than the given age. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationInMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.action.LOAD", null, this, Radio67912_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME", "Radio67912_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMillis);
        startService(loadIntent);
    }

    private void updatePlayPauseButtons(boolean isStarting) {
        // Pause shows only when starting and the service plays this list; otherwise play shows, so
        // exactly one of the two is visible whenever both exist.
        boolean flag = isStarting && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateNowPlaying() {
        // Acts only while the service holds this playlist. The title is rewritten only when the
        // title view has not been looked up since onStop or playTrack. The position shows as
        // "0:00" when it is -1 or when there is no current item, and the progress chain starts
        // when audio is playing.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentItem()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                String positionText = "0:00";
                if (position != -1) {
                    positionText = TimeFormatter.formatMillis(position);
                }
                setCurrentTimeText(positionText);
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Each call while playing posts another progressUpdater run one second later.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so a new message replaces the text of the previous one rather
            // than queuing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(final String title) {
        // The text is recorded even if the view is missing, so it is still saved in the instance
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's primary color; if no theme is found, primaryColor keeps
        // its previous value. The secondary color is derived from the primary one, but only the
        // primary color is applied to the play, pause and stop icons and to the title and time
        // texts.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible or the list
            // is empty, along with the playlist's state name and current index, in this activity's
            // own preference file.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Only the scroll position is read back; the player state and track values are not
            // used here.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the new list, then restores
     * the scroll position and handles any pending auto-play once both the list and the service
     * exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListeners(this, this, this, playlist));
        } else {
            TrackListeners adapter = (TrackListeners) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean openedFromNotification = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is active, or when
                // it is paused on a different playlist. For example, paused on this same list
                // gives false || (true && false), so nothing plays. autoPlayTrack is cleared
                // either way.
                if (audioService.isActive() || audioService.isPaused() && !openedFromNotification) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a track index, only a pending play-first request starts track 0, under
                // the same service check; the flag is cleared below.
                if (!autoPlayFirst) {
                    return;
                }
                int trackIndex = 0;
                boolean openedFromNotification = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !openedFromNotification) {
                    playTrack(trackIndex);
                }
            }
            autoPlayFirst = false;
        }
    }

}
