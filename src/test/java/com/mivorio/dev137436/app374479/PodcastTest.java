/*
 * Robolectric tests that drive the podcast screen from feed to playback: loading and saving the
 * episode list, the context menu, the playback strip, repeat and shuffle, preferences, downloads
 * into the audio cache, and an interstitial ad. Every test uses openPodcast and the fields it
 * shares with PodcastScreenTest: podcast, controller, server, service and cache. Several tests
 * rewrite what the test server serves as podcast.xml before they open or refresh the screen. After
 * an action, a test calls deliverToService or runDownloads, or waits with TestServer.waitFor,
 * before it checks the service or cache state.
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

@RunWith(RobolectricTestRunner.class)
public class PodcastTest extends PodcastScreenTest {
    @Test
    public void feedExpandsIntoEpisodesThatAreSavedAndLoadedBackWithinADay() throws Exception {
        openPodcast();
        // The served feed yields three rows. Row 0 is Episode 3, whose feed duration 00:04 is
        // shown as 0:04.
        assertEquals(3, list().getAdapter().getItemCount());
        View first = list().getChildAt(0);
        assertEquals("Episode 3: Harbour stories", ((TextView) first.findViewById(R.id.track_subtitle)).getText().toString());
        assertEquals("0:04", ((TextView) first.findViewById(R.id.track_duration)).getText().toString());
        // Only a non-empty date is required, so no date format is pinned here.
        assertFalse(((TextView) first.findViewById(R.id.track_date)).getText().toString().isEmpty());
        // Loading the feed writes the playlist to the app's private files under this name.
        assertTrue(podcast.getFileStreamPath("Podcast8790_playlist.json").isFile());

        controller.pause().stop().destroy();
        // From here the server answers with an empty feed, so the three rows after reopening come
        // from the playlist saved above, not from the network.
        server.serve("podcast.xml", "<rss/>");
        openPodcast();
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void anEpisodeWithAnEmptyDurationIsListedWithoutOne() throws Exception {
        // Only the first episode's 00:04 duration is blanked. Its row then shows an empty
        // duration, while row 1 keeps its 0:03.
        server.serve("podcast.xml", new String(Files.readAllBytes(new File(server.root, "podcast.xml").toPath()), "UTF-8")
                .replace("<itunes:duration>00:04</itunes:duration>", "<itunes:duration></itunes:duration>"));
        openPodcast();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("", rowText(0));
        assertEquals("0:03", rowText(1));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        openPodcast();
        File feed = new File(server.root, "podcast.xml");
        // replaceFirst puts a new item ahead of the first existing one, reusing the episode1 audio
        // URL, so a fresh fetch should give four rows.
        server.serve("podcast.xml", new String(Files.readAllBytes(feed.toPath()), "UTF-8").replaceFirst("<item>",
                "<item><title>Episode 4: New</title><pubDate>Thu, 17 Dec 2026 07:00:00 +0000</pubDate>"
                        + "<enclosure url=\"http://127.0.0.1:8137/audio/episode1.ogg\" type=\"audio/ogg\"/></item>\n    <item>"));
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The refresh is followed by two runs of the playlist manager before the list is expected
        // to hold the new item.
        TestServer.runIntentService(Podcast8790_PlaylistManager.class);
        TestServer.runIntentService(Podcast8790_PlaylistManager.class);
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() throws Exception {
        openPodcast();
        // Context item 14 on row 0 leaves the service playing EPISODE3, with the strip showing
        // pause and the episode title.
        play(14, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(EPISODE3, service.getCurrentItem().url);
        assertEquals(View.VISIBLE, podcast.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, podcast.findViewById(R.id.play).getVisibility());
        assertEquals("Episode 3: Harbour stories", ((TextView) podcast.findViewById(R.id.track_title)).getText().toString());
        // Two seconds of main-looper time advance the position label and the seek bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", ((TextView) podcast.findViewById(R.id.time_current)).getText().toString());
        // With a 4000 ms episode, a progress of about 2000 gives 2000 * 100 / 4000 = 50, so this
        // checks the bar sits halfway.
        assertEquals(50, ((android.widget.SeekBar) podcast.findViewById(R.id.seekbar)).getProgress() * 100 / 4000);
        // Context item 16 pauses. The position keeps at least the two seconds already played, and
        // the strip swaps back to its play button.
        play(16, 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, podcast.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, podcast.findViewById(R.id.pause).getVisibility());
        assertTrue(service.getPosition() >= 2000);
        // Context item 18 puts the position back to 0 without leaving the paused state check, and
        // item 17 then stops playback.
        play(18, 0);
        assertEquals(0, service.getPosition());
        play(17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void theStripFollowsTheEpisodeBackOnScreenAndFromTheNotification() throws Exception {
        openPodcast();
        // paused while it prepares, the episode waits with no call to its player, then plays
        contextItem(14, 0);
        contextItem(16, 0);
        // Both commands reach the service together here, so the pause arrives before the episode
        // has finished preparing.
        deliverToService();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        play(14, 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // to another screen and back
        controller.pause().stop().restart().resume();
        android.widget.SeekBar seekBar = (android.widget.SeekBar) podcast.findViewById(R.id.seekbar);
        TextView time = (TextView) podcast.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, podcast.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", time.getText().toString());
        // The seek bar maximum equals the episode duration of 4000 ms.
        assertEquals(4000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);

        podcast.findViewById(R.id.pause).performClick();
        deliverToService();
        // The foreground notification's content intent is unwrapped to the intent a tap on it
        // would start.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        // Reopening from the notification intent, after the old screen was destroyed, must rebuild
        // the strip from the paused service.
        openPodcast(tap);
        time = (TextView) podcast.findViewById(R.id.time_current);
        assertEquals("Episode 3: Harbour stories", ((TextView) podcast.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, podcast.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, podcast.findViewById(R.id.pause).getVisibility());
        assertEquals(TimeFormatter.formatMillis(service.getPosition()), time.getText().toString());
        // While paused, the time label shows the service position and blinks, so it takes both
        // visibilities within two seconds.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(View.VISIBLE, View.INVISIBLE)), TestServer.visibilitiesOverTwoSeconds(time));
    }

    @Test
    public void tappingAnEpisodeOpensItStraightAwayWithNoAdWithItsIndexAndThePlaylist() throws Exception {
        openPodcast();
        // The first tap starts the episode screen at once, and no ad view is added to either ad
        // container.
        list().getChildAt(0).performClick();
        assertEquals(Podcast8790_Episode.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((android.view.ViewGroup) podcast.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(0, ((android.view.ViewGroup) podcast.findViewById(R.id.bannerAdStaticContainer)).getChildCount());

        // the interstitial that was asked for on the first tap never fills: the next tap goes straight on too
        list().getChildAt(1).performClick();
        Intent episode = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast8790_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen receives the tapped row's index, and the playlist manager holds the
        // matching item at that index.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2: By bike across the river", Podcast8790_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void repeatAndShuffleFollowTheIndicatorsAndTheMenu() throws Exception {
        openPodcast();
        Playlist playlist = Podcast8790_PlaylistManager.getCurrentPlaylist();
        // From the initial mode, two taps on the repeat indicator reach ALL_TRACKS. The radio
        // tests show the cycle OFF, ONE_TRACK, ALL_TRACKS.
        podcast.findViewById(R.id.indicator_repeat).performClick();
        podcast.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        podcast.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        podcast.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        // The menu items report the selection as handled and set the mode on the service's
        // playlist directly rather than toggling it.
        assertTrue(podcast.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertTrue(podcast.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off)));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void preferencesChangeTheDefaultPlayModeAndShowIt() throws Exception {
        openPodcast();
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        // The preferences screen is launched with the intent the menu item started, so it is
        // opened the way the app opens it.
        PodcastPreferences preferences = server.launch(PodcastPreferences.class, intent).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The play-mode list shows its current entry as its summary: Stream by default, Download
        // first after the value becomes DOWNLOAD.
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        // The stored value is read back through the static accessor as the same PlayerType
        // constant.
        assertSame(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
    }

    @Test
    public void downloadFetchesTheEpisodeIntoTheCacheAndTheStateSurvivesAReopen() throws Exception {
        // episodes without an image of their own show their status icon
        server.serve("podcast.xml", new String(Files.readAllBytes(new File(server.root, "podcast.xml").toPath()), "UTF-8")
                .replaceAll("      <itunes:image href=\"[^\"]*\"/>\n", ""));
        openPodcast();
        // Context item 12 on row 0 only queues EPISODE3. The transfer itself starts with
        // runDownloads.
        contextItem(12, 0);
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(EPISODE3));
        runDownloads();
        TestServer.waitFor(() -> cache.getStatus(EPISODE3) == CacheItem.Status.DOWNLOADED);
        TestServer.waitFor(() -> rowText(0).endsWith("Downloaded"));
        assertTrue(markedDownloaded(0));
        File file = new File(cache.getFilePath(EPISODE3));
        // The cached file must hold exactly the bytes the server serves for episode3.ogg.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(server.root, "audio/episode3.ogg").toPath()), Files.readAllBytes(file.toPath())));

        // A new cache service has to rebuild the downloaded state from the saved file alone.
        reopenWithTheSavedCache();
        TestServer.waitFor(() -> cache.isDownloaded(EPISODE3));

        // The shadow player needs media info for the local file path before it can play the cached
        // copy: 4000 ms long with 100 ms preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 100));
        play(14, 0);
        assertTrue(service.isPlayingCached());

        // the list's cache sync marks the episode Playing, then Stopped once another one plays
        reopenWithTheSavedCache();
        TestServer.waitFor(() -> cache.getStatus(EPISODE3) == CacheItem.Status.PLAYING);
        // Playing row 1 moves the current episode away from EPISODE3, which the cache records as
        // Stopped after the next reopen.
        play(14, 1);
        reopenWithTheSavedCache();
        TestServer.waitFor(() -> cache.getStatus(EPISODE3) == CacheItem.Status.STOPPED);
        // Stopping does not remove the downloaded marker on the row.
        assertTrue(markedDownloaded(0));

        // Context item 19 deletes the cached file, confirms it with a toast, and clears the row's
        // downloaded mark.
        contextItem(19, 0);
        TestServer.waitFor(() -> !file.exists() && !cache.isDownloaded(EPISODE3));
        assertEquals("Downloaded file deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        TestServer.waitFor(() -> !markedDownloaded(0));
    }

    /** Closes the list, saves the cache, and opens the list again on a new cache service that loads it. */
    private void reopenWithTheSavedCache() throws Exception {
        // The screen is closed first, then the saver writes audio_cache.dat. The file is asserted
        // to exist before the old service is torn down.
        controller.pause().stop().destroy();
        TestServer.runIntentService(AudioCacheSaver.class);
        assertTrue(podcast.getFileStreamPath("audio_cache.dat").isFile());
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache.onDestroy();
        // A fresh service replaces the destroyed one, and binding hands this new instance to the
        // screen opened next.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(new Intent("com.mivorio.dev137436.app374479.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
        openPodcast();
        // The loader runs after the screen is open, so the list's cache sync, checked with
        // waitFor, sees the loaded state.
        TestServer.runIntentService(AudioCacheLoader.class);
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadIsDone() throws Exception {
        openPodcast();
        // Media info is keyed by the path the cache will write, derived with
        // AudioCacheMap.createFileName. It is registered before the download because playback
        // starts as soon as the download is done.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCacheDirectory() + "/" + new AudioCacheMap(1, null).createFileName(EPISODE3)),
                new ShadowMediaPlayer.MediaInfo(4000, 100));
        // Context item 11 on row 0 asks for download-and-play. After the download, delivering the
        // service's command must start the cached copy.
        contextItem(11, 0);
        runDownloads();
        TestServer.waitFor(() -> cache.isDownloaded(EPISODE3));
        deliverToService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.isPlayingCached());
    }

    @Test
    public void slowDownloadShowsProgressAndStopsWhenCancelled() throws Exception {
        openPodcast();
        // The feed now points Episode 3 at the server's /slow/ path. A refresh is needed so the
        // list uses the new URL.
        server.serve("podcast.xml", new String(Files.readAllBytes(new File(server.root, "podcast.xml").toPath()), "UTF-8")
                .replace("http://127.0.0.1:8137/audio/episode3.ogg", "http://127.0.0.1:8137/slow/audio/episode3.ogg"));
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        TestServer.runIntentService(Podcast8790_PlaylistManager.class);
        TestServer.runIntentService(Podcast8790_PlaylistManager.class);
        String slow = "http://127.0.0.1:8137/slow/audio/episode3.ogg";
        contextItem(12, 0);
        runDownloads();
        android.app.NotificationManager notifications = (android.app.NotificationManager) cache.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // At least one download notification must report progress above zero, which shows the
        // transfer is under way before it is cancelled.
        TestServer.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> n.extras.getInt(android.app.Notification.EXTRA_PROGRESS) > 0));
        // Context item 13 cancels, which leaves the slow URL Cancelled and not downloaded.
        contextItem(13, 0);
        runDownloads();
        TestServer.waitFor(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isDownloaded(slow));

        // offline, a new request ends at once and takes the download notification down
        shadowOf((android.net.ConnectivityManager) cache.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        contextItem(12, 0);
        // With no active network, the new download request takes the cache service out of the
        // foreground at once.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadOfAPageEndsInAnErrorToast() throws Exception {
        // Episode 3's enclosure is replaced with an HTML page. Its download ends in the Error
        // status with a toast that names text/html.
        server.serve("podcast.xml", new String(Files.readAllBytes(new File(server.root, "podcast.xml").toPath()), "UTF-8")
                .replace("http://127.0.0.1:8137/audio/episode3.ogg", "http://127.0.0.1:8137/notes.html"));
        server.serve("notes.html", "<html><body>Show notes</body></html>");
        openPodcast();
        contextItem(12, 0);
        runDownloads();
        TestServer.waitFor(() -> cache.getStatus("http://127.0.0.1:8137/notes.html") == CacheItem.Status.ERROR);
        TestServer.waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("text/html"));
    }

    /** An AdMob interstitial that fills, for the ad that pauses the audio while it is up. */
    @org.robolectric.annotation.Implements(com.google.android.gms.ads.InterstitialAd.class)
    public static class FilledInterstitial {
        /**
         * Static so the test can close the ad. Each call to setAdListener overwrites it, so it
         * holds the listener most recently set.
         */
        static com.google.android.gms.ads.AdListener listener;
        /**
         * Per ad instance. Set by loadAd, so the ad counts as filled as soon as it is asked for.
         */
        private boolean loaded;

        @org.robolectric.annotation.Implementation
        protected void setAdListener(com.google.android.gms.ads.AdListener adListener) {
            listener = adListener;
        }

        @org.robolectric.annotation.Implementation
        protected void loadAd(com.google.android.gms.ads.AdRequest request) {
            loaded = true;
        }

        @org.robolectric.annotation.Implementation
        protected boolean isLoaded() {
            return loaded;
        }
    }

    /**
     * The Config installs the filling interstitial shadow for this test only.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = FilledInterstitial.class)
    public void anInterstitialPausesTheEpisodeAndItPlaysAgainWhenTheAdCloses() throws Exception {
        openPodcast();
        play(14, 0);
        // The first tap still opens the episode directly. The ad it requests is loaded from then
        // on.
        list().getChildAt(1).performClick();
        assertEquals(Podcast8790_Episode.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());

        // With the ad now loaded, the second tap pauses the episode and starts no screen until the
        // ad is closed.
        list().getChildAt(1).performClick();
        deliverToService();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(null, shadowOf(podcast).getNextStartedActivity());
        // Closing the ad resumes playback and then opens the episode screen that was held back.
        FilledInterstitial.listener.onAdClosed();
        deliverToService();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(Podcast8790_Episode.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }
}
