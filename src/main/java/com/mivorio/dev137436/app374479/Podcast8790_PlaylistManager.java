/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand so they can stop the operation
 * already running. Each step records a PlaylistLoadStatus both in a volatile field and in a
 * private SharedPreferences file, which the static is… helpers read so other components can poll
 * progress. The playlist produced by a load or expand is kept in the static currentPlaylist, which
 * is the input to later save and expand requests, so a load or setCurrentPlaylist must come first.
 * Results go out as local broadcasts carrying the filename, playlist id or status name, and loaded
 * or expanded playlists are also handed to AudioService.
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

/**
 * This service is used to load, save and expand playlists.
 * Operations are done asynchronously and an intent is broadcast from here at
 * completion (or failure) of the operation.
 */
public class Podcast8790_PlaylistManager extends IntentService
{
    // Actions
    public static final String	ACTION_LOAD = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.action.LOAD";
    public static final String	ACTION_SAVE = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.action.SAVE";
    public static final String	ACTION_EXPAND = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.action.EXPAND";
    public static final String	ACTION_CANCEL = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.action.CANCEL";

    // Broadcast events
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String	EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.FILES_RES_ID";
    public static final String	EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.TITLES_RES_ID";
    public static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String	EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String	EXTRA_FILENAME = "com.mivorio.dev137436.app374479.PlaylistManager.extra.FILENAME";
    public static final String	EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app374479.PlaylistManager.extra.PLAYLIST_ID";
    public static final String	EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app374479.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app374479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app374479.PlaylistManager.extra.STATUS";

    /**
     * Set on the main thread by a cancel request and read by the worker thread, hence volatile;
     * the worker checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; expand and save both read it as their source.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Status
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    /**
     * Preference key under which setStatus persists the status name and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    // Intent broadcast
    private LocalBroadcastManager broadcastManager;

    public Podcast8790_PlaylistManager()
    {
        super( "Podcast8790_PlaylistManager" );
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist so any existing
     * file is accepted; without this extra, onHandleIntent would apply a 24-hour limit.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        // Create an intent that will load the playlist
        Intent intent = new Intent( ACTION_LOAD, null, context, Podcast8790_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Returns the loaded playlist after passing it to AudioService, or null when the loader was
     * cancelled or failed (status left as the caller set it), the file was stale (STALE), missing
     * (NOT_FOUND) or unreadable (ERROR_LOADING).
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        // Load the playlist
        Playlist.PlaylistLoader	newLoader;
        Playlist playlist = null;

        // The loader is published in the field before loading starts so a cancel from
        // onStartCommand or onDestroy can reach it mid-load.
        newLoader = this.loader = new Playlist.PlaylistLoader();

        if( newLoader != null ) {

            try {

                // Taken before loading, so the age check measures against when the request started
                // rather than when reading finished.
                long now = System.currentTimeMillis();

                this.loader.load( this, filename );

                if( !this.loader.isCancelled() && !this.loader.isFailed() )
                {
                    boolean loaded = true;
                    long lastModifiedFileTime = newLoader.lastModified;

                    // Have to check max age?
                    if( maxAgeMillis > 0L ) {

                        // Example: with maxAgeMillis 86400000 and a file modified 90000000 ms
                        // before now, diffTime 90000000 exceeds the limit and the file counts as
                        // stale; a negative diffTime, meaning a modification time in the future,
                        // is stale as well.
                        long diffTime = now - lastModifiedFileTime;

                        // Don't use (stale) file?
                        if( (diffTime < 0L) || (diffTime > maxAgeMillis) ) {

                            loaded = false;
                            setStatus( PlaylistLoadStatus.STALE );
                        }
                    }

                    if( loaded ) {

                        playlist = this.loader.getPlaylist( this );
                        this.setStatus( PlaylistLoadStatus.FRESH );

                        // Assign playlist to audio service
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            } catch( FileNotFoundException e ) {

                setStatus( PlaylistLoadStatus.NOT_FOUND );
            } catch( IOException e ) {

                e.printStackTrace();
                setStatus( PlaylistLoadStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Static so activities can poll progress without binding to the service; returns UNKNOWN when
     * no status has been stored yet, and a stored string that is not a PlaylistLoadStatus constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistLoadStatus readStatus( ContextWrapper contextWrapper ) {

        PlaylistLoadStatus playlistLoadStatus = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager", Context.MODE_PRIVATE );

        if( prefs != null ) {

            if( prefs.contains( STATUS_KEY ) ) {

                String statusString = prefs.getString( STATUS_KEY, PlaylistLoadStatus.UNKNOWN.name() );
                playlistLoadStatus = PlaylistLoadStatus.valueOf( statusString );
            }
        }

        return playlistLoadStatus;
    }

    /**
     * Same string as the SharedPreferences file name used for the status, followed by a dot.
     */
    public static String getKeyPrefix() {

        return "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager.";
    }

