/*
 * Robolectric tests of a Playlist built from the radio resource arrays. They cover the item kinds,
 * how advance and previous move the current index under each repeat mode, and a save to JSON with
 * a load back.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist radioPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).setResources(context, R.array.Radio67912_track_files,
                R.array.Radio67912_track_titles, R.array.Radio67912_track_descriptions, R.array.Radio67912_track_types);
        // Set on the builder before build, so the playlist carries this id and folder.
        builder.playlistId = "radio";
        builder.folder = "Radio67912/radio_playlist_2";
        return builder.build();
    }

    @Test
    public void trackTypesAndRepeatModesDecideWhatComesNext() {
        Playlist playlist = radioPlaylist();
        assertTrue(playlist.getItem(0).source.isLive());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).isAsset());
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio67912_track_types, R.array.Radio67912_track_files));

        playlist.setCurrentIndex(2);
        // Index 2 is the last of three items, so a completed track under the playlist's starting
        // repeat mode has nothing next.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK advances onto the same track, so the index stays 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from 0 wraps back to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = radioPlaylist();
        // Changed before saving, so the load shows that edited fields survive, not only the
        // resource values.
        playlist.getItem(1).duration = 125;
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(3, loaded.size());
        assertEquals("Harbour Bells", loaded.getItem(1).title);
        assertEquals(125, loaded.getItem(1).duration);
        assertTrue(loaded.getItem(2).isAsset());
    }
}
