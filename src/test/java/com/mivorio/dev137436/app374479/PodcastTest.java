package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    static final String EPISODE3 = "http://127.0.0.1:8137/audio/episode3.ogg";

    @Rule
    public TestServer server = new TestServer();

    AudioService service;
    AudioCacheService cache;
    ActivityController<Podcast8790> controller;
    Podcast8790 podcast;

    @Before
    public void setUp() {
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8137/audio/episode" + i + ".ogg"),
                    new ShadowMediaPlayer.MediaInfo(4000, 100));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        bindable(new Intent("com.mivorio.dev137436.app374479.audio.action.START", null, app, AudioService.class), service.onBind(null));
        bindable(new Intent("com.mivorio.dev137436.app374479.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
    }

    /** What bindService hands over for the intent, as Android would with the running service. */
    static void bindable(Intent intent, android.os.IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** Opens the podcast screen from the start screen's drawer and lets its playlist manager work. */
    int openPodcast() throws Exception {
        Rss83147 start = Robolectric.buildActivity(Rss83147.class).setup().get();
        shadowOf((ListView) start.findViewById(R.id.drawer_list)).performItemClick(1);
        controller = Robolectric.buildActivity(Podcast8790.class, shadowOf(start).getNextStartedActivity()).setup();
        podcast = controller.get();
        int commands = 0;
        for (int round = 0, handled; round < 5 && (handled = TestServer.runIntentService(Podcast8790_PlaylistManager.class)) > 0; round++) {
            commands += handled;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return commands;
    }

    RecyclerView list() {
        return (RecyclerView) podcast.findViewById(R.id.recycler);
    }

    void deliverToService() {
        Intent intent;
        while ((intent = shadowOf(podcast).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    void contextItem(int group, int index) {
        podcast.onContextItemSelected(new RoboMenuItem(R.id.recycler) {
            @Override
            public int getItemId() {
                return index;
            }

            @Override
            public int getGroupId() {
                return group;
            }
        });
        deliverToService();
    }

    @Test
    public void feedExpandsIntoEpisodesThatAreSavedAndLoadedBackWithinADay() throws Exception {
        openPodcast();
        assertEquals(3, list().getAdapter().getItemCount());
        View first = list().getChildAt(0);
        assertEquals("Episode 3: Harbour stories", ((TextView) first.findViewById(R.id.track_subtitle)).getText().toString());
        assertEquals("0:04", ((TextView) first.findViewById(R.id.track_duration)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.track_date)).getText().toString().isEmpty());
        assertTrue(podcast.getFileStreamPath("Podcast8790_playlist.json").isFile());

        controller.pause().stop().destroy();
        server.serve("podcast.xml", "<rss/>");
        openPodcast();
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        openPodcast();
        File feed = new File(server.root, "podcast.xml");
        server.serve("podcast.xml", new String(Files.readAllBytes(feed.toPath()), "UTF-8").replaceFirst("<item>",
                "<item><title>Episode 4: New</title><pubDate>Thu, 17 Dec 2026 07:00:00 +0000</pubDate>"
                        + "<enclosure url=\"http://127.0.0.1:8137/audio/episode1.ogg\" type=\"audio/ogg\"/></item>\n    <item>"));
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        TestServer.runIntentService(Podcast8790_PlaylistManager.class);
        TestServer.runIntentService(Podcast8790_PlaylistManager.class);
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() throws Exception {
        openPodcast();
        contextItem(14, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(EPISODE3, service.getCurrentItem().url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        contextItem(16, 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(service.getPosition() >= 2000);
        contextItem(18, 0);
        assertEquals(0, service.getPosition());
        contextItem(17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void tappingAnEpisodeOpensItWithItsIndexAndThePlaylist() throws Exception {
        openPodcast();
        list().getChildAt(1).performClick();
        Intent episode = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast8790_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2: By bike across the river", Podcast8790_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void repeatIndicatorCyclesAndShuffleIndicatorToggles() throws Exception {
        openPodcast();
        Playlist playlist = Podcast8790_PlaylistManager.getCurrentPlaylist();
        podcast.findViewById(R.id.indicator_repeat).performClick();
        podcast.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        podcast.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        podcast.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void preferencesChangeTheDefaultPlayModeAndShowIt() throws Exception {
        openPodcast();
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        assertSame(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
    }
}
