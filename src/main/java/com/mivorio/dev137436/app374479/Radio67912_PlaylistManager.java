/*
 * Loads a saved playlist from disk, expands the cached playlist from string-array resources, and
 * saves it back, reporting each outcome as a local broadcast. Requests queue to onHandleIntent on
 * the IntentService worker thread. There, loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader and the EXPAND branch builds with a Playlist.PlaylistExpander. Each step
 * sets status through setStatus, which also writes it to private shared preferences, so the static
 * readStatus and is* checks work without a service instance. The static currentPlaylist is
 * replaced after a successful load or expand and is what EXPAND and SAVE work on. CANCEL is caught
 * in onStartCommand on the main thread, where it flags the loader and expander so the worker's
 * checks after loading or building see it.
 */
package com.mivorio.dev137436.app374479;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio67912_PlaylistManager extends IntentService {

    /**
     * The four actions each select a branch of onHandleIntent; CANCEL is acted on in
     * onStartCommand, and its onHandleIntent branch is empty.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app374479.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app374479.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app374479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These results are sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so
     * receivers in this process must register for them there.
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a LOAD intent uses it only when the max-age
     * extra is absent, and createLoadIntent always supplies 0.
     */
    private static final Long DEFAULT_MAX_AGE_MILLISECS = (long) (1000 * 60 * 60 * 24);
    /**
     * Preference key under which saveStatusPref stores the status enum's name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance; notifyPlaylistChanged and the EXPAND branch
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * cancelRequested is set on the main thread and read by the worker.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    private volatile boolean cancelRequested;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the object the worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Get the prefix of this manager's action and broadcast names.
     */
    public static String getPackagePrefix() {
        // This prefix begins every ACTION_ and broadcast action name declared above.
        return "com.mivorio.dev137436.app374479.Radio67912.PlaylistManager.";
    }

    /**
     * Gets the current playlist from on-board memory.
     * Will be null if none is cached.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Sets the playlist object for on-board memory cache.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Read the current status from the shared prefs.
     * @param context The current context.
     * @return The status. {@link PlaylistLoadStatus#UNKNOWN} if it could not be read.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // saveStatusPref writes enum names, so valueOf maps the stored string back; a string
            // that names no constant would make valueOf throw.
            status = PlaylistLoadStatus.valueOf(prefs.getString(STATUS, PlaylistLoadStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Check is the manager is currently executing an EXPAND command for this class.
     * @param context The current context.
     * @return True if it looks like it is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status comes from preferences, so it is the last value any instance stored, and it
        // is still read after the service has stopped.
        PlaylistLoadStatus status = readStatus(context);
        return status != null && status == PlaylistLoadStatus.EXPANDING;
    }
    /**
     * Check is the manager is currently executing an LOAD or EXPAND command for this class.
     * @param context The current context.
     * @return True if it looks like it is loading.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING also counts as loading here.
        PlaylistLoadStatus status = readStatus(context);
        return status != null && (status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING);
    }
    /**
     * Check is the manager is currently executing an SAVE or EXPAND command for this class.
     * @param context The current context.
     * @return True if it looks like it is saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status != null && (status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING);
    }
    /**
     * Creates an intent that can be used to start this service with {@link #ACTION_LOAD}.
     * @param filename Filename of saved playlist on disk (without extension).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio67912_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file at any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    public Radio67912_PlaylistManager() {
        super("Radio67912_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance; every result and error broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader, but not while saving
        if (status != PlaylistLoadStatus.SAVING) {
            // Setting the state to CANCELLED is the only cancel applied to the loader; the status
            // test reads this instance's field.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs before the intent is queued, so it reaches work already running in
            // onHandleIntent. cancelRequested is never reset, so any LOAD or EXPAND this instance
            // handles afterwards reports as cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where the empty branch ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; an explicit 0 turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and broadcasts ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns, so a cancelled request
                    // reports CANCELLED_LOADING even if a playlist was read. An expander left
                    // cancelled by an earlier EXPAND in this instance also counts.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        // This caches the playlist and broadcasts PLAYLIST_LOADED.
                        notifyPlaylistChanged(filename, playlist);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistLoadStatus.EXPANDING);
                // EXPAND needs a cached playlist from an earlier load or setCurrentPlaylist;
                // without one it broadcasts ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Expand the playlist from the string-array resources named in the intent
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four ids name string arrays, which addTracks takes in the order files,
                    // titles, descriptions, types.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackReleaseTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // When this branch runs, expandedPlaylist stays null. Unless an earlier
                    // expander is cancelled, the outcome check below then falls to its last branch
                    // and sends a second error with ERROR_EXPANDING.
                    if (cancelRequested) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] tracksReleaseTypes = resources.getStringArray(trackReleaseTypesResId);
                                // The cached playlist's metadata is copied onto the expander so
                                // the built playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                // Building runs synchronously on the worker thread; a CANCEL
                                // during it is seen only in the check that follows.
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, tracksReleaseTypes).build();
                            }
                        }
                    }
                    // A cancel during building wins even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistLoadStatus.EXPANDED);
                        // AudioService is told before the cache is replaced and before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the cache before broadcasting, so a receiver reading
                            // getCurrentPlaylist sees the expanded playlist, and so does a later
                            // SAVE.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sends its own PLAYLIST_SAVED broadcast or error
                            // broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistLoadStatus.SAVING);
                // SAVE writes whatever is cached; a null cache or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads and unmarshals the playlist from disk.
     * @param filename Name of the file where it is stored, without extension.
     * @param maxAgeMillis If positive, the maximum age of a file in milliseconds.
     *                     If zero, does not check age.
     * @return The Playlist object, or null if could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistLoadStatus newStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the request. For a
                // 86,400,000 ms limit, a file modified 2 h earlier gives age 7,200,000 and loads
                // as FRESH, and one modified 25 h earlier is STALE. A file modified during the
                // load gives a negative age and is not accepted unless the limit is 0 or less.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader reports cancelled or failed without throwing, this returns null
                // and leaves the status unchanged.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.lastModified;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistLoadStatus.FRESH);
                        // FRESH is stored and AudioService notified here; the caller sends the
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistLoadStatus.STALE;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistLoadStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistLoadStatus.ERROR_LOADING;
            }
            // Only the failure paths set newStatus; success has already stored FRESH.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to disk.
     * @param playlist The Playlist object to marshal and save.
     * @param filename Name of the filename where it will be stored, without extension.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistLoadStatus.SAVING);
            // Replacing the loader field means CANCEL and onDestroy now target the save loader,
            // and onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistLoadStatus.SAVED);
                notifyPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error lines below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // This is reached for a null playlist, a null or empty filename, or an IOException from
        // save.
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistLoadStatus newStatus) {
        // The field and the preference are updated together. commit() writes synchronously, so
        // readStatus elsewhere sees the new value once this returns.
        status = newStatus;
        saveStatusPref(STATUS, status);
    }
    private void saveStatusPref(String key, PlaylistLoadStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app374479.Radio67912.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void notifyPlaylistChanged(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache is set before the broadcast so receivers read the new playlist.
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void notifyPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the status set just before the call, which tells receivers which step
        // failed.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
