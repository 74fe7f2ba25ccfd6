/*
 * An ordered list of AudioItems with a current index, the repeat and shuffle modes that decide
 * what comes next, and the builders that make one: PlaylistBuilder from the four string arrays of
 * a screen (files, titles, descriptions, track types), PlaylistExpander likewise but resolving the
 * feed entries over HTTP into their episodes, and PlaylistLoader saving and loading it as JSON in
 * an app-private file.
 */
package com.mivorio.dev137436.app374479;

import android.content.ContentValues;
import android.content.Context;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Position is kept in currentIndex, -1 for none; lookups through getItem and idAt return null for
 * any index outside the list instead of throwing.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** Whether the entries were made by the app from its resources or chosen by the user. */
    public enum SourceType
    {
        AUTOMATIC, MANUAL
    }

    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /**
     * One generator shared by every playlist's shuffle picks.
     */
    private static final Random RANDOM = new Random();

    public String id = "";
    public String folder = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    public String link = "";
    /** The screen that shows one of the playlist's items. */
    public String detailActivityClassName = "";
    public SourceType sourceType = SourceType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Entries in play order; only add() appends, and within this class nothing removes or reorders
     * them.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current entry; setCurrentIndex maps any out-of-range index back to -1.
     */
    private int currentIndex = -1;

    /** Nothing is kept between playlists; there is no state to prepare before comparing them. */
    public static void initialize()
    {
    }

    /** True when a track type of the arrays names a feed, whose entries must be fetched. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Parses each token of the types array with AudioItem.SourceType.fromToken and stops at
        // the first FEED.
        for (String type : context.getResources().getStringArray(typesRes))
        {
            if (AudioItem.SourceType.fromToken(type) == AudioItem.SourceType.FEED)
                return true;
        }
        return false;
    }

    /** The same playlist, by id. */
    public boolean isSameAs(Playlist other)
    {
        // Compares ids only, so two playlists with the same id but different entries count as the
        // same; a null other gives false.
        return other != null && id.equals(other.id);
    }

    /** The same playlist at the same position. */
    public boolean matches(Object other)
    {
        // Beyond the id, the current index and the size must agree: the same id at index 2 with 10
        // entries does not match index 2 with 11 entries.
        return other instanceof Playlist && isSameAs((Playlist) other) && ((Playlist) other).currentIndex == currentIndex
                && ((Playlist) other).size() == size();
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Out-of-range values, negatives included, reset to -1 rather than being clamped.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** True for the current track, which the pause, stop and rewind items act on. */
    public boolean canPlayIndex(int index)
    {
        // An index of -1 never qualifies, even when currentIndex is -1, because isValidIndex
        // rejects it.
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Uses AudioItem.isSameAs and returns the first match; indexOfId compares the url
            // string exactly instead.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfId(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).url.equals(url))
                return i;
        }
        return -1;
    }

    /** The key an entry has in the audio cache: its url. */
    public String idAt(int index)
    {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    void add(AudioItem item)
    {
        items.add(item);
    }

    public void previous()
    {
        // Wraps backwards and ignores repeat and shuffle: with 5 entries, current 0 or -1 moves to
        // 4; an empty list leaves the index alone.
        if (!items.isEmpty())
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }

    /**
     * Moves to the next entry: a random other one when shuffling, else the following one. A track
     * that completed under ONE_TRACK stays current; past the end, a manual advance and ALL_TRACKS
     * start over, anything else stops there. Returns false when there is nothing to play next.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // A completed track under ONE_TRACK keeps its index, and the result is true only if there
        // is a current track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        int next;
        // Shuffle draws until the pick differs from currentIndex; with a single entry that loop
        // could not end, so a one-entry list falls back to the sequential step. A random pick is
        // always below size, so the wrap-around below only happens when stepping sequentially.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1)
        {
            do
            {
                next = RANDOM.nextInt(items.size());
            }
            while (next == currentIndex);
        }
        else
            next = currentIndex + 1;
        // For example size 3, current 2, next 3: a completed track without ALL_TRACKS returns
        // false with the index still 2, while a MANUAL advance or ALL_TRACKS wraps to 0.
        if (next >= items.size())
        {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    static AudioItem createItem(String file, String title, String description, String type)
    {
        // The AudioItem constructor takes the title before the file, the reverse of this method's
        // parameters.
        return new AudioItem(title, file, description, AudioItem.SourceType.fromToken(type));
    }

    public static class PlaylistBuilder
    {
        public String folder = "";
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId = "";
        public String detailActivityClassName = "";
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder setResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            // The four arrays are parallel: build() indexes titles, descriptions and types by the
            // files index, so each must be at least as long as files or build throws
            // ArrayIndexOutOfBoundsException.
            files = context.getResources().getStringArray(filesRes);
            titles = context.getResources().getStringArray(titlesRes);
            descriptions = context.getResources().getStringArray(descriptionsRes);
            types = context.getResources().getStringArray(typesRes);
            return this;
        }

        /**
         * Copies the builder's settings; the playlist's title, description, author, image and link
         * keep their empty defaults and its current index stays -1.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.folder = folder;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailActivityClassName = detailActivityClassName;
            for (int i = 0; i < files.length; i++)
                playlist.add(createItem(files[i], titles[i], descriptions[i], types[i]));
            return playlist;
        }
    }

    /** Builds a playlist from the arrays, fetching each feed entry and adding its episodes. */
    public static class PlaylistExpander
    {
        public String description = "";
        public String author = "";
        public String imageUrl = "";
        public String link = "";
        private final Playlist playlist = new Playlist();
        /**
         * volatile so another thread can poll isRunning or call cancel while addTracks runs;
         * addTracks does blocking HTTP reads, which Android does not allow on the main thread.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by the first feed that cannot be read; it stops the remaining entries and makes
         * build() return null.
         */
        private boolean failed;

        public PlaylistExpander(String id, String title)
        {
            playlist.id = id;
            playlist.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            running = true;
            // Non-feed entries are added as they are; a feed entry is replaced by its episodes in
            // feed order, so [file, feed with 3 episodes, file] gives 5 entries. Cancelling or a
            // failure stops the loop, and entries already added stay.
            for (int i = 0; i < files.length && !cancelled && !failed; i++)
            {
                AudioItem entry = createItem(files[i], titles[i], descriptions[i], types[i]);
                if (entry.source != AudioItem.SourceType.FEED)
                    playlist.add(entry);
                else
                {
                    try
                    {
                        for (AudioItem episode : fetchFeed(entry.url))
                            playlist.add(episode);
                    }
                    catch (IOException | XmlPullParserException e)
                    {
                        failed = true;
                    }
                }
            }
            running = false;
            return this;
        }

        /** The feed's items that have an enclosure: title, date, description, duration and image. */
        private static List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException
        {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags such as itunes:image and itunes:duration are
                // reported with the prefix in getName, which is what the name checks below compare
                // against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                ContentValues item = null;
                StringBuilder text = new StringBuilder();
                // Tags outside an item are ignored. Inside one, enclosure's url and itunes:image's
                // href are taken from attributes at the start tag; for any other element, its end
                // tag stores the collected text under the tag name, keeping only the first
                // occurrence of each name.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG)
                    {
                        // Text is cleared at every start tag, so an element's stored text is only
                        // what follows its last opening tag: <title>Ep 1</title> stores "Ep 1".
                        text.setLength(0);
                        if (name.equals("item"))
                            item = new ContentValues();
                        else if (item != null && name.equals("enclosure"))
                            item.put("url", parser.getAttributeValue(null, "url"));
                        else if (item != null && name.equals("itunes:image"))
                            item.put("image", parser.getAttributeValue(null, "href"));
                    }
                    else if (event == XmlPullParser.TEXT)
                        text.append(parser.getText());
                    else if (event == XmlPullParser.END_TAG && item != null)
                    {
                        if (name.equals("item"))
                        {
                            // An item without an enclosure url has nothing to play and is dropped.
                            if (item.containsKey("url"))
                                episodes.add(createEpisode(item));
                            item = null;
                        }
                        else if (!item.containsKey(name))
                            item.put(name, text.toString().trim());
                    }
                }
            }
            finally
            {
                // Runs after the stream has closed, whether parsing finished or threw.
                connection.disconnect();
            }
            return episodes;
        }

        private static AudioItem createEpisode(ContentValues item)
        {
            AudioItem episode = new AudioItem(item.getAsString("title"), item.getAsString("url"),
                    item.containsKey("description") ? item.getAsString("description") : "", AudioItem.SourceType.REMOTE);
            // A null result from RssService.parseFeedDate leaves year as the constructor set it.
            Date published = RssService.parseFeedDate(item.getAsString("pubDate"));
            if (published != null)
                episode.year = FeedDateUtils.format(published);
            if (item.containsKey("image"))
                episode.imageUrl = item.getAsString("image");
            if (item.containsKey("itunes:duration"))
            {
                try
                {
                    // The colon-separated parts are folded in base 60 onto the current duration;
                    // starting from 0, "1:02:03" gives (1*60+2)*60+3 = 3723 and "45" gives 45.
                    for (String part : item.getAsString("itunes:duration").split(":"))
                        episode.duration = episode.duration * 60 + Integer.parseInt(part.trim());
                }
                catch (NumberFormatException e)
                {
                    // an empty or unreadable duration leaves the episode without one
                    episode.duration = 0;
                }
            }
            return episode;
        }

        /** The expanded playlist; null when a feed could not be read. */
        public Playlist build()
        {
            // One unreadable feed discards the whole expansion, whereas a cancelled run still
            // returns the entries added before it stopped.
            if (failed)
                return null;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            return playlist;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isPending()
        {
            return false;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's private files. */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so other threads can poll it; PENDING until the first load or save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in milliseconds. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            // getFileStreamPath resolves in the same private files directory that openFileOutput
            // in save writes to, so a name that was saved can be loaded.
            File file = context.getFileStreamPath(filename);
            if (!file.isFile())
            {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(filename);
            }
            lastModified = file.lastModified();
            // The buffer is sized from the file length and the loop repeats because a single read
            // may return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file))
            {
                int read = 0;
                while (read < data.length)
                    read += in.read(data, read, data.length - read);
                playlist = fromJson(new JSONObject(new String(data, "UTF-8")));
                // Moves to DONE only if nothing else changed the state during the read, so a state
                // set meanwhile by another thread is kept.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                // JSON errors are marked FAILED and rethrown as IOException, so callers handle a
                // single exception type.
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // UTF-8 on both sides, so load decodes exactly what save wrote.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                // Repeat mode, shuffle mode, current index and player state are not written, so a
                // loaded playlist comes back with their defaults.
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("url", item.url).put("description", item.description)
                        .put("imageUrl", item.imageUrl).put("duration", item.duration).put("source", item.source.name()));
            }
            // These key names must match the ones fromJson reads.
            return new JSONObject().put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                    .put("link", playlist.link).put("detailActivityClassName", playlist.detailActivityClassName).put("sourceType", playlist.sourceType.name()).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            // Every key is required: getString throws JSONException when one is missing, which
            // load turns into an IOException.
            playlist.id = json.getString("id");
            playlist.folder = json.getString("folder");
            playlist.title = json.getString("title");
            playlist.description = json.getString("description");
            playlist.author = json.getString("author");
            playlist.imageUrl = json.getString("imageUrl");
            playlist.link = json.getString("link");
            playlist.detailActivityClassName = json.getString("detailActivityClassName");
            playlist.sourceType = SourceType.valueOf(json.getString("sourceType"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.getString("title"), item.getString("url"), item.getString("description"),
                        AudioItem.SourceType.valueOf(item.getString("source")));
                audioItem.artist = item.getString("artist");
                audioItem.album = item.getString("album");
                audioItem.year = item.getString("year");
                audioItem.imageUrl = item.getString("imageUrl");
                // getInt also accepts a number written as a string and throws JSONException when
                // the value is not numeric.
                audioItem.duration = item.getInt("duration");
                playlist.add(audioItem);
            }
            return playlist;
        }
    }
}