    /**
     * Lets a caller supply the source playlist for a later save or expand without running a load.
     */
    static void setCurrentPlaylist( Playlist playlist ) {

        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success gives SAVED plus a saved broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename ) {

        // Save the playlist
        boolean saved = false;

        if( (playlist != null) && (filename != null) && !"".equals( filename ) ) {

            setStatus( PlaylistLoadStatus.SAVING );

            // Holding the saving loader in the shared field while status is SAVING is what lets
            // onDestroy recognise a save and leave it running.
            loader = new Playlist.PlaylistLoader( playlist );

            if( loader == null ) {

                return;
            }

            try {

                loader.save( this, filename );

                setStatus( PlaylistLoadStatus.SAVED );

                broadcastPlaylistSaved( filename );

                saved = true;
            } catch( IOException e ) {

                e.printStackTrace();
            }
        }

        if( !saved ) {

            setStatus( PlaylistLoadStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Updates the in-memory status used by broadcastError and onDestroy, and persists it with a
     * synchronous commit so readStatus in other components sees the change once this returns.
     */
    private void setStatus( PlaylistLoadStatus status ) {

        this.status = status;
        putStatus( STATUS_KEY, status );
    }

    private void broadcastPlaylistSaved( String filename ) {

        Intent intent = new Intent();

        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( intent );
    }

    private void putStatus( String key, PlaylistLoadStatus status ) {

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev137436.app374479.Podcast8790.PlaylistManager", Context.MODE_PRIVATE );

        if( prefs != null ) {

            SharedPreferences.Editor edit = prefs.edit();

            if( edit != null ) {

                edit.putString( key, status.name() );
                edit.commit();
            }
        }
    }

    /**
     * The status name tells receivers which stage failed or was cancelled; filename and playlist
     * id are added only when known.
     */
    private void broadcastError( String filename, String playlistId ) {

        Intent intent = new Intent();

        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, this.status.name() );

        if( filename != null ) {

            intent.putExtra( EXTRA_FILENAME, filename );
        }

        if( playlistId != null ) {

            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper contextWrapper ) {

        return readStatus( contextWrapper ) == PlaylistLoadStatus.EXPANDING;
    }

    /**
     * Based on the last persisted status, so it can be called from any component holding a
     * context.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {

        PlaylistLoadStatus status = readStatus( contextWrapper );
        return (status == PlaylistLoadStatus.LOADING) || (status == PlaylistLoadStatus.EXPANDING);
    }

    // Returns whether a playlist save is taking place
    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {

        PlaylistLoadStatus status = readStatus( contextWrapper );
        return (status == PlaylistLoadStatus.SAVING) || (status == PlaylistLoadStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled because every broadcast path in this class uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // Playlist saving must complete: stop any loading in progress
        if( (status != PlaylistLoadStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()) ) {

            // Cancellation is skipped while status is SAVING, since the loader field then holds
            // the loader doing the save.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop any expansion in progress
        if( (expander != null) && (expander.isPending() || expander.isRunning()) ) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a save or expand queued
     * after a load sees the playlist that load stored in currentPlaylist.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Loading/expanding playlists is done in the background

        if( intent != null )
        {
            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) )
            {
                // Persisted before any work so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus( PlaylistLoadStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // A missing extra means a 24-hour limit; 0 or a negative value turns the age check
                // off.
                final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );	// (24 hour default)

                if( (filename != null) && !"".equals( filename ) )
                {
                    final Playlist playlist = this.loadPlaylist( filename, maxAgeMillis );

                    // Checked after loading because a cancel can arrive from onStartCommand at any
                    // time; && binds tighter than ||, so the loader and expander are only queried
                    // when non-null.
                    if( cancelled || (loader!=null) && loader.isCancelled() || (expander!=null) && expander.isCancelled() ) {

                        setStatus( PlaylistLoadStatus.CANCELLED_LOADING );

                        broadcastError( filename, null );
                    }
                    else {

                        if( playlist != null ) {

                            // Broadcast the playlist as loaded
                            Intent outIntent = new Intent();

                            outIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            outIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );

                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = playlist;

                            outIntent.putExtra( EXTRA_FILENAME, filename );
                            outIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                            broadcastManager.sendBroadcast( outIntent );
                        }
                        else {

                            // An error occurred: broadcast this
                            Intent outIntent = new Intent();

                            outIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            outIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
                            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            outIntent.putExtra( EXTRA_STATUS, this.status.name() );
                            outIntent.putExtra( EXTRA_FILENAME, filename );

                            broadcastManager.sendBroadcast( outIntent );
                        }
                    }
                }
                else {

                    // A null or empty filename skips loading entirely.
                    setStatus( PlaylistLoadStatus.ERROR_LOADING );

                    broadcastError( filename, null );
                }

            }
            else if( ACTION_SAVE.equals( action ) ) {

                setStatus( PlaylistLoadStatus.SAVING );

                // Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if( ACTION_EXPAND.equals( action ) ) {

                setStatus( PlaylistLoadStatus.EXPANDING );

                Playlist playlist = null;
                // Expansion builds a new playlist from the current one's metadata plus tracks from
                // string-array resources, so a playlist must already be loaded or set.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Resources resources;

                if( sourcePlaylist != null ) {

                    playlistId = sourcePlaylist.id;
                    // These ids default to 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException unless all four
                    // extras are supplied.
                    int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty filename turns off the save after expansion; a missing filename
                    // does not, so the later savePlaylist call then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals( filename ) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // Assemble a playlist based on parameters from the string resource file
                    if( cancelled ) {

                        setStatus( PlaylistLoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, sourcePlaylist.id );
                    }
                    else {

                        if( sourcePlaylist != null ) {

                            resources = getResources();

                            if( resources != null ) {

                                expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );

                                if( expander != null ) {

                                    String[] files = resources.getStringArray( filesId );
                                    String[] titles = resources.getStringArray( titlesId );
                                    String[] descriptions = resources.getStringArray( descriptionsId );
                                    String[] trackTypes = resources.getStringArray( trackTypesId );

                                    // Copied from the source so the expanded playlist keeps its
                                    // id, title and descriptive fields.
                                    expander.description = sourcePlaylist.description;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.author = sourcePlaylist.author;
                                    expander.link = sourcePlaylist.link;

                                    playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                                }
                            }
                        }
                    }

                    // (Playlist can be null if expander is null, because of error or cancelled playlist expansion. Assume error)

                    if( (expander != null) && expander.isCancelled() ) {

                        // A cancellation that reached the expander takes priority over any
                        // playlist it returned.
                        setStatus( PlaylistLoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if( playlist != null ) {

                        // When saving follows, the status moves on from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING.
                        setStatus( PlaylistLoadStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( playlist );

                        if( playlist != null ) {

                            // Broadcast the playlist as expanded
                            Intent outIntent = new Intent();

                            outIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            outIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );

                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = playlist;

                            outIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                            broadcastManager.sendBroadcast( outIntent );
                        }

                        if( saveAfterExpanding ) {

                            this.savePlaylist( playlist, filename );
                        }
                    }
                    else {

                        // Either an error occurred during expansion, or the expansion was cancelled
                        setStatus( PlaylistLoadStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else {

                    // No current playlist to expand, so neither filename nor playlist id can be
                    // reported.
                    setStatus( PlaylistLoadStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( ACTION_CANCEL.equals( action ) ) {

                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel reaches the loader or expander already working instead of waiting behind queued
     * requests.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        // Handle loader and expander cancellation immediately, even if other (non cancellation command) intents are queued
        if( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) ) {

            cancelled = true;

            // Cancel any loading/expansion in progress
            if( loader != null ) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if( expander != null ) {

                expander.cancel();
            }

            // Bring service down (current action might need to complete but this is a best effort)
            stopSelf();
        }

        // The cancel intent is still passed to the superclass, which queues it like any other
        // intent.
        return super.onStartCommand( intent, flags, startId );
    }

}
