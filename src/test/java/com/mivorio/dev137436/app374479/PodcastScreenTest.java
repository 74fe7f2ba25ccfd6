/*
 * Base for the podcast screen tests. setUp gives each test an audio service and a cache service
 * that are created but never started, registers the three episode URLs with the shadow media
 * player, and makes bindService hand out those services' binders. Helpers open screens through
 * TestServer and run the playlist manager. They also pass the intents started for the services and
 * the downloader to them by hand, since Robolectric records started services without running them.
 * Row helpers read what the list's rows show.
 */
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

/** The podcast screens with the local server, the audio service and the cache service, as Android runs them. */
public abstract class PodcastScreenTest {
    static final String EPISODE3 = "http://127.0.0.1:8137/audio/episode3.ogg";

    @Rule
    public TestServer server = new TestServer();

    AudioService service;
    AudioCacheService cache;
    ActivityController<Podcast8790> controller;
    Podcast8790 podcast;

    @Before
    public void setUp() {
        // Code that checks the external storage state sees it mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        TestServer.strictPlayers();
        for (int i = 1; i <= 3; i++) {
            // MediaInfo gives each URL a 4000 ms duration and a 100 ms preparation delay.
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
        // Maps the intent to its component and binder, so a bind with an equal intent connects to
        // the service object created in setUp.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** Opens the podcast screen from the start screen's drawer and lets its playlist manager work. */
    int openPodcast() throws Exception {
        Rss83147 start = server.launch(Rss83147.class, null).get();
        // Position 1 of the drawer opens the podcast screen, and the intent it started is taken
        // next.
        shadowOf((ListView) start.findViewById(R.id.drawer_list)).performItemClick(1);
        return openPodcast(shadowOf(start).getNextStartedActivity());
    }

    /** Opens the podcast screen with the intent and lets its playlist manager work. */
    int openPodcast(Intent intent) throws Exception {
        controller = server.launch(Podcast8790.class, intent);
        podcast = controller.get();
        int commands = 0;
        // Runs the playlist manager in rounds, five at most, for as long as a round handles any
        // command, and sums the counts. Rounds that handle 3, 1 and 0 commands return 4 and stop
        // at the third round.
        for (int round = 0, handled; round < 5 && (handled = TestServer.runIntentService(Podcast8790_PlaylistManager.class)) > 0; round++) {
            commands += handled;
        }
        // Lets main-thread work posted by those commands run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return commands;
    }

    RecyclerView list() {
        return (RecyclerView) podcast.findViewById(R.id.recycler);
    }

    void deliverToService() {
        for (Intent intent : TestServer.takeStarted(AudioService.class)) {
            service.onStartCommand(intent, 0, 1);
        }
        // 200 ms of main-looper time lets delayed work from those commands run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    void contextItem(int group, int index) {
        TestServer.selectContextItem(podcast, group, index);
    }

    void play(int group, int index) {
        contextItem(group, index);
        deliverToService();
    }

    FileDownloader downloader;

    /** Hands the running downloader the commands the cache service started, as Android would. */
    void runDownloads() {
        // Built on first use and kept for the rest of the test, so later commands reach the same
        // downloader.
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        for (Intent intent : TestServer.takeStarted(FileDownloader.class)) {
            downloader.onStartCommand(intent, 0, 1);
        }
    }

    /** Whether the row's icon is the downloaded mark. */
    boolean markedDownloaded(int index) {
        android.widget.ImageView icon = (android.widget.ImageView) list().getChildAt(index).findViewById(R.id.track_icon);
        // Compares the resource the drawable came from with the downloaded placeholder that
        // TrackViewModel picks.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_status_downloaded;
    }

    String rowText(int index) {
        // This view shows the duration text that TrackViewModel joins with the download status.
        return ((TextView) list().getChildAt(index).findViewById(R.id.track_duration)).getText().toString();
    }
}
