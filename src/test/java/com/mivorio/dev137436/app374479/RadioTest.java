package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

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
    static final String STREAM = "http://127.0.0.1:8137/stream";
    static final String BELLS = "http://127.0.0.1:8137/audio/harbour-bells.ogg";

    @Rule
    public TestServer server = new TestServer();

    private AudioService service;
    private Radio67912 radio;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELLS), new ShadowMediaPlayer.MediaInfo(2000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** Opens the radio screen from the drawer of the start screen. */
    private void openRadio() {
        Rss83147 start = Robolectric.buildActivity(Rss83147.class).setup().get();
        shadowOf((ListView) start.findViewById(R.id.drawer_list)).performItemClick(2);
        Intent intent = shadowOf(start).getNextStartedActivity();
        radio = Robolectric.buildActivity(Radio67912.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the commands the screen sent, as Android would. */
    private void deliverCommands() {
        for (Intent intent : TestServer.takeStarted(AudioService.class)) {
            service.onStartCommand(intent, 0, 1);
        }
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
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Mivorio Live", ((TextView) list().getChildAt(0).findViewById(R.id.track_subtitle)).getText().toString());

        list().getChildAt(0).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(STREAM, service.getCurrentItem().url);
        assertEquals("Mivorio Live", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));

        radio.findViewById(R.id.pause).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        radio.findViewById(R.id.play).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("0:03", TimeFormatter.formatMillis(service.getPosition()));

        radio.findViewById(R.id.next).performClick();
        deliverCommands();
        assertEquals(BELLS, service.getCurrentItem().url);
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
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    private String trackInfoFor(int index) throws Exception {
        TestServer.selectContextItem(radio, 6, index);
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            text.append(((TextView) info.findViewById(id)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void trackInfoShowsTheServersListenersAndTheFilesTags() throws Exception {
        openRadio();
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            assertTrue(trackInfoFor(0).contains("Listeners: 1 now, 1 unique"));
        }
        // Robolectric prepares a managed dialog only when it creates it: a new screen for the next
        openRadio();
        ShadowMediaMetadataRetriever.addMetadata(BELLS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Band");
        ShadowMediaMetadataRetriever.addMetadata(BELLS, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        String bells = trackInfoFor(1);
        assertTrue(bells, bells.contains("Harbour Band") && bells.contains("2025"));

        openRadio();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = radio.getAssets().openFd("Radio67912/radio_playlist_2/chime.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Sounds");
        assertTrue(trackInfoFor(2).contains("Station Sounds"));
    }

    @Test
    public void soundboardPlaysTheUrlItIsSentAndObeysPauseAndStop() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        String prefix = "com.mivorio.dev137436.app374479.soundboard.action.";
        soundboard.onStartCommand(new Intent(prefix + "URL").putExtra(AudioService.EXTRA_URL, BELLS), 0, 1);
        soundboard.onStartCommand(new Intent(prefix + "PLAY"), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getPlaybackState());
        assertEquals(BELLS, soundboard.getCurrentItem().url);
        soundboard.onStartCommand(new Intent(prefix + "PAUSE"), 0, 3);
        assertEquals(AudioService.PlaybackState.Paused, soundboard.getPlaybackState());
        soundboard.onStartCommand(new Intent(prefix + "STOP"), 0, 4);
        assertEquals(AudioService.PlaybackState.Stopped, soundboard.getPlaybackState());
        soundboard.onDestroy();
    }
}
