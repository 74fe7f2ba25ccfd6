/*
 * Shows one podcast episode from a shared playlist, plays it through AudioService and manages its
 * offline copy through AudioCacheService. onCreate inflates the player controls and restores the
 * saved track index. onStart loads the playlist, shows the track, binds both services and
 * registers three local broadcast receivers. After that, service callbacks and broadcasts keep the
 * title, seek bar, time labels, status text, play/pause buttons and menu items in step with
 * playback and download state. trackIndex is the shared key: almost every method resolves the
 * episode's URL through it with getCurrentFile. onStop saves the cache, unbinds, unregisters and
 * drops cached views, so the next onStart rebuilds everything.
 */
package com.mivorio.dev137436.app374479;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app374479.AudioService.PlaybackState;
import com.mivorio.dev137436.app374479.CacheItem.Status;

import java.util.Date;

/**
 * The overrides near the end of the class supply the analytics names, toolbar colors, parent
 * lookup and delayed ad loading that the base activity works with; the rest is episode display and
 * playback control.
 */
public class Podcast8790_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate finds this podcast's position in the activity class-name arrays;
     * showTrack passes it to AppUtils.getActivityTitle to build the analytics category.
     */
    int parentClassIndex                        = -1;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable delegates to it.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    private LocalBroadcastManager broadcastManager = null;
    /**
     * serviceBound becomes true only once onServiceConnected has received a service.
     * serviceBindRequested becomes true as soon as bindService is called. Together they stop
     * onStart from issuing a second bind while the first is still pending, and onStop resets both.
     */
    private boolean serviceBound                = false;
    private boolean serviceBindRequested        = false;
    private AudioService audioService           = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    /**
     * Static and never reassigned in this class; it gates the download entries in the context menu
     * and in onPrepareOptionsMenu.
     */
    private static boolean downloadsAllowed     = true;

    /**
     * Mirrors the audio service flags for the cache service: cacheBindingStarted guards the bind
     * request and cacheBound records a live connection. onStop clears both.
     */
    private boolean cacheBindingStarted         =false;
    private boolean cacheBound                  = false;
    private AudioCacheService cacheService      = null;
    private AudioCacheServiceReceiver cacheReceiver = null;

    /**
     * Holds the toolbar background color from onToolbarSwatchReady so the header and the controls
     * bar can be painted to match.
     */
    private int toolbarColor;

    private Playlist playlist = null;
    /**
     * Index into playlist of the episode on screen; -1 means none is shown yet. Only showTrack
     * changes it after creation, and only for an index that resolves to an item.
     */
    private int trackIndex   = -1;
    /**
     * Menu items are captured in onCreateOptionsMenu and stay null until the options menu is first
     * built, so every method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    /**
     * While false, onCreateOptionsMenu removes the share entry from the inflated menu.
     */
    private boolean showShare = false;

    /**
     * View references are looked up lazily on first use. onStop clears statusText and seekBar, so
     * they are found again after a restart.
     */
    private ProgressBar downloadProgress = null;
    private TextView statusText = null;
    private SeekBar seekBar = null;
    private TextView currentTimeText = null;
    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView totalTimeText = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;
    /**
     * Defaults to STREAM until onStart reads the stored preference. handler runs the delayed
     * status restore after a cached file is deleted.
     */
    private PlayerType playerType = PlayerType.STREAM;   private final Handler handler = new Handler();
    /**
     * Used as the tint until applyToolbarTint resolves one from the swatch or the toolbar theme.
     */
    private int tintColor = 0xdfffffff;




    /**
     * Lazy lookup. Callers test the returned value and then use the seekBar field directly, which
     * is the same object once it is found.
     */
    private SeekBar getSeekBar(){
        
        if(seekBar == null){
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;

    }

    
    /**
     * Treats NONE as "the cache knows nothing about this file", so the fallback is shown instead.
     * For example, with the cache unbound the status is NONE and syncWithService ends up with the
     * given PLAYING; if the cache reports DOWNLOADED, DOWNLOADED wins.
     */
    private Status getCacheStateOr(String file, Status defaultState){
        Status status = cacheService != null
            ? cacheService.getStatus(file)
            : Status.NONE;

        return status != Status.NONE ? status : defaultState;
    }


    /**
     * A textColor of -1 means the swatch supplied no text color, so the primary text color of the
     * toolbar theme is used instead. If the theme attribute resolves to 0, tintColor keeps its
     * previous value. The color is then applied to the play and pause icons with SRC_IN, which
     * keeps each icon's shape and alpha but replaces its color, and it is also applied to the five
     * text labels.
     */
    private void applyToolbarTint(int textColor){
        if(textColor == -1){
            int toolbarTheme    = ThemeUtils.getThemeStyle(this,R.attr.toolbar_theme);
            if(toolbarTheme != 0){
                Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                tintColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, tintColor);
            }
        }
        else{
            tintColor = textColor;
        }
        {
            ImageView playImage = (ImageView) findViewById(R.id.play);
            if(playImage != null){
                playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView pauseImage = (ImageView) findViewById(R.id.pause);
            if(pauseImage != null){
                pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView currentTimeText = (TextView) findViewById(R.id.time_current);
            if(currentTimeText != null){
                currentTimeText.setTextColor(tintColor);
            }
        }
        {
            TextView statusTextText = (TextView) findViewById(R.id.status_text);
            if(statusTextText != null){
                statusTextText.setTextColor(tintColor);
            }
        }
        {
            TextView totalTimeTextText = (TextView) findViewById(R.id.time_total);
            if(totalTimeTextText != null){
                totalTimeTextText.setTextColor(tintColor);
            }
        }
        {
            TextView trackText = (TextView) findViewById(R.id.track_text);
            if(trackText != null){
                trackText.setTextColor(tintColor);
            }
        }
        {
            TextView dateText = (TextView) findViewById(R.id.date_text);
            if(dateText != null){
                dateText.setTextColor(tintColor);
            }
        }
    }
    

    /**
     * startService always delivers the intent's action to the service. Binding happens only when
     * not yet bound. When already bound, onServiceConnected will not fire again, so the progress
     * UI is refreshed here instead.
     */
    private void startAndBind(Intent intent){

        startService(intent);

        if(!serviceBound){
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else{
            updateProgressUi();
        }

    }

    /**
     * Adds the entry only when the menu has no item with that id yet, so the same id can be
     * requested from more than one branch without producing duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId){

        MenuItem item = menu.findItem(id);
        if(item == null){
            menu.add(Menu.NONE, id, 0, textId);
        }

    }



    /**
     * STOPPED and READY clear the label, because no status line is needed for them; every other
     * state shows its own display text.
     */
    private void setStatusText(Status status){

        if(statusText == null){
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null){

            switch(status){
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(status.getDisplayText(this));
                    break;
            }

        }
    }

    /**
     * Chooses how to play the episode at trackIndex. Local and asset files play at once. A remote,
     * non-live episode plays from the cache when it is cached, is streamed when playerType is
     * STREAM, and otherwise is queued for download. The parameter hides the playerType field, so
     * context-menu Stream can force STREAM whatever the preference says. Live streams match none
     * of the branches.
     */
    private void playTrack(PlayerType playerType){

        if(playlist == null || !playlist.isValidIndex(trackIndex)){
            return;
        }

        // The service is given this playlist, playMode 2 and autoplay before the PLAY intent goes
        // out. The value 2 is the same one sent as PLAYER_TYPE, and AudioServiceReceiver only
        // reacts to broadcasts that carry it.
        if(audioService != null){

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null){
            return;
        }

        if(item.isLocalFile() || item.isAsset()){

            Intent intent = new Intent(
                    "com.mivorio.dev137436.app374479.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class
            );
            intent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 2);

            // Playback resumes from where the seek bar is. The same position is stored in the
            // cache, so restoreProgress shows it again on a later visit.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app374479.extra.SEEK_TO", seekPosition);
            if(cacheService != null){
                cacheService.setProgress(item.url, seekPosition);
            }
            setStatusText(Status.PLAYING);

            startAndBind(intent);

            return;
        }
        // Remote, non-live items need the cache service: it tells whether a local copy exists and
        // it runs the download.
        if(!item.source.isLive() && item.isDownloadable()){

            if(cacheService == null){
                Toast.makeText(this,R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
            else if(cacheService.isDownloaded(item.url)){

                Intent intent = new Intent(
                        "com.mivorio.dev137436.app374479.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class
                );
                intent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app374479.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.url, seekPosition);
                // The label reads STREAMING only when the bound service is already streaming this
                // same file, and PLAYING otherwise. getCurrentItem is only called once
                // audioService is known to be non-null.
                setStatusText(
                    audioService != null && audioService.hasCurrentItem() && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                        ? Status.STREAMING
                        : Status.PLAYING
                );

                startAndBind(intent);
            }
            else if(playerType == PlayerType.STREAM){

                // cacheService is known to be non-null here, because the first branch handles the
                // unbound case.
                Intent intent = new Intent(
                    "com.mivorio.dev137436.app374479.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class
                );
                intent.putExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app374479.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.url, seekPosition);
                // The reverse of the cached case: the label reads PLAYING when the service is
                // already playing this file from its cached copy, and STREAMING otherwise.
                setStatusText(
                    audioService != null && audioService.hasCurrentItem() && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCached()
                        ? Status.PLAYING
                        : Status.STREAMING
                );

                startAndBind(intent);

            }
            else if(isDownloadable(item.url)){

                // A missing URL ends the request without any message. Missing external storage
                // shows a toast and ends it too.
                String filename = item.url;
                if(filename == null || filename.length() == 0){
                    return;
                }
                else if(!ConnectivityChecker.isExternalStorageAvailable()){

                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;

                }

                // The seek position is stored before the download starts, so playback can resume
                // from it later. This path passes true to downloadAudio, while the plain Download
                // menu entries pass false.
                cacheService.setProgress(item.url, getSeekPosition());
                if(!cacheService.startDownload(
                        filename,
                        false,
                        true,
                        Podcast8790.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.next()))){

                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

    /**
     * Exactly one of play or pause is visible. The listener on the surrounding buttons view is
     * swapped to match, so a tap anywhere on the controls does the opposite of the current state.
     */
    private void updateControlButtons(boolean isPlaying){

        if(this.playButton == null){
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if(this.pauseButton == null){
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(this.buttonsView == null){
            this.buttonsView = findViewById(R.id.buttons);
        }

        //Register click handler
        if(this.buttonsView != null){
            this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(this.playButton != null){
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(this.pauseButton != null){
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }



    /**
     * False when the cache service is unbound. Otherwise true for any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example NONE, CANCELLED, ERROR and PAUSED all count
     * as downloadable.
     */
    private boolean isDownloadable(String fileName){

        if(cacheService == null){
            return false;
        }

        Status status = cacheService.getStatus(fileName);
        return status != Status.QUEUED &&
            status != Status.DOWNLOADING &&
            status != Status.DOWNLOADED &&
            status != Status.PLAYING;

    }

    /**
     * Fills every label for the item at index, then syncs status, progress, menus and service
     * state. An index with no item returns before trackIndex changes, so the screen keeps the
     * previous episode.
     */
    private void showTrack(int index){

        if(playlist == null){
            return;
        }

        AudioItem item = playlist.getItem(index);
        if(item == null){
            return;
        }

        this.trackIndex = index;

        String title                = item.title;
        String description          = item.description;
        String dateText             = "";
        // A parsable date is shown relative to now, in minutes or coarser, with abbreviated units
        // and month names; a date three days old becomes a short "days ago" span. If parsing
        // fails, the raw date string is shown unchanged.
        if(item.year != null && item.year.length() > 0){

            Date date = FeedDateUtils.parseDate(item.year);
            Date currentDate = new Date();

            if(date != null){
                dateText = DateUtils.getRelativeTimeSpanString(
                    date.getTime(),
                    currentDate.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                ).toString();
            }
            else{
                dateText = item.year;
            }

        }

        {
            TextView titleText = (TextView) findViewById(R.id.title_text);
            if(titleText != null){
                titleText.setText(title);
            }
        }
        {
            TextView trackText = (TextView) findViewById(R.id.track_text);
            // trackIndex is zero-based, so one is added: index 4 in a 12-item playlist fills
            // x_of_y with 5 and 12.
            if(this.trackIndex != -1 && this.playlist != null){
                String text = getString(
                    R.string.x_of_y,
                    this.trackIndex + 1, this.playlist.size()
                );

                if(trackText != null){
                    trackText.setText(text);
                    trackText.setVisibility(View.VISIBLE);
                }

            }
            else if(trackText != null){
                trackText.setVisibility(View.GONE);
            }
        }
        {
            TextView dateView = (TextView) findViewById(R.id.date_text);
            // An empty or absent date hides the date label entirely rather than leaving a blank
            // line.
            if(dateText != null && dateText.length() > 0){

                if(dateView != null){
                    dateView.setText(dateText);
                    dateView.setVisibility(View.VISIBLE);
                }

            }
            else if(dateView != null){
                dateView.setVisibility(View.GONE);
            }
        }
        {
            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if(descriptionText != null){

                CharSequence text;
                // A null description is replaced by the no_description string; an empty one is
                // shown as empty.
                if(description == null){
                    text = getString(R.string.no_description);
                }
                else{
                    text = description;
                }

                descriptionText.setText(text);

            }
        }
        {
            TextView artistHeading    = (TextView) findViewById(R.id.artist_heading);
            View artistLine           = findViewById(R.id.artist_line);
            TextView artistText       = (TextView) findViewById(R.id.artist_text);
            String artists  ="";            
            if(artists.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artists);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else{
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
        }

        // Status and saved progress come from the cache. The download bar stays visible only while
        // the file is DOWNLOADING, so moving to another episode hides a bar left over from the
        // previous one.
        refreshStatus(item.url);
        Status status                    = getCacheState(item.url);
        if(status != Status.DOWNLOADING){
            hideDownloadProgress();
        }

        //Get seekBar position
        restoreProgress(item.url);
        // item.duration is multiplied by 1000 for the seek bar maximum, so the bar works in the
        // same millisecond unit as the positions passed to formatMillis; a duration of 1800 gives
        // a maximum of 1800000. A duration of 0 or less leaves the total time and the maximum
        // unchanged.
        if(item.duration > 0){
            setTotalTime(TimeFormatter.formatDuration(item.duration));

            if(getSeekBar() != null){
                seekBar.setMax(item.duration * 1000);
            }

        }
        // The menus are refreshed before syncWithService, so the service's live playback state has
        // the final say over the status label when it is bound.
        refreshMenuVisibility();
        refreshDownloadMenu();

        syncWithService();

        {
            // One analytics event is sent for every episode shown; the label is the episode title.
            this.getActivityTitleForAnalytics();

            String category = "Podcast (" + AppUtils.getActivityTitle(this, parentClassIndex) + ")";
            String action = "Show Track";
            String label  = title;

            Analytics.trackEvent(category, action, label);
        }

    }

    /**
     * True when the bound service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isPlaylistActive(){

        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());

    }

    /**
     * Only DOWNLOADING counts here; a QUEUED file does not.
     */
    private boolean isDownloading(String fileName){

        if(cacheService == null){
            return false;
        }
        else{
            Status status = cacheService.getStatus(fileName);
            return status == Status.DOWNLOADING;
        }

    }

    /**
     * Compares against the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack(){

        return playlist != null && playlist.getCurrentIndex() == trackIndex;

    }

    /**
     * Used for the cancel entries, which should be offered once the file is queued as well as
     * while it is downloading.
     */
    private boolean isQueuedOrDownloading(String fileName){

        if(cacheService == null){
            return false;
        }
        else{
            Status status = cacheService.getStatus(fileName);
            return status == Status.QUEUED ||
                status == Status.DOWNLOADING;
        }

    }

    /**
     * True whenever the service holds this playlist with its currentTrackIndex on this screen's
     * track, whatever the playback state. Callers add isPlaying or isPaused checks where the state
     * matters.
     */
    private boolean isPlayingCurrentTrack(){

        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && audioService.getPlaylist().getCurrentIndex() == trackIndex;

    }

    /**
     * Supplies the class-name array that onCreate also searches first for parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Null or empty names never match. Because getCurrentFile returns an empty string when no
     * track is shown, a broadcast without a FILE extra cannot match either.
     */
    private boolean isCurrentFile(String mediaFile){

        return mediaFile != null && mediaFile.length() > 0 && mediaFile.equals(getCurrentFile());

    }

    /**
     * NONE stands in for "unknown" when the cache service is not bound.
     */
    private Status getCacheState(String file){

        return cacheService != null
            ? cacheService.getStatus(file)
            : Status.NONE;

    }

    /**
     * Acts only when the service is on this exact track. PAUSED is written to the cache before the
     * PAUSE intent is sent, so the stored status matches even if the screen is left straight away.
     */
    private void pausePlayback(){

        if(audioService != null && playlist != null && this.isPlayingCurrentTrack()){

            if(cacheService != null){
                cacheService.setStatus(getCurrentFile(), Status.PAUSED);
            }

            Intent intent = new Intent(
                    "com.mivorio.dev137436.app374479.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class
            );

            startService(intent);

        }

    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition(){

        return getSeekBar() != null
            ? seekBar.getProgress()
            : 0;

    }

    /**
     * Shows free text such as buffering or byte counts, where setStatusText shows a Status.
     */
    private void setStatusMessage(String text){

        if(statusText == null){
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null){

            statusText.setText(text);
            
        }

    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item, so callers
     * can compare the result with equals directly.
     */
    private String getCurrentFile(){

        if(playlist != null){

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null){
                return item.url;
            }

        }

        return "";
        

    }

    /**
     * Does nothing while the cache is unbound, leaving whatever text was there.
     */
    private void refreshStatus(String file){

        if(cacheService != null){

            setStatusText(cacheService.getStatus(file));
            
        }

    }

    private void hideDownloadProgress(){
        
        if(downloadProgress == null){
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if(downloadProgress != null){
            downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Only positive saved positions are applied; 0 leaves the bar and the time label as they are.
     */
    private void restoreProgress(String fileName){

        if(cacheService != null){

            int position = cacheService.getProgress(fileName);
            if(position > 0){

                if(getSeekBar() != null){

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));

                }

            }

        }

    }

    /**
     * Go-to-track is offered when the service plays this playlist but its current item is not the
     * one on screen. The menu is invalidated only when visibility really changes, which avoids
     * rebuilding it for nothing.
     */
    private void refreshMenuVisibility(){

        if(gotoTrackItem != null){

            boolean current         = gotoTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
                       
            if(current != visible){

                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();

            }

        }

    }

    private void setTotalTime(String text){

        if(totalTimeText == null){

            totalTimeText = (TextView) findViewById(R.id.time_total);

        }
        if(totalTimeText != null){
            totalTimeText.setText(text);
        }

    }

    /**
     * Computes the visibility of Download, Cancel and Delete from cache state and records whether
     * any of them changed. The local isDownloadable means "remote and not yet cached"; Download
     * also needs the isDownloadable method to accept the state, and Cancel needs DOWNLOADING. With
     * no cache service or no playlist, all three are hidden.
     */
    private void refreshDownloadMenu(){

        boolean updated         = false;

        if(cacheService != null && playlist != null){

            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(currentFile);

            if(downloadItem != null){

                boolean current         = downloadItem.isVisible();
                boolean visible         = isDownloadable && isDownloadable(currentFile);

                if(current != visible){

                    downloadItem.setVisible(visible);
                    updated = true;

                }

            }
            if(cancelDownloadItem != null){

                boolean current         = cancelDownloadItem.isVisible();
                boolean visible         = isDownloadable && isDownloading(currentFile);

                if(current != visible){

                    cancelDownloadItem.setVisible(visible);
                    updated = true;

                }

            }
            if(deleteItem != null){

                boolean current     = deleteItem.isVisible();
                boolean visible     = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile());

                if(current != visible){

                    deleteItem.setVisible(visible);
                    updated = true;

                }

            }

        }
        else{
            if(downloadItem != null){

                boolean current         = downloadItem.isVisible();
                boolean visible         = false;

                if(current != visible){

                    downloadItem.setVisible(visible);
                    updated = true;

                }

            }
            if(cancelDownloadItem != null){

                boolean current         = cancelDownloadItem.isVisible();
                boolean visible         = false;

                if(current != visible){

                    cancelDownloadItem.setVisible(visible);
                    updated = true;

                }

            }
            if(deleteItem != null){

                boolean current     = deleteItem.isVisible();
                boolean visible     = false;

                if(current != visible){

                    deleteItem.setVisible(visible);
                    updated = true;

                }

            }
        }

        // One invalidation covers all three items, so onPrepareOptionsMenu runs once however many
        // of them changed.
        if(updated){
            supportInvalidateOptionsMenu();
        }

    }

    private void setCurrentTime(String text){

        if(currentTimeText == null){

            currentTimeText = (TextView) findViewById(R.id.time_current);

        }
        if(currentTimeText != null){
            currentTimeText.setText(text);
        }

    }




    //Buttons
    final class PlayClickListener implements View.OnClickListener{

        /**
         * Starts playback using the preferred player type, then records a Play analytics event
         * under a fixed category and label.
         */
        @Override
        public void onClick(View v) {

            playTrack(playerType);

            MivorioActivity activity = Podcast8790_Episode.this;
            {
                activity.getActivityTitleForAnalytics();

                String category = "Podcast Episode";
                String action = "Play";
                String label = "Podcast8790";

                Analytics.trackEvent(category, action, label);
            }

        }

    }
    final class PauseClickListener implements View.OnClickListener{

        /**
         * Delegates to pausePlayback, which ignores the tap unless the service is on this exact
         * track.
         */
        @Override
        public void onClick(View v) {

            pausePlayback();

        }

    }
    /**
     * Created once and reused; updateControlButtons swaps between these two instances on the
     * buttons container.
     */
    private PlayClickListener playClickListener   = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
        
    
    /**
     * Pulls the state directly from the bound service and mirrors what AudioServiceReceiver does
     * for STATE_CHANGED, so a screen that returns mid-playback shows the right controls. A service
     * on another track leaves the screen as it is, as that receiver does. Preparing
     * and any unlisted state return early so no Status overwrites the buffering message.
     * Playing and Stopped prefer the cache's status, so a downloaded file that is playing shows
     * DOWNLOADED.
     */
    private void syncWithService(){

        if(!isPlayingCurrentTrack()){
            return;
        }

        Status newState;
        final PlaybackState playbackState = audioService.getPlaybackState();
        updateControlButtons(audioService.isPlaying());

        if(playbackState == PlaybackState.Playing){

            updateProgressUi();
            stopBlink();
            newState = getCacheStateOr(
                getCurrentFile(),
                Status.PLAYING
            );

        }
        else if(playbackState == PlaybackState.Paused){
            // A paused episode makes the current-time label blink and shows PAUSED regardless of
            // its cache state.
            startBlink();
            newState = Status.PAUSED;
        }
        else if(playbackState == PlaybackState.Stopped){
            resetSeekBar();
            stopBlink();
            newState = getCacheStateOr(
                getCurrentFile(),
                Status.STOPPED
            );
        }
        else if(playbackState == PlaybackState.Preparing){
            stopBlink();
            // The buffering message is shown only for remote files that are not cached; cached
            // files start without a visible buffering step.
            if(playlist != null){

                AudioItem track = playlist.getItem(this.trackIndex);
                if(track != null && track.isDownloadable()){
                    //Showing buffering message when streaming...

                    if(cacheService == null ||
                        !cacheService.isDownloaded(track.url)){
                        //Not playing from cache...

                        setStatusMessage(getString(R.string.buffering));

                    }

                }

            }
            return;

        }
        else{
            return;
        }

        setStatusText(newState);

    }

    /**
     * Sets the label to 0:00 even when the seek bar cannot be found.
     */
    private void resetSeekBar() {

        if(seekBar == null){
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");

    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. When the service is
     * prepared and on this track, its duration and position drive the bar and a one-second updater
     * is posted while playing. Otherwise the cache's saved position is shown, or 0 when none is
     * known. The change listener is attached again each time, and the buttons are set at the end.
     */
    private void updateProgressUi(){

        seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if(seekBar == null || audioService == null){
            return;
        }

        boolean currentIsActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
        if(audioService.isPrepared() && currentIsActive){

            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            // A position of 0 or less is shown as 0:00, so negative or unset values never reach
            // formatMillis.
            if(position > 0){

                seekBar.setProgress(position);

                CharSequence time = TimeFormatter.formatMillis(position);
                setCurrentTime("" + time);

            }
            else{

                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if(duration > 0){

                CharSequence timeText = TimeFormatter.formatMillis(duration);
                setTotalTime("" + timeText);

            }
            else{
                setTotalTime("0:00");
            }

            // progressUpdater is posted only while playing; a paused service gets one snapshot
            // here.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        }
        else{

            AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
            if(cacheService != null && track != null){

                int position = cacheService.getProgress(track.url);
                if(position > 0){

                    seekBar.setProgress(position);

                    CharSequence time = TimeFormatter.formatMillis(position);
                    setCurrentTime("" + time);

                }
                else{

                    seekBar.setProgress(0);
                    setCurrentTime("0:00");

                }

            }
            else{

                seekBar.setProgress(0);

            }

        }
        
        // Only changes made by the user act: the service seeks only when it is on this track,
        // while the label and the saved progress always follow the drag. Programmatic setProgress
        // calls from the updater therefore never turn into seeks.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {

                    if (fromUser) {
                        if (audioService != null) {

                            boolean currentIsActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                            if (currentIsActive) {

                                audioService.seekTo(progress);

                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }

                        }
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            }
        );

        // currentIsActive keeps the pause button for when this track is the one playing; if
        // another track plays, the play button shows.
        boolean isPlaying = audioService != null && audioService.isPlaying() && currentIsActive;
        updateControlButtons(isPlaying);

    }

    /**
     * Ticks once a second. It keeps running while playing or paused, but reposts itself only while
     * playing, so a pause ends the loop until updateProgressUi starts it again.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public void run() {

            if(seekBar == null || audioService == null){
                return;
            }
            else if(!audioService.isPlaying() && !audioService.isPaused()){
                return;
            }

            boolean currentIsActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
            if(currentIsActive){

                int position = audioService.getPosition();
                if(position > 0){

                    seekBar.setProgress(position);

                    CharSequence time = TimeFormatter.formatMillis(position);
                    setCurrentTime("" + time);

                }
                else{

                    seekBar.setProgress(0);
                    setCurrentTime("0:00");

                }

            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }

        }

    };

    /**
     * A null blinker makes this a no-op.
     */
    private void startBlink(){

        if(this.blinker == null){
            return;
        }

        this.blinker.startBlinking();

    }

    //Toggles the current time text while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Applies blinkVisible and then flips it, so each tick alternates between visible and
        // invisible. It does nothing until currentTimeText has been looked up.
        @Override
        public void run() {

            if(currentTimeText == null){
                return;
            }
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;

        }
    });

    /**
     * Forces the label back to visible so stopping mid-blink never leaves it hidden; returns
     * without stopping if the label has not been looked up yet.
     */
    private void stopBlink(){

        if(blinker == null || currentTimeText == null){
            return;
        }

        this.blinker.stopBlinking();

        currentTimeText.setVisibility(View.VISIBLE);

    }




    //region Audio Service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // A service reference that comes back null leaves serviceBound false. Otherwise the
        // playlists are reconciled: the service's copy is adopted when it is the same playlist, so
        // current indices are shared. If the service is Preparing, Playing or Paused on another
        // playlist it is left alone. In every other case this playlist and playMode 2 are
        // installed on the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateProgressUi();
            if(playlist != null){

                //Get current playlist and mode
                Playlist currentPlaylist    = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {

                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.playerState == PlaybackState.Preparing ||
                        currentPlaylist.playerState == PlaybackState.Playing ||
                        currentPlaylist.playerState == PlaybackState.Paused) {
                        //Leave current playlist...
                    } else {
                        //Set playlist and mode
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                } else {
                    //Set playlist and mode
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-track item depends on which playlist the service now holds, so the
                // menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Restarts the blink when the service is paused on this same item, since a fresh
                // connection does not get a Paused broadcast.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == PlaybackState.Paused) {

                    AudioItem mediaItem = playlist.getCurrentItem();
                    if (mediaItem != null && mediaItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }

                }

            }
            else{

                //Get current playlist and mode
                Playlist currentPlaylist    = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // was started in mode 2 and is owned by this class, either by exact class name or
                // by containing ownerTag, and then shows its current track.
                if (currentPlaylist != null &&
                    currentPlaylist.size() > 0 &&
                    audioService.playerType == 2){

                    String activityName = Podcast8790_Episode.this.getClass().getName();
                    if(activityName.equals(currentPlaylist.detailActivityClassName) || activityName.contains(currentPlaylist.detailActivityClassName)){
                        //Preserve playlist
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }

                }

            }

        }

        // The platform calls this when the connection is lost rather than on unbindService, so
        // onStop clears these fields itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
            audioService = null;

        }

    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the action string. Only actions added to the filter in onStart reach this
         * method.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.mivorio.dev137436.app374479.broadcast.STATE_CHANGED".equals(action)){

                String playbackMode         = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.STATE");
                int playerTypeIndex         = intent.getIntExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 0);
                AudioItem item              = intent.getParcelableExtra("com.mivorio.dev137436.app374479.extra.CURRENT_ITEM");
                // The state applies only for player type 2 and only when the broadcast's item is
                // this screen's track and the playlist's current item. Any other case resets the
                // controls to the stopped look, because some other track or player is active.
                if(playerTypeIndex == 2 &&
                    playlist != null &&
                    item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem())
                ){

                    // The STATE extra has to match a PlaybackState constant name exactly for
                    // valueOf to succeed.
                    PlaybackState state = PlaybackState.valueOf(playbackMode);

                    updateControlButtons(state == PlaybackState.Playing);

                    if(state == PlaybackState.Playing){
                        // Playing refreshes progress, which starts the one-second updater, and
                        // rechecks the go-to-track item.
                        updateProgressUi();
                        stopBlink();
                        Status status            = getCacheStateOr(getCurrentFile(), Status.PLAYING);

                        setStatusText(status);
                        refreshMenuVisibility();
                    }
                    else if(state == PlaybackState.Paused){
                        startBlink();
                        setStatusText(Status.PAUSED);
                    }
                    else if(state == PlaybackState.Stopped){
                        resetSeekBar();
                        stopBlink();
                        Status cacheStatus       = getCacheStateOr(getCurrentFile(), Status.STOPPED);
                        setStatusText(cacheStatus);
                    }
                    else if(state == PlaybackState.Preparing){
                        stopBlink();
                        if(playlist != null){

                            AudioItem track = playlist.getItem(trackIndex);
                            if(track != null && track.isDownloadable()){
                                //Showing buffering message when streaming...
                                if(cacheService == null ||
                                    !cacheService.isDownloaded(track.url)){
                                    //Not playing from cache...

                                    setStatusMessage(getString(R.string.buffering));

                                }
                            }

                        }

                    }

                }
                else{

                    resetSeekBar();
                    updateControlButtons(false); //Show play button
                    stopBlink();
                    
                }

            }
            else if("com.mivorio.dev137436.app374479.broadcast.POSITION_CHANGED".equals(action)){

                // A position update for this file moves the bar and stores the position in the
                // cache, so it survives leaving the screen.
                String mediaFile                    = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILE");
                if(Podcast8790_Episode.this.isCurrentFile(mediaFile)){

                    int position = intent.getIntExtra("com.mivorio.dev137436.app374479.extra.SEEK_POSITION", 0);

                    if(Podcast8790_Episode.this.getSeekBar() != null){

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));

                    }

                    if(cacheService != null){
                        cacheService.setProgress(mediaFile, position);
                    }

                }

            }
            else if("com.mivorio.dev137436.app374479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
            }
            else if("com.mivorio.dev137436.app374479.broadcast.TRACK_CHANGED".equals(action)){

                // The local trackIndex hides the field, hence the qualified comparison. An index
                // equal to the one shown, or one in another playlist, is ignored; showTrack does
                // nothing if the playlist has no item at the new index.
                int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app374479.extra.TRACK_INDEX", -1);
                if(trackIndex != Podcast8790_Episode.this.trackIndex && isPlaylistActive()){

                    showTrack(trackIndex);

                }

            }
            else if("com.mivorio.dev137436.app374479.broadcast.ERROR".equals(action)){

                // Errors are shown only while bound, so a broadcast that arrives during shutdown
                // does not touch the label.
                if(audioService != null){
                    setStatusText(Status.ERROR);
                }

            }

        }

    }

    //endregion


    //region Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // cacheBound is set before the null check, so onStop still unbinds even if no service
        // object came back. switchToFile with the shared name runs before mergeAndDelete with this
        // podcast's name, the same pair onStart calls when the cache is already bound.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            AudioServiceBinder binder = (AudioServiceBinder) service;
            Podcast8790_Episode.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            Podcast8790_Episode.this.cacheBound = true;

            if (cacheService != null) {

                cacheService.switchToFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast8790_cache.dat");

                if(playlist != null){

                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null){

                        refreshStatus(item.url);

                        // Saved progress is restored only when the service is not on this track;
                        // otherwise the live position from updateProgressUi takes precedence.
                        if(audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.getPlaylist().getCurrentIndex() != trackIndex){

                            restoreProgress(item.url);

                        }

                    }
                    refreshDownloadMenu();

                }

            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the cache fields are cleared here; the audio connection is unaffected.
            Podcast8790_Episode.this.cacheBound = false;
            Podcast8790_Episode.this.cacheService = null;
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Every branch below filters on the file extra against getCurrentFile, so broadcasts about
         * other episodes are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.mivorio.dev137436.app374479.AudioCache.broadcast.LOADED".equals(action)){

                String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                if(fileName != null &&
                    (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast8790_cache.dat"))){

                    refreshDownloadMenu();

                }

            }
            else if("com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADING".equals(action)){

                String file = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        refreshDownloadMenu();
                    }
                }

            }
            else if("com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev137436.app374479.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){

                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The bar is hidden, the
                // menu refreshed and DOWNLOADED shown. The cache also stores that status: with the
                // audio service's position when the service is on this track, and with the status
                // alone when it is not, which the -1 marks.
                String file                 = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {

                        hideDownloadProgress();
                        refreshDownloadMenu();

                        setStatusText(Status.DOWNLOADED);

                        if (cacheService != null && playlist != null) {

                            int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setProgressAndStatus(file, position, Status.DOWNLOADED);
                            } else {
                                cacheService.setStatus(file, Status.DOWNLOADED);
                            }

                        }

                    }
                }

            }
            else if("com.mivorio.dev137436.app374479.AudioCache.broadcast.DELETED".equals(action)){

                // A deleted current file shows a status message and a toast. After 4500 ms the
                // status is rebuilt, preferring PLAYING or PAUSED from the service and falling
                // back to the cache's state, and the menu is refreshed.
                String file                 = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {

                        setStatusMessage(context.getString(R.string.status_deleted));
                        //Restore status after delay...
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    if(audioService != null){

                                        if (audioService.isPlaying()) {

                                            setStatusText(Status.PLAYING);

                                        } else if (audioService.isPaused()) {

                                            setStatusText(Status.PAUSED);

                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }

                                    }
                                    else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }

                                    refreshDownloadMenu();

                                }

                            }, 4500);

                        }

                        Toast.makeText(Podcast8790_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                    }
                }


            }
            else if("com.mivorio.dev137436.app374479.AudioCache.broadcast.CANCELLED".equals(action)){

                // A cancelled download for this file shows CANCELLED and refreshes the menu so
                // Download comes back.
                String file                 = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(file != null && file.length() > 0){

                    if(file.equals(getCurrentFile())){

                        setStatusText(Status.CANCELLED);
                        refreshDownloadMenu();

                    }

                }

            }
            else if("com.mivorio.dev137436.app374479.AudioCache.broadcast.ERROR".equals(action)){

                // A non-empty ERROR_MESSAGE is wrapped in the error_message format; otherwise the
                // generic ERROR text is shown.
                String file                 = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(file != null && file.length() > 0){

                    if(file.equals(getCurrentFile())){

                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE");

                        if(errorMessage != null && errorMessage.length() > 0){
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else{
                            setStatusText(Status.ERROR);
                        }

                        refreshDownloadMenu();

                    }

                }                

            }
            else if("com.mivorio.dev137436.app374479.AudioCache.broadcast.STATUS_CHANGE".equals(action)){

                // This action carries the file in FILE rather than FROM_URI. A non-null STATUS
                // must be a Status constant name for valueOf to succeed.
                String file                 = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILE");

                if(file != null && file.length() > 0){

                    if(file.equals(getCurrentFile())){

                        String status = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.STATUS");
                        if(status != null){

                            Status newStatus = Status.valueOf(status);

                            setStatusText(newStatus);
                            refreshDownloadMenu();

                        }

                    }

                }

            }

        }

    }

    //endregion





    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Reports download progress for the current file only. With a known total the label shows
         * "x of y" and the bar fills; for example 5 MB of 20 MB leaves the bar visible at a
         * quarter full, and it hides once progress reaches max. A total of 0 means the size is
         * unknown, so only the byte count is shown and the bar stays as it was.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.mivorio.dev137436.app374479.FileDownloader.broadcast.PROGRESS".equals(action)){

                String fromUri          = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {

                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app374479.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app374479.extra.TOTAL_BYTES", 0);
                        if (totalBytes > 0) {

                            //Show bytes downloaded and total bytes in status text
                            String status = TimeFormatter.formatBytesProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)
                            );
                            setStatusMessage(status);

                            //Update download progress bar
                            int progress = TimeFormatter.toIntExact(progressBytes);
                            int max = TimeFormatter.toIntExact(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {

                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);

                            }

                        } else {
                            //Show only bytes downloaded in status text, leave download progress hidden.
                            String status = TimeFormatter.formatBytes(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)
                            );
                            setStatusMessage(status);
                        }

                        refreshDownloadMenu();

                    }
                }

            }
            else if("com.mivorio.dev137436.app374479.FileDownloader.broadcast.CANCELLED".equals(action)){

                // A cancelled download resets the label, hides the bar and returns the menu to its
                // pre-download state.
                String fromUri          = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0){

                    if(fromUri.equals(getCurrentFile())) {
                        setStatusText(Status.CANCELLED);
                        hideDownloadProgress();
                        refreshDownloadMenu();
                    }

                }


            }
            else if("com.mivorio.dev137436.app374479.FileDownloader.broadcast.ERROR".equals(action)){

                // Same message rule as the cache ERROR branch, plus hiding the progress bar.
                String fromUri          = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0){

                    if(fromUri.equals(getCurrentFile())) {
                        String errorMessage     = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0){
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else{
                            setStatusText(Status.ERROR);
                        }

                        hideDownloadProgress();
                        refreshDownloadMenu();

                    }

                }


            }

        }

    }




    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title used by showTrack and the Play events.
        return getString(R.string.Podcast8790_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for the base activity.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Asks for the toolbar, which onToolbarSwatchReady then colors.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Leaves window coloring to the base activity.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type, matching the category used by the Play events.
        return "Podcast Episode";
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor){

        // A bgColor of -1 means no swatch color, and the backgrounds are left unchanged; the tint
        // is applied in every case, with -1 falling back to the theme color.
        if(bgColor != -1){

            toolbarColor = bgColor;
            {
                LinearLayout musicControlsStub = (LinearLayout) findViewById(R.id.music_controls);
                if(musicControlsStub != null){
                    musicControlsStub.setBackgroundColor(toolbarColor);
                }
            }
            {
                LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
                if(headerLayout != null){
                    headerLayout.setBackgroundColor(toolbarColor);
                }
            }

        }
        applyToolbarTint(textColor);
        
    }
		
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Sets up views and index only; service binding waits for onStart so it pairs with the
        // unbinding in onStop.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast8790_activity_title);

        {
            // The controls layout is inflated into the stub. -1 is View.NO_ID, so the stub does
            // not replace the inflated root's own id. If inflation returns nothing, the stub is
            // hidden.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {

                stub.setLayoutResource(R.layout.episode_controls);
                stub.setInflatedId(-1);

                View inflatedView = stub.inflate();
                if (inflatedView == null) {
                    stub.setVisibility(View.GONE);
                }

            }
        }


        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(this.buttonsView == null){
            this.buttonsView = findViewById(R.id.buttons);
        }
        if(this.buttonsView != null){
            registerForContextMenu(buttonsView);
        }

        // Each class name is prefixed with the package and compared with this podcast's full class
        // name. The search stops at the first match, and the index is the position within the
        // array that matched; for example the third entry of activity_000_classes gives 2. The
        // hidden array is searched only when the first one has no match.
        if(parentClassIndex == -1){

            //Find this podcast's position in the activity class lists
            int classesArrayIds[]  = new int[]{
            R.array.activity_000_classes,
            R.array.hidden_activity_classes,
            };
            parentClassIndex               = -1;

            for(int classesArrayId : classesArrayIds){

                String[] classNamesArray    = this.getResources().getStringArray(classesArrayId);
                String packageName          = getPackageName() + ".";
                for(int i = 0, len = classNamesArray.length; i < len; ++i){
                    if((packageName + classNamesArray[i]).equals("com.mivorio.dev137436.app374479.Podcast8790")){
                        parentClassIndex = i;
                        break;
                    }
                } if(parentClassIndex != -1){
                    break;
                }

            }

        }

        //Recover previous state
        if(savedInstanceState != null){

            // Restores the index written in onSaveInstanceState under "Track". onStart shows that
            // index once it has loaded the playlist, taking it in preference to the intent's
            // TRACK_INDEX.
            this.trackIndex = savedInstanceState.getInt("Track");

            if(this.playlist != null && this.trackIndex != -1){

                //Refresh label.
                showTrack(trackIndex);

            }

        }

        //Load intent
        if(this.playlist != null && this.trackIndex == -1){

            Intent intent = this.getIntent();
            if(intent != null){

                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast8790_PlaylistManager.getCurrentPlaylist();

                showTrack(intentTrackIndex);

            }

        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);


        // Volume keys now adjust the music stream while this screen is in front, even when nothing
        // is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's toolbar text color until a swatch arrives.
        applyToolbarTint(-1);
        
    }

    @Override
    protected void setContentView(){
		setContentView(R.layout.audio_episode_main);
	}



    @Override
    public void onStart() {

        super.onStart();

        // The playlist comes from the shared manager the first time; after that the existing
        // instance is kept, which may by then be the service's copy.
        if(this.playlist == null){
            this.playlist = Podcast8790_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null){

            if(this.trackIndex != -1){

                //Refresh label.
                showTrack(trackIndex);

            }
            else{
                Intent intent = this.getIntent();
                if(intent != null){

                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(intentTrackIndex != -1){
                        showTrack(intentTrackIndex);
                    }

                }

            }

        }

        // Read on every start, so a change made in the preferences screen applies when the user
        // comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // This only binds, with a START action and player type 2; startService is first issued by
        // startAndBind when playback begins.
        if(!serviceBound && !serviceBindRequested) {


            //Launch audio service if necessary
            serviceBindRequested    = true;
            Intent startIntent      = new Intent(
                    "com.mivorio.dev137436.app374479.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class
            );
            startIntent.putExtra("com.mivorio.dev137436.app374479.extra.PLAYER_TYPE", 2);
            bindService(
                    startIntent,
                    audioConnection,
                    BIND_AUTO_CREATE
            );

        }

        // The cache service is both started and bound, so it can outlive this screen;
        // BIND_IMPORTANT raises its priority while bound. When already bound, the cache file pair
        // is applied again.
        if(!cacheBound && !cacheBindingStarted){

            //Launch cache service if necessary
            cacheBindingStarted    = true;
            Intent startCacheIntent = new Intent(
                "com.mivorio.dev137436.app374479.AudioCache.action.START",
                null,
                getApplicationContext(),
                AudioCacheService.class
            );
            
            startService(startCacheIntent);

            bindService(
                startCacheIntent,
                cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );

        }
        else if(cacheBound){

            //Already bound.
            if(cacheService != null) {

                cacheService.switchToFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast8790_cache.dat");

            }

        }

        // Receivers are registered once per start. onStop unregisters them and sets the fields
        // back to null, so each restart registers them again.
        if(audioServiceReceiver == null){

            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app374479.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app374479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app374479.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app374479.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app374479.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null){
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }

        }

        if(fileDownloaderReceiver == null){

            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app374479.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev137436.app374479.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev137436.app374479.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev137436.app374479.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null){
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }

        }

        if(cacheReceiver == null){

            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null){
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }

        }

        // Returns at once while the audio service is still unbound; onServiceConnected calls it
        // again when the connection arrives.
        updateProgressUi();

    }


    @Override
    public void onResume() {

        super.onResume();

    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {

        super.onStop();

        // Asks the cache to save before it is unbound.
        AudioCacheService.requestSave(this, cacheService);

        // The flags and reference are reset right after unbinding, because onServiceDisconnected
        // is not called for an unbind. A requested bind is undone even if no service arrived.
        if(serviceBindRequested) {
            unbindService(audioConnection);
            this.serviceBound               = false;
            this.serviceBindRequested       = false;
            this.audioService               = null;
        }
        if(cacheBindingStarted){
            unbindService(cacheConnection);
            this.cacheBound             = false;
            this.cacheBindingStarted    = false;
            this.cacheService           = null;
        }

        if(audioServiceReceiver != null){
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null){
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(cacheReceiver != null){
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these two references forces fresh lookups after a restart; updateProgressUi
        // also looks the seek bar up itself.
        this.statusText = null;
        this.seekBar = null;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {

        if(intent != null){

            // The new intent replaces the stored one, so a later onStart reading TRACK_INDEX sees
            // the new episode.
            setIntent(intent);

            // The manager's playlist replaces the current one only when it is non-null; a
            // TRACK_INDEX of -1 leaves the shown episode alone.
            Playlist newPlaylist = Podcast8790_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null){

                this.playlist = newPlaylist;

            }

            int trackIndex  = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1){

                //Refresh label.
                showTrack(trackIndex);
                
            }

        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Restored in onCreate so the same episode reappears after the activity is recreated.
        savedInstanceState.putInt("Track", this.trackIndex);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

    }

    @Override
    public void onBackPressed() {

        this.finish();
        super.onBackPressed();

    }

    /**
     * Builds the long-press menu with ids 11 to 19, which onContextItemSelected handles. Nothing
     * is added while the cache service or playlist is missing. Local or already-cached episodes
     * get playback entries; remote uncached ones get download, cancel and stream entries before
     * the playback ones. addMenuItem keeps each id single.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null){
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(cacheService != null && playlist != null){

            AudioItem item = playlist.getItem(this.trackIndex);
            // The condition holds when the item is not remote or is already cached, meaning there
            // is nothing to download.
            if(!(item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentFile()))){

                //Not download item or already downloaded.

                if(audioService == null){

                    if(!isPlayingCurrentTrack() || !audioService.isPlaying()){
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                }
                else{
                    // Play appears unless this track is actively playing, and then Pause appears
                    // instead. Stop appears while this track is playing or paused.
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying()){
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if(isPlayingCurrentTrack() && audioService.isPlaying()){
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())){
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind is offered only when the bar is past the start.
                if(seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for an existing cached copy.
                if(cacheService.isDownloaded(getCurrentFile())){
                    //Allow delete...
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }

                return;

            }

            //File not downloaded

            String currentFilename          = getCurrentFile();

            // Download and play and plain Download both require that the file is not already
            // queued, downloading, downloaded or playing.
            if(downloadsAllowed && isDownloadable(currentFilename)){
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if(isQueuedOrDownloading(currentFilename)){
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }


            // Stream is allowed unless the file is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
            // PAUSED; for example NONE, QUEUED, CANCELLED and ERROR all allow it.
            String fileName     = getCurrentFile();
            boolean allowStream = false;
            if(this.cacheService != null){
                Status fileStatus = this.cacheService.getStatus(fileName);
                allowStream =
                    fileStatus != Status.STREAMING &&
                        fileStatus != Status.DOWNLOADING &&
                        fileStatus != Status.DOWNLOADED &&
                        fileStatus != Status.PLAYING &&
                        fileStatus != Status.PAUSED;
            }

            if(allowStream){

                addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            }
            if(isPlayingCurrentTrack() && audioService.isPlaying()){
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())){
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            if(seekBar != null && seekBar.getProgress() > 0){
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if(cacheService.isDownloaded(getCurrentFile())){
                //Allow delete...
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }

    }

    /**
     * Items 11, 14 and 15 leave the switch with break and fall through to the Play analytics event
     * at the end; every other handled item returns true straight away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        PlayerType playerType   = null;

        switch(item.getItemId()){

            case 11:

                if(playlist == null){
                    return true;
                }
                AudioItem mediaItem = playlist.getItem(this.trackIndex);
                if(mediaItem == null){
                    return true;
                }

                // Each request gets a fresh request code, so PendingIntents made for different
                // downloads stay distinct instead of replacing one another. The PendingIntent
                // starts this episode once the download finishes. When the cache is unbound, the
                // same request is sent as a DOWNLOAD intent carrying the AUTOPLAY extras.
                int requestCode         = IdGenerator.next();
                String title            = mediaItem.title;
                PendingIntent pendingIntent = Podcast8790.createPlayPendingIntent(
                        this,
                        playlist,
                        this.trackIndex,
                        title,
                        requestCode
                );

                if(cacheService != null) {

                    cacheService.startDownload(
                            getCurrentFile(),
                            false,
                            true,
                            pendingIntent
                    );

                }
                else{

                    Intent serviceIntent        = new Intent(
                            "com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(serviceIntent);

                }
                break;

            case 12:

                // A plain download without autoplay; the fallback intent sets AUTOPLAY false
                // explicitly.
                if(cacheService != null) {
                    cacheService.downloadAudio(
                            getCurrentFile(),
                            false
                    );
                }
                else{

                    Intent serviceIntent        = new Intent(
                            "com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", false);
                    startService(serviceIntent);

                }
                return true;

            case 13:

                // Cancel needs the bound service and has no intent fallback.
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14:

                // Stream forces STREAM through playTrack's parameter, while item 15 uses the
                // stored preference.
                playerType = PlayerType.STREAM;
                playTrack(playerType);
                break;

            case 15:

                playerType = this.playerType;
                playTrack(playerType);
                break;

            case 16:

                if(isPlayingCurrentTrack()){
                    pausePlayback();
                }
                return true;

            case 17:

                // Stop is sent only when the service holds this playlist.
                if(isPlaylistActive()){

                    intent = new Intent(
                            "com.mivorio.dev137436.app374479.audio.action.STOP",
                            null,
                            this.getApplicationContext(),
                            AudioService.class
                    );

                    startService(intent);
                }
                return true;

            case 18:

                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The bar is reset only when that item is also the one on screen.
                if(isPlaylistActive()){

                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {

                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }

                    }

                    if(getSeekBar() != null){
                        if(this.isPlayingCurrentTrack()){
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                }
                return true;

            case 19:

                // Delete goes directly to the bound service, or through a DELETE intent when
                // unbound; the DELETED broadcast then updates the screen.
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else{

                    Intent serviceIntent        = new Intent(
                            "com.mivorio.dev137436.app374479.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);

                }
                return true;

            default:
                return super.onContextItemSelected(item);

        }

        //Playback was requested
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast8790");

        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Captures the three download items and go-to-track for the refresh methods. The share
        // entry is either forced into the toolbar as an icon or removed. The base class's
        // three-argument variant finishes the menu.
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(this.showShare){

            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null){

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        }
        else{
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inf, menu, true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            // Builds "title (album, source, date) url", listing only the parts that exist, and
            // wraps it in listening_to. For example album "Show" with a parsable date and no
            // source gives "title (Show, date) url". Without a playlist the activity title is
            // shared instead.
            case R.id.share:
                String shareText    = "";

                String activityTitle = getTitle().toString();

                if(playlist != null){
                    AudioItem trackItem = playlist.getItem(this.trackIndex);
                    if(trackItem != null){

                        String trackTitle           = trackItem.title;
                        String album                = trackItem.album;
                        String sourceUrl            = trackItem.url;
                        String dateText             = trackItem.year;

                        boolean hasAlbum            = album != null && album.length() > 0;
                        boolean hasSourceUrl        = sourceUrl != null && sourceUrl.length() > 0;
                        boolean hasDate             = dateText != null && dateText.length() > 0;

                        shareText += trackTitle;

                        if(hasAlbum || hasSourceUrl || hasDate){

                            shareText += " (";

                            if(hasAlbum){

                                shareText += album;

                                if(hasSourceUrl){

                                    shareText += ", " + sourceUrl;

                                }
                                if(hasDate){

                                    Date date = FeedDateUtils.parseDate(dateText);
                                    if(date != null){
                                        shareText += ", " + DateUtils.formatDateTime(
                                            this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }

                                }

                            }
                            else if(hasSourceUrl){

                                shareText += sourceUrl;

                                if(hasDate){

                                    Date date = FeedDateUtils.parseDate(dateText);
                                    if(date != null){
                                        shareText += ", " + DateUtils.formatDateTime(
                                            this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }

                                }

                            }
                            else if(hasDate){
                                Date date = FeedDateUtils.parseDate(dateText);
                                if(date != null){
                                    shareText += DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL
                                    );
                                }
                            }

                            shareText += ")";

                        }

                        shareText += " ";

                        shareText += trackItem.url;

                    }

                    activityTitle = shareText;

                }


                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, activityTitle));

                this.startActivity(sendIntent);
                return true;

            // Same steps as context item 18.
            case R.id.rewind:

                if(isPlaylistActive()){

                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {

                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }

                    }

                    if(getSeekBar() != null){
                        if(this.isPlayingCurrentTrack()){
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                }
                return true;

            // Same as context item 17: STOP goes out only while the service holds this playlist.
            case R.id.stop:

                if(isPlaylistActive()){

                    intent = new Intent(
                        "com.mivorio.dev137436.app374479.audio.action.STOP",
                        null,
                        this.getApplicationContext(),
                        AudioService.class
                    );

                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:

                // Jumps to the playlist's current index; -1 means nothing is current and shows a
                // toast, and a missing playlist shows a different one.
                if(playlist != null){
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1){
                        
                        showTrack(currentTrack);
                        
                    }
                    else{

                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();

                    }
                }
                else{

                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();

                }
                return true;

            // The options-menu counterparts of context items 12, 13 and 19, with the same bound
            // and unbound handling.
            case R.id.download:

                if(cacheService != null) {
                    cacheService.downloadAudio(
                            getCurrentFile(),
                            false
                    );
                }
                else{

                    Intent serviceIntent        = new Intent(
                            "com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", false);
                    startService(serviceIntent);

                }
                return true;

            case R.id.cancel_download:

                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:

                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else{

                    Intent serviceIntent        = new Intent(
                            "com.mivorio.dev137436.app374479.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class
                    );
                    serviceIntent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);

                }
                return true;

            case R.id.preferences:

                // Opens the preferences screen; onStart rereads the player type when the user
                // returns.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Runs each time the menu is shown or invalidated, which is why the refresh methods call
     * supportInvalidateOptionsMenu. Go-to-track needs this playlist on the service with a current
     * index other than trackIndex. Download visibility follows refreshDownloadMenu, except that
     * Cancel accepts QUEUED as well and downloadsAllowed can hide all three.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(gotoTrackItem != null){

            if(!(playlist != null && audioService != null)){
                gotoTrackItem.setVisible(false);
            }
            else{

                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean hasCurrentTrack = currentTrack != -1;
                gotoTrackItem.setVisible(isThisPlaylist && hasCurrentTrack && currentTrack != this.trackIndex);
            }

        }

        if(downloadsAllowed && cacheService != null && playlist != null){

            String currentFilename = getCurrentFile();
            AudioItem item = playlist.getItem(this.trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(currentFilename);
            if (downloadItem != null) {
                boolean visible = isDownloadable && isDownloadable(currentFilename);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = isDownloadable && isQueuedOrDownloading(currentFilename);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile());
                deleteItem.setVisible(visible);
            }

        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }
    

}
