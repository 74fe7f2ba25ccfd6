/*
 * Robolectric tests of the radio screen together with a real AudioService. Also covered: the
 * ringtone service, the track-info dialog and the soundboard service. setUp registers shadow media
 * info for the stream and the bells sound and builds one AudioService that binding from the screen
 * receives. Commands the screen starts are not delivered by Robolectric, so deliverCommands
 * collects them from TestServer and passes them to onStartCommand, then runs the main looper.
 * MediaStoreProvider stands in for the system media store so the ringtone test can read back the
 * files it is given.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Both URLs are served by the rule's test server and keyed in the shadow player by these exact
     * strings.
     */
    static final String STREAM = "http://127.0.0.1:8137/stream";
    static final String BELLS = "http://127.0.0.1:8137/audio/harbour-bells.ogg";

    @Rule
    public TestServer server = new TestServer();

    private AudioService service;
    private Radio67912 radio;

    @Before
    public void setUp() {
        TestServer.strictPlayers();
        // MediaInfo takes the duration and a preparation delay in milliseconds: the stream lasts
        // 3600000 ms, one hour, and the bells 2000 ms, and each prepares in 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELLS), new ShadowMediaPlayer.MediaInfo(2000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to AudioService from anywhere in the app now returns this service's binder, so
        // the screen and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Destroying the service after each test ends its playback before the next test builds a
        // new one.
        service.onDestroy();
    }

    /** Opens the radio screen from the drawer of the start screen. */
    private void openRadio() {
        Rss83147 start = server.launch(Rss83147.class, null).get();
        // Drawer position 2 starts the radio screen. The intent it started is reused so the screen
        // launches with the app's own extras.
        shadowOf((ListView) start.findViewById(R.id.drawer_list)).performItemClick(2);
        Intent intent = shadowOf(start).getNextStartedActivity();
        radio = server.launch(Radio67912.class, intent).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the commands the screen sent, as Android would. */
    private void deliverCommands() {
        for (Intent intent : TestServer.takeStarted(AudioService.class)) {
            // Each intent gets the same flags 0 and start id 1. The order matches the order in
            // which the screen started them.
            service.onStartCommand(intent, 0, 1);
        }
        // 200 ms is longer than the 100 ms preparation delay, so a newly started item has finished
        // preparing when asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private RecyclerView list() {
        return (RecyclerView) radio.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingTheStreamPlaysItAndTheControlsWork() throws Exception {
        openRadio();
        // The radio playlist has three stations. Row 0 is the live stream.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Mivorio Live", ((TextView) list().getChildAt(0).findViewById(R.id.track_subtitle)).getText().toString());

        list().getChildAt(0).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(STREAM, service.getCurrentItem().url);
        assertEquals("Mivorio Live", text(R.id.track_title));
        // The notification tap must lead back to the radio screen, marked as coming from the
        // notification.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio67912.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // Three seconds of looper time move the position label to 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));

        radio.findViewById(R.id.pause).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        radio.findViewById(R.id.play).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Pausing and resuming keeps the position reached, still 0:03, instead of restarting the
        // stream.
        assertEquals("0:03", TimeFormatter.formatMillis(service.getPosition()));
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Mivorio Live", String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        // The foreground notification carries the station title and stays ongoing while playing.
        assertTrue((shown.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);

        radio.findViewById(R.id.next).performClick();
        deliverCommands();
        assertEquals(BELLS, service.getCurrentItem().url);
        // The seek bar maximum follows the new item's 2000 ms duration.
        assertEquals(2000, ((android.widget.SeekBar) radio.findViewById(R.id.seekbar)).getMax());
        radio.findViewById(R.id.prev).performClick();
        deliverCommands();
        assertEquals(STREAM, service.getCurrentItem().url);

        radio.findViewById(R.id.stop).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void indicatorsAndMenuItemsChangeTheModes() {
        openRadio();
        Playlist playlist = service.getPlaylist();
        // Each indicator tap changes the mode on the service's playlist and announces the new mode
        // with a toast.
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // From OFF, repeat taps go ONE_TRACK, ALL_TRACKS, then back to OFF.
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Menu items set a mode directly, so repeat_mode_all gives ALL_TRACKS from OFF in one
        // step.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void allThreeStationsPlayInTurnWithNextAndWithRepeatAll() throws Exception {
        openRadio();
        // Media opened from an asset file descriptor is keyed by its offset. That lets the chime
        // be given a 1000 ms duration under the key chimeOffset builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + chimeOffset()), new ShadowMediaPlayer.MediaInfo(1000, 100));
        list().getChildAt(0).performClick();
        deliverCommands();
        radio.findViewById(R.id.next).performClick();
        deliverCommands();
        radio.findViewById(R.id.next).performClick();
        deliverCommands();
        // Two taps on next from the stream reach the third station, whose URL is the bare asset
        // name chime.ogg.
        assertEquals("chime.ogg", service.getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // Two repeat taps set ALL_TRACKS, and prev goes back to the bells.
        radio.findViewById(R.id.indicator_repeat).performClick();
        radio.findViewById(R.id.indicator_repeat).performClick();
        radio.findViewById(R.id.prev).performClick();
        deliverCommands();
        // The bells last 2000 ms, so after 2100 ms they have ended and the chime is current. The
        // chime lasts 1000 ms, so after a further 1100 ms repeat-all has wrapped to the first
        // station, the stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("chime.ogg", service.getCurrentItem().url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(STREAM, service.getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    private long chimeOffset() throws java.io.IOException {
        // The asset's start offset is the value the transform above puts into the data-source key.
        return radio.getAssets().openFd("Radio67912/radio_playlist_2/chime.ogg").getStartOffset();
    }

    private java.util.Set<Integer> timeLabelVisibilities() {
        // The set of visibilities the label takes as TestServer samples it over two seconds.
        return TestServer.visibilitiesOverTwoSeconds(radio.findViewById(R.id.time_current));
    }

    @Test
    public void timeLabelIsSteadyWhilePlayingAndBlinksWhilePaused() {
        openRadio();
        list().getChildAt(0).performClick();
        deliverCommands();
        // While playing, the label stays visible. While paused, it alternates between visible and
        // invisible.
        assertEquals(java.util.Collections.singleton(View.VISIBLE), timeLabelVisibilities());
        radio.findViewById(R.id.pause).performClick();
        deliverCommands();
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeLabelVisibilities());
        radio.findViewById(R.id.play).performClick();
        deliverCommands();
        assertEquals(java.util.Collections.singleton(View.VISIBLE), timeLabelVisibilities());
    }

    @Test
    public void aStationThatFailsLeavesItsErrorOnScreen() {
        // The shadow player fails with an IOException when asked to use the bells URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BELLS), new java.io.IOException("refused"));
        openRadio();
        list().getChildAt(1).performClick();
        deliverCommands();
        // A failed station ends Stopped, and the title line reports which station could not play.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Harbour Bells", text(R.id.track_title));
    }

    @Test
    public void pauseWhilePreparingHoldsAndPlayAfterAFocusLossAsksForFocusAgain() {
        openRadio();
        list().getChildAt(1).performClick();
        // Pause and play are sent while the bells are still preparing, and all three commands are
        // delivered together. The episode ends up playing.
        radio.findViewById(R.id.pause).performClick();
        radio.findViewById(R.id.play).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Harbour Bells", text(R.id.track_title));

        list().getChildAt(0).performClick();
        radio.findViewById(R.id.pause).performClick();
        // Here the pause arrives before preparation finishes. The extra second shows the state
        // holds at Paused after preparing.
        deliverCommands();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        radio.findViewById(R.id.play).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        android.media.AudioManager audio = (android.media.AudioManager) radio.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The listener from the service's last focus request is called with a permanent loss, as
        // the system would call it.
        shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        // Play after the loss must request focus again, so the focus state goes from NoFocus back
        // to Focused.
        radio.findViewById(R.id.play).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
    }

    /** The system's media store as far as the ringtone service uses it: rows with their type, a file each. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Rows keep insertion order. A row's id is its position plus one, so id 1 is the first
         * row.
         */
        final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();
        java.io.File folder;

        @Override
        public boolean onCreate() {
            // Row files live in the app's private "media" directory, named by the last path
            // segment of their uri.
            folder = getContext().getDir("media", 0);
            return true;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            rows.add(values);
            // The returned uri ends with the new row count, which getType maps back to the row at
            // that index minus one.
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Returns the MIME type stored with the row. An id outside the rows throws from the
            // list lookup.
            return rows.get((int) android.content.ContentUris.parseId(uri) - 1).getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE);
        }

        java.io.File file(android.net.Uri uri) {
            return new java.io.File(folder, uri.getLastPathSegment());
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Querying, updating and deleting do nothing, and query returns no cursor at all.
            return null;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneServiceMakesTheSoundTheDefaultOfItsType() throws Exception {
        // Registering under the media store authority routes the ringtone service's media store
        // calls to this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        openRadio();
        Playlist playlist = service.getPlaylist();
        String prefix = "com.mivorio.dev137436.app374479.SetRingtoneService.";
        // Each case pairs a playlist index with a ringtone type: index 2, the chime, as the
        // notification sound; index 1, the bells, as the alarm.
        int[][] cases = {{2, android.media.RingtoneManager.TYPE_NOTIFICATION}, {1, android.media.RingtoneManager.TYPE_ALARM}};
        for (int[] sound : cases) {
            // The extras are keyed with the service's prefix, carrying the item, the playlist
            // folder and the ringtone type.
            radio.startService(new Intent(radio, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM", playlist.getItem(sound[0]))
                    .putExtra(prefix + "AUDIO_FOLDER", playlist.folder).putExtra(prefix + "RINGTONE_TYPE", sound[1]));
            TestServer.runIntentService(SetRingtoneService.class);
            android.net.Uri set = android.media.RingtoneManager.getActualDefaultRingtoneUri(radio, sound[1]);
            assertNotNull(set);
            // The expected bytes come from the chime asset for index 2 and from the server's bells
            // file for index 1.
            InputStream original = sound[0] == 2 ? radio.getAssets().open("Radio67912/radio_playlist_2/chime.ogg") : new URL(BELLS).openStream();
            assertTrue(java.util.Arrays.equals(readAll(original), java.nio.file.Files.readAllBytes(media.file(set).toPath())));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        // try-with-resources closes the stream passed in, even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private String trackInfoFor(int index) throws Exception {
        // Context item 6 on the given row opens the info dialog. The wait returns once an
        // AlertDialog is showing.
        TestServer.selectContextItem(radio, 6, index);
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        StringBuilder text = new StringBuilder();
        // Title, artist, album, year and server text are joined with a newline after each, so the
        // result always has five lines.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            text.append(((TextView) info.findViewById(id)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void trackInfoShowsTheServersListenersAndTheFilesTags() throws Exception {
        openRadio();
        // Keeping one connection open to the stream, after reading one byte, is what makes the
        // server report one listener.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            assertTrue(trackInfoFor(0).contains("Listeners: 1 now, 1 unique"));
        }
        // Robolectric prepares a managed dialog only when it creates it: a new screen for the next
        openRadio();
        // The bells' tags come from the shadow metadata retriever keyed by their URL.
        ShadowMediaMetadataRetriever.addMetadata(BELLS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(BELLS, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        String bells = trackInfoFor(1);
        assertTrue(bells, bells.contains("Harbour Band") && bells.contains("2025"));

        openRadio();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The chime is read through a file descriptor, so its album tag is keyed by the asset
        // offset, as in the playback test.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + chimeOffset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Sounds");
        assertTrue(trackInfoFor(2).contains("Station Sounds"));

        // With the server's /7.html context removed, the stream's info holds only its title
        // followed by four empty lines.
        server.http.removeContext("/7.html");
        openRadio();
        assertEquals("Mivorio Live\n\n\n\n\n", trackInfoFor(0));
    }

    @Test
    public void soundboardPlaysTheUrlItIsSentAndObeysPausePlayAndStop() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        String prefix = "com.mivorio.dev137436.app374479.soundboard.action.";
        // The URL action sets the item and PLAY starts it. The 200 ms idle covers the 100 ms
        // preparation of the bells.
        soundboard.onStartCommand(new Intent(prefix + "URL").putExtra(AudioService.EXTRA_URL, BELLS), 0, 1);
        soundboard.onStartCommand(new Intent(prefix + "PLAY"), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getPlaybackState());
        assertEquals(BELLS, soundboard.getCurrentItem().url);
        soundboard.onStartCommand(new Intent(prefix + "PAUSE"), 0, 3);
        assertEquals(AudioService.PlaybackState.Paused, soundboard.getPlaybackState());
        // The receiver is registered only after the pause, so only broadcasts sent from the
        // resumed play are counted.
        IntentFilter positionChanged = new IntentFilter("com.mivorio.dev137436.app374479.broadcast.POSITION_CHANGED");
        positionChanged.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Integer> positions = new ArrayList<>();
        LocalBroadcastManager.getInstance(soundboard).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast missing the position extra would be recorded as -2.
                positions.add(intent.getIntExtra("com.mivorio.dev137436.app374479.extra.SEEK_POSITION", -2));
            }
        }, positionChanged);
        soundboard.onStartCommand(new Intent(prefix + "PLAY"), 0, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getPlaybackState());
        // The paused position is 100 ms, the 200 ms idle minus 100 ms of preparation. Within the
        // 1200 ms idle the expected broadcasts are 100 and, one second later, 1100.
        assertEquals(Arrays.asList(100, 1100), positions);
        soundboard.onStartCommand(new Intent(prefix + "STOP"), 0, 5);
        assertEquals(AudioService.PlaybackState.Stopped, soundboard.getPlaybackState());
        // The soundboard service was built by this test rather than setUp, so the test destroys it
        // itself.
        soundboard.onDestroy();
    }
}
