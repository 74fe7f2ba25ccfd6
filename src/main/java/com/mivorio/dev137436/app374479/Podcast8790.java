/*
 * Shows a list of podcast episodes held in a Playlist, with play, pause and stop controls, and
 * keeps that list in step with a bound audio playback service and a bound download cache service.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes all
 * of it. The playlist is either built at once from string-array resources or, when expandable,
 * requested from a playlist manager service whose LOADED and EXPANDED broadcasts replace the
 * playlist field and push it to the adapter and the audio service. A background CacheSyncTask
 * reconciles each item's cache status with the files on disk and with current playback, and then
 * refreshes the list. Context menu actions go through onContextItemSelected to downloads, playback
 * commands, share intents, or a permission chain that ends in SetRingtoneService.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The class is itself the click listener for the transport buttons and both listeners for the row
 * adapter: updateList passes this three times into the TrackListeners constructor. Row taps arrive
 * in onTrackSelected, and long-press menus are filled by populateContextMenu.
 */
public class Podcast8790 extends MivorioActivity implements View.OnClickListener,
        TrackListeners.TrackSelectListener, TrackListeners.TrackContextListener
{
    /**
     * Gates only the "download" and "download and play" context entries in populateContextMenu.
     * The cancel, stream and rewind entries are offered whatever its value. Because it is static
     * and not final, a change applies to every instance of this activity.
     */
    private static boolean ALLOW_DOWNLOAD = true;

    // checks the activity's theme
    private static MivorioActivity.ReachabilityChecker themeChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Request codes 1 to 3 do two jobs: they are the code given to
     * ActivityCompat.requestPermissions, and they are the value kept in pendingRequestCode.
     * checkStoragePermissionAndSet and onRequestPermissionsResult both map them to the matching
     * RingtoneManager sound type.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches on it to resume the ringtone chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share numeric
     * values with the storage request codes, but they go to a different API, so the values never
     * meet.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int METADATA_PROGRESS_DIALOG = 3;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Many paths can run
     * before the bind completes, which is why almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound records a live connection. cacheStartRequested records that bindService was
     * called, which stops onStart from binding twice and tells onStop that an unbind is owed.
     * serviceBound and serviceStartRequested follow the same pattern for the audio service.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one task is tracked. startCacheSync cancels the old one before it creates a
     * replacement, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Saved vertical scroll of the track info description. It is reset to 0 for each new dialog,
     * captured in onSaveInstanceState while the dialog shows, and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are filled by setTrackInfo and read by onPrepareDialog. They are saved
     * and restored across recreation so that a reopened dialog shows the same text without
     * fetching it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. The context menu's group 6 sets it before it shows
     * the progress dialog, and showTrackInfo or a cancel clears it. It is saved as
     * "GettingTrackInfo", and finding it on restore makes onCreate load the playlist with a zero
     * age.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataTask currentTask;
    /**
     * Compared by isNewHtml against a live item's URL; when the two are equal, onPrepareDialog
     * skips the HTTP fetch. It is volatile, so any thread reading it sees the latest write, and it
     * is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether the
     * playlist comes from the playlist manager (load, expand, save) or is built directly in
     * onCreate, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateList that has both playlist and service
     * plays track 0. autoPlayTrack takes precedence over it, and both paths clear it after use.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh action is in the menu. The refresh indicator is shown by
     * expanding this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the indicator was asked for before the menu existed; onCreateOptionsMenu starts the
     * indicator once the item is found. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressActionPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is true only for
     * expandable playlists and is kept across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 until onCreate asks AppUtils for the id; the share fallback uses it to name the app.
     */
    int appNameId = -1;
    /**
     * -1 in both fields means nothing is pending. Together they carry the chosen track and sound
     * type through the permission dialogs, the settings screen round trip and the runtime
     * permission callback, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean canShowShareIcon = false;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, either in onServiceConnected or in updateList, whichever finds both the playlist
     * and the service first, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. On connect it decides whose playlist wins, starts a
     * cache sync, handles pending autoplay and refreshes the now-playing strip and the menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder's serviceReference is dereferenced here and the result is null-checked
            // before any playlist work below, so a cleared reference only leaves the strip and
            // menu refresh to run.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty playlist that isSameAs ours, and the
                // activity adopts the service's object so the list shows its position and state;
                // it holds a non-empty different playlist, and it is left alone; or it holds none
                // or an empty one, and ours is handed over.
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(newPlaylist))
                    {
                        // Same ID, use the service's playlist
                        playlist = newPlaylist;

                        // 2 is the player type value that every path in this class writes to the
                        // service and puts into its intents.
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        // The adapter needs the same object, or the rows would show a playlist
                        // whose current index and state the service no longer updates.
                        TrackListeners listAdapter = (TrackListeners) recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    // No playlist, assign the one we're using
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }

                // Runs after the playlist decision above, so the task captures the playlist and
                // service that now apply.
                startCacheSync();

                // An explicit track from the launching intent beats the play-first request. Both
                // flags are cleared here so a later updateList does not start playback a second
                // time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);

                    playFirstPending = false;
                }
            }

            // Runs even when no playlist is loaded yet; updateNowPlaying returns at once unless
            // the service plays this playlist. Invalidating the menu recomputes the
            // goto-current-track visibility in onPrepareOptionsMenu.
            updateNowPlaying();
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; the audioService field keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service. It points the service at its cache files, hands
     * it to the adapter and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The same two calls are made in onStart when the service is already bound, so the
            // cache files are set up the same way for a fresh binding and for a reused one.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast8790_cache.dat");

            // Auto-start is turned on only when the service is already playing this activity's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setAutoStart(true);
            }

            // Gives the adapter a cache source so each row can show its download status.
            TrackListeners listAdapter = (TrackListeners) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setCacheSource(audioCacheService);
            }

            // The sync does nothing without a cache service, so one is started now that the
            // service has become available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Both the field and the adapter lose their cache source, so rows stop reading from a
            // service that is gone.
            cacheSource = null;

            TrackListeners listAdapter = (TrackListeners) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Each run toggles the current-time text between visible and invisible. blinkOn flips after
     * each step, so successive runs alternate. showPlaybackState starts the blinking on Paused and
     * stops it for every other state.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn
                                              ? View.VISIBLE
                                              : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the playback position and repaints the seek bar and time text. It reposts itself on
     * the seek bar every 1000 ms only while the service reports playing, so a pause or stop ends
     * the loop until updateNowPlaying runs it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 shows the time as "0:00"; any other value is passed through
                    // TimeFormatter.formatMillis.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Scheduling on the seek bar ties the callback to that view, which lets
                        // updateNowPlaying remove it with seekBar.removeCallbacks before it starts
                        // a new loop.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates a PendingIntent to start the audio service to play the specified playlist.
     * @param context the context
     * @param playlist the playlist
     * @param position the position in the playlist of the track to play
     * @param trackTitle an optional track title, can be null or empty
     * @param requestCode the request code
     *
     * @return a pending intent that will start the AudioService.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int position,
                                                 String trackTitle,
                                                 int requestCode)
    {
        // Flags 0 gives a plain pending intent. Callers pass a fresh IdGenerator value as
        // requestCode because the system ignores extras when matching pending intents, so two play
        // intents that differ only in track index would otherwise resolve to the same one.
        return PendingIntent.getService(context,
                                        requestCode,
                                        buildPlayIntent(context, playlist, position, trackTitle),
                                        0);
    }

    /**
     * The PLAY intent carries the track index, player type 2, the playlist id when there is a
     * playlist, the manager's key prefix, an optional title, and a nested PendingIntent. That
     * nested intent wraps the playlist manager's load intent for "Podcast8790_playlist.json" and
     * has its own fresh request code.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int position,
                                          String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app374479.audio.action.PLAY", null,
                                   context, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast8790_PlaylistManager.getKeyPrefix());
        // A null or empty title adds no TITLE extra at all, rather than an empty one.
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.mivorio.dev137436.app374479.extra.TITLE", trackTitle);
        }
        Intent load = Podcast8790_PlaylistManager.createLoadIntent(context,
                                                                   "Podcast8790_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context,
                                                 IdGenerator.next(),
                                                 load,
                                                 0));

        return intent;
    }

    /**
     * Builds the share text as "title (album, artist, date) url" inside the listening_to string.
     * For example, title "Ep 1", no album, artist "Ann" and no year gives "Ep 1 (Ann) " followed
     * by the URL. With no title only the URL is used, and an item with neither gives the
     * listening_to text around an empty string.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // The three flags choose what goes inside the parentheses. Album comes first, then
                // artist, then date, joined by ", ", and the parentheses are left out entirely
                // when all three are empty.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The year string is parsed by FeedDateUtils.parseDate and shown as an
                            // abbreviated date in the device's format through
                            // DateUtils.formatDateTime.
                            Date releaseDate = FeedDateUtils.parseDate(year);
                            title = title + ", " +
                                    DateUtils.formatDateTime(this,
                                                             releaseDate.getTime(),
                                                             DateUtils.FORMAT_SHOW_DATE |
                                                                     DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                        {
                            Date releaseDate = FeedDateUtils.parseDate(year);
                            title = title + ", " +
                                    DateUtils.formatDateTime(this,
                                                             releaseDate.getTime(),
                                                             DateUtils.FORMAT_SHOW_DATE |
                                                                     DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date releaseDate = FeedDateUtils.parseDate(year);
                        title = title +
                                DateUtils.formatDateTime(this,
                                                         releaseDate.getTime(),
                                                         DateUtils.FORMAT_SHOW_DATE |
                                                                 DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }

                // title is non-empty in this branch, so a space always separates it from the URL.
                if (title.length() > 0)
                {
                    title = title + " ";
                }

                track = title + item.url;
            }
            else
            {
                // No title
                String fromUri = item.url;
                if (fromUri != null && fromUri.length() > 0)
                {
                    track = item.url;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Records the request code and index first, so the dialog and the permission callbacks know
     * what to do once the user answers. Then it follows one of three paths: the permission is
     * already granted, and the sound is set now; a rationale is due, and a yes/no dialog comes
     * before the system prompt; otherwise the system prompt appears directly. Results of the
     * system prompt arrive in onRequestPermissionsResult under the same code.
     */
    private void checkStoragePermissionAndSet(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int hasPermission = ContextCompat.checkSelfPermission(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 {
                                                     // Cancel
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                 }
                                                 break;
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Uses the pendingRequestCode field, which holds the
                                                     // requestCode stored at entry. Any click other than
                                                     // yes, and any cancel, resets both pending fields.
                                                     ActivityCompat.requestPermissions(Podcast8790.this,
                                                                                       new String[]{
                                                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRequestCode);
                                                     break;

                                                 default:
                                                 {
                                                     // Cancelled
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                 }
                                                 break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public final void onCancel(DialogInterface dialogInterface)
                                         {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // Have permission
            switch (requestCode)
            {
                case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD the playlist JSON file, passing the caller's age
     * limit. onCreate passes one day or zero, and onRestart passes one day. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.action.LOAD",
                                   null, this,
                                   Podcast8790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME",
                        "Podcast8790_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Clears the in-flight task and pending item at once. The dialog swap is posted to the
     * handler, which was created on the thread that built the activity, so removing the progress
     * dialog and showing the info dialog happen on the UI thread. An analytics label records
     * whether the item's URL passed isNewHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        currentTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog, rather than dismissDialog, throws away the managed progress
                    // dialog, so the next request builds a fresh one through onCreateDialog.
                    removeDialog(METADATA_PROGRESS_DIALOG);

                    setTrackInfo(item, metadata);
                    // A new track's info always opens at the top; onPrepareDialog later scrolls
                    // the description to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    Analytics.trackDetailEvent("Podcast",
                                               "Show Track Info",
                                               isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. With real metadata, the title becomes the item
     * title plus two line separators plus the stream's song title when there is one, and the
     * status lists online or offline, current and unique listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are always set to "", so those dialog sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String metadataStatus;
        // This is an identity comparison, so only the exact object returned by
        // StreamMetadata.empty() counts as "no metadata". That is the object onPrepareDialog
        // passes when it skips the HTTP fetch.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            String status = getString(metadata.onlineFlag != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline);

            metadataStatus = status + separator +
                    getString(R.string.metadata_current_listeners,
                              Integer.valueOf(metadata.currentListeners),
                              Integer.valueOf(metadata.uniqueListeners)) +
                    separator +
                    getString(R.string.metadata_peak_listeners,
                              Integer.valueOf(metadata.peakListeners)) +
                    separator +
                    getString(R.string.metadata_max_listeners,
                              Integer.valueOf(metadata.maxListeners)) +
                    separator +
                    getString(R.string.metadata_bitrate,
                              Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            metadataStatus = "";
        }

        trackInfoShoutcast = metadataStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Writes the mode into both the activity's playlist and the service's playlist object, so the
     * two agree at once. Unlike the repeat mode, the shuffle mode is not written to preferences
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null && audioService.getPlaylist() != null)
        {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
    }

    /**
     * Sets the repeat mode for the service and the current playlist, also saves the new mode and
     * shows a message.
     * @param repeatMode the new repeat mode
     * @param message    a message to display (or none if message is empty or null)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the playlist and stores it in shared preferences.
        // PlaylistManagerReceiver reads it back for every newly loaded or expanded playlist, so
        // the mode survives reloads. commit() writes synchronously.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app374479.SoundBoardActivity",
                                                       MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum's name() is stored, and the receiver reads it with RepeatMode.valueOf,
                // so renaming a RepeatMode constant would make an already stored value throw
                // IllegalArgumentException there.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // A single Toast is created once and reused, so quick repeated taps replace its
                // text instead of queueing several toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this,
                                           "",
                                           Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both the yes and the no buttons and tells them apart by the `which`
     * argument. The cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns false without touching the disk when no cache service is bound or the name is null
     * or empty. Otherwise it checks whether the file exists in the cache directory, and
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null URL is never new, and any other URL is new unless it equals lastBadHtml. While
     * lastBadHtml is null, every non-null URL passes.
     */
    private boolean isNewHtml(String str)
    {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Saves the request code and index, then asks the user for leave to change system settings. On
     * yes it opens the system's manage-write-settings screen for this package; onActivityResult
     * checks the permission again and continues with the storage step. A no or a cancel clears the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         {
                                             // Cancel
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                         break;

                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.mivorio.dev137436.app374479"));
                                             startActivityForResult(intent,
                                                                    REQUEST_WRITE_SETTINGS);
                                         }
                                         break;

                                         default:
                                         {
                                             // Cancelled
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                         break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public final void onCancel(DialogInterface dialogInterface)
                                 {
                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing while the service is unbound or the new playlist is null. If the service
        // already holds a playlist that does not match the current one but isSameAs the new one,
        // the service's current track is carried over, and the service's playback state is copied
        // either way. The method returns early when the service holds some other playlist;
        // otherwise the new playlist is handed to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist))
                {
                    // The service is playing something else, so its playlist is left untouched and
                    // is not replaced.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service is playing. For example, if refreshing the feed moves that item from
                    // 3 to 4, the lookup by item, then by URL, finds 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfId(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the matching branch above is skipped, so the rows and context
                // menu read the service's real state through playlist.playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText, which is saved and restored with the instance state, and shows
     * it in the title strip. The view is found once and cached; playTrack and onStop clear the
     * cache, so the next call looks it up again.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    /**
     * Moves the playlist to index, then takes the item from the adapter, so nothing plays before
     * updateList has created one. With an item and a bound service, it hands the service this
     * playlist and sends PLAY with the index plus any saved position, then binds if no binding
     * exists.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        TrackListeners listAdapter = (TrackListeners) recyclerView.getAdapter();
        AudioItem item;
        if (listAdapter != null)
        {
            item = (AudioItem) listAdapter.getItem(index);
        }
        else
        {
            item = null;
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // Any saved progress of 0 or more is sent as SEEK_TO; a negative value sends no
                // seek. For example, progress 120000 makes the service start 120000 ms into the
                // track.
                int progress = audioCacheService.getProgress(item.url);
                if (progress >= 0)
                {
                    intent.putExtra("com.mivorio.dev137436.app374479.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            trackTitleView = null;

            // Binding with the same intent and recording serviceStartRequested makes onStop unbind
            // this connection later.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the specified track as a ringtone, notification or alarm sound on the phone.
     * @param index the index to the track
     * @param type the ringtone type
     */
    private void setTrackAsSound(int index, int type)
    {
        // Every path here needs mounted external storage. Live items are refused, and the ringtone
        // type also needs a phone radio while notification and alarm sounds do not. On success the
        // item, the playlist folder and the type go to SetRingtoneService and the method returns
        // with no toast. Each failure shows a long toast naming the reason.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            String message = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (!item.source.isLive())
                    {
                        // isPhoneAvailable is also true when no TelephonyManager is available, so
                        // only a device reporting PHONE_TYPE_NONE gets the Wi-Fi message.
                        if (isPhoneAvailable()
                                || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app374479.SetRingtoneService.AUDIO_ITEM",
                                            item);
                            intent.putExtra("com.mivorio.dev137436.app374479.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app374479.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(intent);

                            return;
                        }
                        else
                        {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    }
                    else
                    {
                        message = getString(R.string.unable_to_set_live_stream,
                                            soundTypeName(type));
                    }
                }
                else
                {
                    message = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else
            {
                message = getString(R.string.error_no_playlist);
            }

            if (message != null)
            {
                Toast.makeText(this,
                               message,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       soundTypeName(type));
            Toast.makeText(this,
                           message,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this class to display strings, and throws
     * IllegalArgumentException for any other type. Every caller here passes one of the three.
     */
    private String soundTypeName(int type)
    {
        int textId;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(textId);
    }

    /**
     * Lower-cases "Podcast" with the default locale, giving "podcast_event".
     */
    private static String analyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist, built with this screen's folder, id, manual source type, current
     * shuffle mode, repeat off and detail class, into the manager's current slot. It then sends
     * EXPAND with the four resource array ids and asks for the result to be saved. The refresh
     * indicator runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Podcast8790_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast8790/podcast_playlist_0";
        // This is the same id onCreate gives the playlist it builds from resources.
        builder.playlistId = getClass().getName();
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev137436.app374479.Podcast8790_Episode";
        Podcast8790_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast8790_track_files);
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast8790_track_titles);
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast8790_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast8790_track_types);
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME",
                        "Podcast8790_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Creates the adapter the first time, with the current playlist and cache service, either of
     * which may be null. Later calls swap in the playlist and, when bound, the cache source. The
     * saved scroll position is restored next. Pending autoplay then starts only if the service is
     * idle, or paused on a different playlist.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListeners(this, this, this, playlist, audioCacheService));
        }
        else
        {
            TrackListeners listAdapter = (TrackListeners) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    listAdapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as !isActive() || (isPaused() && !samePlaylist). For example, a service
                // active and playing another playlist keeps playing it, yet the requested index is
                // still used up.
                if (!audioService.isActive() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay index and no play-first request, there is nothing to start.
                if (!playFirstPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Takes the mode from the activity's playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the row index saved by saveScrollAndPlayerState from this activity's own preferences,
     * with 0 when none is stored. It does nothing before the layout manager exists.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Shows the service's current item in the strip when it plays this playlist
    private void updateNowPlaying()
    {
        // isPlayingThisPlaylist guarantees audioService is non-null before hasCurrentItem is
        // called.
        if (isPlayingThisPlaylist() && audioService.hasCurrentItem())
        {
            setTrackTitle(audioService.getCurrentTitle());
            // This must run before the seek bar calls below, because showPlaybackState is where a
            // null seekBar is looked up.
            showPlaybackState(audioService.getPlaybackState());

            // Removing any queued run first keeps exactly one once-per-second update loop alive.
            seekBar.removeCallbacks(progressUpdater);
            progressUpdater.run();
        }
    }

    // Playing and Preparing offer Pause, the other states Play; the time blinks while paused
    private void showPlaybackState(AudioService.PlaybackState playbackState)
    {
        // Preparing counts as starting, so Pause shows while the track is still buffering.
        boolean starting = playbackState == AudioService.PlaybackState.Playing
                || playbackState == AudioService.PlaybackState.Preparing;
        findViewById(R.id.play).setVisibility(starting ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(starting ? View.VISIBLE : View.GONE);

        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // The maximum is taken from getDuration only once the service reports that it is prepared.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
        }

        // Any state other than Paused stops the blinking and forces the time visible, so it cannot
        // stay hidden at an invisible blink step.
        if (playbackState == AudioService.PlaybackState.Paused)
        {
            blinker.startBlinking();
        }
        else
        {
            blinker.stopBlinking();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the time view once and caches it; a failed lookup is retried on the next call.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when no row is fully visible, for
     * example in an empty list. When a playlist exists it also saves the player state's name and
     * the current index. It runs from onPause and before a refresh, and commit() writes
     * synchronously.
     */
    private void saveScrollAndPlayerState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service, a loaded playlist and a service playlist that isSameAs ours.
     * Receivers and controls use this to ignore playback belonging to other screens.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so the answer is true.
     * From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * An AsyncTask runs only once, so each sync needs a new instance; the old one is cancelled
     * with interruption first. Callers are the two service connections and the cache LOADED
     * broadcast.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE, for example a tablet with Wi-Fi only;
     * setTrackAsSound then refuses the ringtone type.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only and other states count as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the menu has not been created
     * yet, it sets progressActionPending instead, and onCreateOptionsMenu calls this again once
     * the item exists.
     */
    private void startRefreshIndicator()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Started once the menu item is available
            pending = true;
        }
        progressActionPending = pending;
    }

    /**
     * Also clears the pending flag, so a menu created later does not restart the indicator.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not through an
     * extra, so that slot is set before the SAVE intent is sent. The PLAYLIST_SAVED reply needs no
     * action.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.action.SAVE",
                                   null, this,
                                   Podcast8790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME",
                        "Podcast8790_playlist.json");
        Podcast8790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored. The episode screen opens with CLEAR_TOP and the index, and
     * gets the playlist through the manager's static slot. AdManager.showInterstitialThen runs the
     * start action after its interstitial step.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast8790_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast8790_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitialThen(this, new StartActivityAction(this, intent));
    }

    /**
     * Group ids are the action codes that onContextItemSelected dispatches on, and item ids carry
     * the track index. Downloadable, non-asset items not yet downloaded get download, cancel,
     * stream, pause, stop and rewind entries; all others get play, pause, stop, rewind and delete.
     * Apart from share, nothing is added until the cache service is bound.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                // Starts true and is cleared below unless the service plays this playlist and
                // canPlayIndex accepts the index.
                boolean isCurrent = true;
                if (item != null && item.isDownloadable() && !item.isAsset()
                        && !audioCacheService.isDownloaded(item.url))
                {
                    if (ALLOW_DOWNLOAD)
                    {
                        CacheItem.Status status;
                        // Download is offered for any status except QUEUED, DOWNLOADING,
                        // DOWNLOADED and PLAYING. For example, NONE offers both entries, while
                        // STREAMING offers only the plain download, since the item is already
                        // playing from the network.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.url)) != CacheItem.Status.QUEUED
                                && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING;
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.url) != CacheItem.Status.STREAMING)
                            {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADING)
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.Status streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing; a QUEUED item, for example, still offers it.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.url)) != CacheItem.Status.STREAMING
                            && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED
                            && streamStatus != CacheItem.Status.PLAYING;
                    if (canStream)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A null audioService clears isCurrent, so the audioService calls guarded by
                    // isCurrent below never see null.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                            || !playlist.canPlayIndex(index))
                    {
                        isCurrent = false;
                    }

                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a current item that is playing or paused, with rewind once
                    // the position is past 0. An item that is not current offers rewind when the
                    // cache holds saved progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.url) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                            || !playlist.canPlayIndex(index))
                    {
                        isCurrent = false;
                    }

                    // Reads the state copied onto the playlist by syncServicePlaylist, not the
                    // service's live state.
                    AudioService.PlaybackState state = playlist.playerState;
                    // Play is offered unless this item is the current one and already playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.url) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.url))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share, group 4, can appear even when the cache service is unbound.
            if (canShare)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast8790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared themeChecker with "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here. The result code is not read; the
     * permission is checked again with canWriteSettings. When granted and both pending values are
     * set, the chain continues to the storage step; otherwise they are cleared. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermissionAndSet(pendingRequestCode,
                                                 pendingTrackIndex);
                }
            }
            else
            {
                // Cancelled
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Handle back button
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // OnClickListener interface
    @Override
    public void onClick(View v)
    {
        // Play hands the service this playlist first, so the index sent, the playlist's current
        // index or 0 without a playlist, refers to it. Pause and stop send service actions. Prev
        // and next use the service when it plays this playlist; otherwise they move only the local
        // current index and redraw the list. Shuffle flips the playlist's mode, and repeat cycles
        // through setRepeatMode.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX",
                                    playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast8790");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL is the reason passed to advance here, as for a user's skip.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL. Only the
                // activity's playlist is changed, not the service's copy.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist counts as OFF, so the first tap chooses ONE_TRACK. The cycle
                // is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                    }
                    break;
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index chosen in populateContextMenu; -1 falls through to
        // super.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            // Group 6 opens track info: it stores the item and shows the progress dialog, and
            // onPrepareDialog then starts the metadata fetch.
            if (groupId == 6)
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        pendingTrack = item2;
                        showDialog(METADATA_PROGRESS_DIALOG);
                    }
                }
                return true;
            }

            boolean played = false;
            switch (groupId)
            {
                // Groups 1 to 3 run the same chain with different codes. For example, choosing a
                // ringtone on API 23 or later without settings access calls
                // requestWriteSettingsPermission(1, index), and after the settings screen
                // onActivityResult calls checkStoragePermissionAndSet(1, index). That may raise
                // the runtime prompt, whose answer reaches onRequestPermissionsResult(1), which
                // calls setTrackAsSound(index, TYPE_RINGTONE).
                case 1:
                {
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE,
                                                         index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE,
                                                           index);
                        }
                    }
                }
                break;
                case 2:
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                                         index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                                           index);
                        }
                    }
                }
                break;
                case 3:
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_FOR_ALARM,
                                                         index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM,
                                                           index);
                        }
                    }
                }
                break;
                case 4:
                {
                    if (canShare)
                    {
                        // Share texts come from buildTrackDescription; a missing playlist or item
                        // shows a toast and starts no activity.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null)
                            {
                                String msg = buildTrackDescription(item2);
                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to,
                                                    AppUtils.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive())
                        {
                            // A fresh request code per download keeps each autoplay PendingIntent
                            // separate from those of other downloads.
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this,
                                                                                  playlist,
                                                                                  index,
                                                                                  item2.title,
                                                                                  requestCode);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise the same
                                // request is sent as a DOWNLOAD intent with the URL, autoplay true
                                // and the play PendingIntent, which also starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item2.url,
                                                                    false,
                                                                    true,
                                                                    pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI",
                                                    item2.url);
                                    intent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY",
                                                    true);
                                    intent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                    startService(intent);
                                }
                                // played triggers the single analytics event after the switch.
                                played = true;
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                // Plain download without autoplay; when the service is unbound,
                                // the DOWNLOAD intent carries autoplay false instead.
                                audioCacheService.downloadAudio(item2.url, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI",
                                                item2.url);
                                intent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                }
                break;
                // Stream and play both go through playTrack; neither path here decides between
                // streaming and a cached file.
                case 14:
                case 15:
                {
                    playTrack(index);
                    played = true;
                }
                break;
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the selected row belongs to the playlist
                        // the service is playing and canPlayIndex accepts it; otherwise the choice
                        // is ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            startService(new Intent(audioService.getPauseAction(),
                                                    null, this,
                                                    audioService.getClass()));
                        }
                    }
                }
                break;
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            startService(new Intent(audioService.getStopAction(),
                                                    null, this,
                                                    audioService.getClass()));
                        }
                    }
                }
                break;
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean rewound = false;
                        // For the current item the service seeks to 0 and the saved progress is
                        // reset; for any other item only the saved progress is reset, which needs
                        // the cache service. The list redraws only when one of these happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.idAt(index), 0);
                            }

                            rewound = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.idAt(index), 0);
                            rewound = true;
                        }

                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            // Without a bound cache service the delete goes out as a DELETE
                            // intent; with one it is a direct call.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.DELETE",
                                                           null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI",
                                                item2.url);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(item2.url);
                            }
                        }
                    }
                }
                break;
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            if (played)
            {
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast8790");
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Everything below looks views up with findViewById right after super.onCreate; the layout
        // itself comes from the setContentView override.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast8790_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            // NO_ID leaves the inflated control layout with its own root id, so its buttons are
            // found by id below.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            controls.inflate();
        }
        // Only these three buttons get this activity as their click listener here.
        for (int buttonId : new int[]{R.id.play, R.id.pause, R.id.stop})
        {
            findViewById(buttonId).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppUtils.getAppNameId(this);
        }

        // True when a metadata fetch was under way at the moment the state was saved.
        boolean gettingMetadata = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                gettingMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the strip text before either service binds.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is already loading or expanding, no second request is sent; its result
        // will arrive through the receiver registered in onStart.
        if (!Podcast8790_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Podcast8790_track_types,
                                                       R.array.Podcast8790_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Use the maximum age unless a track info dialog is open or being prepared.
                long maxAgeMilliSecs = (!showingTrackInfo && !gettingMetadata)
                                       ? 24 * 60 * 60 * 1000L // 1 day
                                       : 0L;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the age is 0 when a track info
                // dialog is open or its metadata was being fetched.
                requestPlaylistLoad(maxAgeMilliSecs);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four string-array
                // resources and shown at once through updateList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast8790/podcast_playlist_0";
        builder.playlistId = getClass().getName();
                Playlist.PlaylistBuilder configuredBuilder =
                        builder.setResources(this,
                                              R.array.Podcast8790_track_files,
                                              R.array.Podcast8790_track_titles,
                                              R.array.Podcast8790_track_descriptions,
                                              R.array.Podcast8790_track_types);

                configuredBuilder.sourceType = Playlist.SourceType.MANUAL;
                configuredBuilder.shuffleMode = getShuffleMode();
                configuredBuilder.repeatMode = Playlist.RepeatMode.OFF;
                configuredBuilder.detailActivityClassName = "com.mivorio.dev137436.app374479.Podcast8790_Episode";

                playlist = configuredBuilder.build();

                updateList();
            }
        }
        else
        {
            // On a fresh start the flags are worked out again; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Podcast8790_track_types,
                                                           R.array.Podcast8790_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress brings the refresh indicator back, so it shows
            // until PLAYLIST_EXPANDED or an error arrives.
            if (Podcast8790_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads for the scroll position; OK and cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate, and a cancel that finds a running
     * task cancels it and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface callDialog,
                                                      int choice)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface cancelledDialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case METADATA_PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog)
                    {
                        // With no task running, the cancel only closes the dialog; pendingTrack
                        // stays set.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;

                            removeDialog(METADATA_PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * The share item is either pinned as an always-visible icon or removed. The refresh item is
     * kept only when needRefreshAction is set, and a deferred indicator request is carried out now
     * that the item exists. The final call goes to the parent class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (canShowShareIcon)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActionPending)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content banner again when the parent class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ads into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The task is cancelled and forgotten, and the service reference dropped. A running
        // CacheSyncTask keeps the references it copied when it started.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * result starts true and becomes false for items that could not be handled, which then reach
     * super. Goto-current-track uses the same test that onPrepareOptionsMenu uses to show the
     * item, and also puts the playlist in the manager's slot for the episode screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                boolean found = false;
                if (playlist != null && audioService != null)
                {
                    boolean isFirstLevel = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isFirstLevel && index != -1)
                    {
                        found = true;

                        intent = new Intent(this, Podcast8790_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        // Make sure the Podcast8790_PlaylistManager has the current playlist
                        Podcast8790_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (!found)
                {
                    Toast.makeText(this,
                                   R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    startActivity(intent);
                }
            }
            break;

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
            }
            break;

            case R.id.refresh:
            {
                // Save player state here, so that it can be restored at exit.
                saveScrollAndPlayerState();

                // Scroll and player state are saved first, then the expansion starts the refresh
                // indicator.
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast8790");
                Analytics.trackDetailEvent("Podcast", "Refresh", null);
            }
            break;

            case R.id.repeat_mode_all:
                // Each repeat item needs a loaded playlist; without one the item falls through to
                // super. No toast is shown here.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.share:
            {
                String message = "";
                // While the service is active, the service's own title is preferred, unless it is
                // the no_track placeholder, followed by a space and the current item's URL.
                // Otherwise the playlist's current item is described, and the app name is the last
                // fallback.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (message.length() > 0)
                        {
                            message = message + " ";
                        }

                        message = message + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildTrackDescription(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode);
            }
            break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            }
            break;

            default:
            {
                result = false;
            }
            break;
        }

        // When handled, the || short-circuits and super is not called.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Runs every time the activity leaves the foreground, so the scroll position is saved even
        // without a refresh.
        saveScrollAndPlayerState();

        retainingConfig = false;
    }

    /**
     * For track info, each of the five sections shows its heading, rule and text only when the
     * value is non-empty, and hides all three otherwise; the title falls back to
     * track_has_no_title. For the progress dialog, the fetch is chosen by item type: an HTTP task
     * for live streams, an asset task for bundled files, and a remote task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                     ? trackInfoTitle
                                     : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);

                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);

                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's views are laid out and
                            // the description has a height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == METADATA_PROGRESS_DIALOG)
        {
            AudioItem pending = pendingTrack;
            if (pending != null)
            {
                // A live URL equal to lastBadHtml skips the HTTP request, and the dialog opens
                // with StreamMetadata.empty(), which setTrackInfo treats as no metadata.
                if (pending.source.isLive())
                {
                    if (isNewHtml(pending.url))
                    {
                        pendingTrack = pending;
                        Podcast8790MetadataListener listener = new Podcast8790MetadataListener(this, pending);
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        currentTask = task;
                        task.execute(new String[]{pending.url});
                        return;
                    }

                    showTrackInfo(pending, StreamMetadata.empty());
                    return;
                }

                pendingTrack = pending;
                Podcast8790TrackInfoListener listener = new Podcast8790TrackInfoListener(this, pending);
                if (pending.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try
                    {
                        String value = pending.url;
                        String folderName = playlist.folder;
                        // The asset path joins the playlist folder and the item URL. For example,
                        // folder "Podcast8790/podcast_playlist_0" and URL "ep1.mp3" give
                        // "Podcast8790/podcast_playlist_0/ep1.mp3", while a null or empty folder
                        // gives the URL alone.
                        String path = folderName != null && !"".equals(folderName)
                                      ? folderName + "/" + value
                                      : value;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; the catch then clears the task state and posts the fallback
                        // runnable instead.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Podcast8790TrackInfoFallback(this, pending));
                        }
                        return;
                    }
                }

                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                currentTask = task;
                task.execute(new String[]{pending.url});
                return;
            }

            // Reached only with no pending item: a failure runnable is posted and the error is
            // recorded in analytics.
            if (handler != null)
            {
                handler.post(new Podcast8790TrackInfoFailure(this));
            }

            Analytics.trackDetailEvent("Podcast",
                                       "Show Track Info",
                                       "Error (AudioItem null)");
        }
    }

    /**
     * Goto-current-track is visible only when the service plays this playlist and the playlist has
     * a current index. The menu is invalidated after each service connection and playlist load, so
     * this check runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem findItem = menu.findItem(R.id.goto_current_track);
        if (findItem != null)
        {
            boolean enabled = false;
            if (playlist != null && audioService != null)
            {
                boolean isFirstLevel = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isFirstLevel && index != -1)
                {
                    enabled = true;
                }
            }

            findItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
            {
                // An empty grantResults array, as for an interrupted request, counts as a denial.
                // The track index comes from the field saved before the prompt was shown.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
            }

            break;
        }

        // The pending values are cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A persisted EXPANDED status expands
     * again, and SAVED loads with a one-day age; any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistLoadStatus status = Podcast8790_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistLoadStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set only here and is reset in onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The description scroll is read from the live
     * view only while the dialog shows; otherwise no scroll is saved, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // defaultPlayMode might have changed while the activity was stopped
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE creating it for the binding.
        // The START action and player type travel with the bind intent.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app374479.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStartRequested)
        {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.START", null,
                                       getApplicationContext(),
                                       AudioCacheService.class);

            // Starting the cache service before binding it keeps it running after onStop unbinds,
            // since a started service lives until it is stopped.
            startService(intent);

            bindService(intent, cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound: the cache files are set up again, as in the connection callback.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast8790_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so repeated starts never register one twice.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app374479.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app374479.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app374479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app374479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast8790_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is owed for any connection passed to bindService, even one that has not
        // connected yet, which is why the request flag decides here.
        if (serviceStartRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // The adapter is detached from the cache source before the service reference is dropped
        // below.
        TrackListeners listAdapter = (TrackListeners) recyclerView.getAdapter();
        if (listAdapter != null)
        {
            listAdapter.setCacheSource((CacheSource) null);
        }

        // The save is requested even when the service is unbound, with audioCacheService then
        // passed as null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheStartRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int foreground, int background)
    {
        // A foreground of -1 is ignored, and the previous toolbar color is kept.
        if (foreground != -1)
        {
            toolbarColor = foreground;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies this screen's layout to the parent class.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app374479.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev137436.app374479.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the saved repeat mode
     * and the current shuffle mode, hand the playlist to the service and redraw. LOADED also saves
     * the playlist and refreshes the now-playing strip, while EXPANDED stops the refresh
     * indicator. NOT_LOADED falls back to expanding, and ERROR stops the indicator only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old playlist. It is also true when the service holds no playlist,
                // and false while the service is unbound.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // A stored name that matches no RepeatMode constant makes valueOf throw; with
                // nothing stored, "OFF" is used.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev137436.app374479.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));

                // Read before the swap, so the old playlist's shuffle mode carries over to the new
                // one.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast8790_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    updateNowPlaying();

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // It's not loaded so try to expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev137436.app374479.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));

                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast8790_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusWord = intent.getStringExtra(
                        "com.mivorio.dev137436.app374479.PlaylistManager.extra.STATUS");
                if (statusWord != null)
                {
                    // valueOf throws IllegalArgumentException for any status word that is not a
                    // PlaylistLoadStatus constant.
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusWord);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshIndicator();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws every row. DELETED shows a toast only when the URL belongs to this
     * playlist. LOADED for either of the two cache files this screen uses starts a fresh sync and
     * redraws, and ERROR shows any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app374479.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app374479.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfId(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app374479.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfId(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast8790.this,
                                           R.string.downloaded_file_deleted,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app374479.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                // Only the shared cache file and this screen's own cache file start a resync.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast8790_cache.dat")))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app374479.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev137436.app374479.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast8790.this, errorMessage,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Handles interaction with the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about playback of other playlists are dropped, so they never change this
            // screen's controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev137436.app374479.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 0);

                // The state name is parsed into the PlaybackState enum and drives the play and
                // pause buttons and the blinking.
                showPlaybackState(AudioService.PlaybackState.valueOf(state));

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app374479.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev137436.app374479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.mivorio.dev137436.app374479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev137436.app374479.broadcast.TRACK_CHANGED".equals(action))
            {
                // The title is read again from the service instead of from the broadcast.
                setTrackTitle(audioService.getCurrentTitle());
            }
            else if ("com.mivorio.dev137436.app374479.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Errors replace the title strip text, and with it the statusText that is
                    // saved.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the audio service.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the UI thread and returns whether any cache entry changed. With a bound audio
         * service it also marks the now-playing item and stops stale PLAYING and STREAMING marks;
         * without one it only reconciles the downloaded flags with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Works on the playlist and services it started with: the playlist receiver, onStop
            // and onDestroy replace the fields while it runs.
            Playlist current = playlist;
            // These locals shadow the fields, so the loop keeps using the services it started
            // with.
            AudioCacheService audioCacheService = Podcast8790.this.audioCacheService;
            AudioService audioService = Podcast8790.this.audioService;
            boolean changed = false;
            if (current != null && audioCacheService != null)
            {
                // Connectivity is checked once per run, not once per item.
                boolean canUseCache = ConnectivityChecker.canUseCache();
                boolean canDownload = ConnectivityChecker.canDownload();

                if (audioService != null)
                {
                    boolean playingThisPlaylist = current.isSameAs(audioService.getPlaylist());

                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), and the nowPlayingTrack checks below are also gated on
                    // playingThisPlaylist.
                    AudioItem nowPlaying = playingThisPlaylist
                                           ? audioService.getCurrentItem()
                                           : AudioItem.empty();
                    int count = current.size();
                    changed = false;
                    // The isCancelled test ends the loop early once startCacheSync or onStop
                    // cancels this task.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = current.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.url;
                            boolean nowPlayingTrack = audioItem.isSameAs(nowPlaying);
                            if (audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A downloaded entry whose file is missing, or whose cache cannot
                                // be used, loses its downloaded flag. An entry with DOWNLOADED
                                // status but no flag gets the flag when the file exists, and
                                // otherwise drops back to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(canUseCache && cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Download was deleted or file does not exist
                                        audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (canUseCache && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading when connectivity allows it;
                                // live or non-downloadable items stay queued.
                                if (canDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        audioCacheService.downloadAudio(audioItem.url, false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !nowPlayingTrack))
                                {
                                    // Was playing something else
                                    audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's icon follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other state the item
                            // is left as it is, and changed is not set.
                            if (playingThisPlaylist && nowPlayingTrack)
                            {
                                // Selects the icon for the currently playing item
                                CacheItem.Status status;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setStatus(fromUri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only the downloaded-flag reconciliation runs, and no
                    // playback status is touched.
                    int count = current.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = current.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.url;
                            if (audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    if (canUseCache && cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    // Download was deleted or file does not exist
                                    audioCacheService.setDownloaded(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (canUseCache && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the list only when the task was not cancelled and at
         * least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
