/*
 * Robolectric tests of the episode screen, which is opened by tapping the second row of the
 * podcast list that PodcastScreenTest sets up. They drive play, pause, the seek bar and the
 * download menu, and check the audio and cache services, which are handed their started commands
 * by hand.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest extends PodcastScreenTest {
    static final String EPISODE2 = "http://127.0.0.1:8137/audio/episode2.ogg";

    Podcast8790_Episode episode;

    /** Opens the second episode as the podcast list's tap does. */
    void openSecondEpisode() throws Exception {
        openPodcast();
        // Row 1 is the second episode, since rows count from 0.
        list().getChildAt(1).performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        episode = server.launch(Podcast8790_Episode.class, intent).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    void deliver() {
        // Each intent started for AudioService goes to the service built in setUp, because
        // Robolectric records started services without running them.
        for (Intent intent : TestServer.takeStarted(AudioService.class)) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void playStreamsTheEpisodeAndTheSeekBarFollowsAndSeeks() throws Exception {
        openSecondEpisode();
        assertEquals("Episode 2: By bike across the river", text(R.id.title_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("A ride along the new cycle path.", text(R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(EPISODE2, service.getCurrentItem().url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertFalse(text(R.id.time_current).equals("0:00"));

        // Called directly with fromUser true, the way a drag by the user reports progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The position is below 1000 while the bar had already reached at least 1000, so the seek
        // moved playback back.
        assertTrue(service.getPosition() < 1000);
        episode.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int paused = service.getPosition();
        episode.findViewById(R.id.play).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The position is not below the paused one, so play resumes from there instead of
        // restarting.
        assertTrue(service.getPosition() >= paused);
    }

    @Test
    public void downloadFromTheEpisodeShowsProgressAndDeleteRemovesIt() throws Exception {
        // the third episode plays from the list meanwhile, and the second keeps its own place
        openPodcast();
        play(14, 0);
        openSecondEpisode();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        runDownloads();
        TestServer.waitFor(() -> cache.isDownloaded(EPISODE2));
        shadowOf(Looper.getMainLooper()).idle();
        // The seek's 500 is read back after the download finishes, so downloading keeps the
        // episode's saved position.
        assertEquals(500, cache.getProgress(EPISODE2));
        File file = new File(cache.getFilePath(EPISODE2));
        assertTrue(file.isFile());
        // The menu is built and prepared by hand, as the action bar would do it, so item
        // visibility can be read.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // Waits until delete has removed both the file and the cache's record of it.
        TestServer.waitFor(() -> !file.exists() && !cache.isDownloaded(EPISODE2));
    }

    @Test
    public void withDownloadAsTheDefaultPlayDownloadsFirstAndThenPlays() throws Exception {
        // commit writes synchronously, so the screen opened next reads the download mode.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openSecondEpisode();
        // Registers the file the cache will write, named the way AudioCacheMap names it, so the
        // shadow player can prepare the local copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCacheDirectory() + "/" + new AudioCacheMap(1, null).createFileName(EPISODE2)),
                new ShadowMediaPlayer.MediaInfo(3000, 100));
        episode.findViewById(R.id.play).performClick();
        deliver();
        // Still stopped after play, because the download has to finish first.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        runDownloads();
        TestServer.waitFor(() -> cache.isDownloaded(EPISODE2));
        // The second delivery passes on what was started after the download, and playback then
        // runs from the cached file.
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.isPlayingCached());
    }
}
