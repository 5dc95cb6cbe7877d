/*
 * Holds a list of audio items and the logic for moving through them. A Playlist keeps its items
 * and a current index that stays -1 or valid, and moveToNext and moveToPrevious change that index
 * according to the play order and repeat mode. PlaylistBuilder creates a Playlist from parallel
 * resource arrays, fetching and parsing an RSS feed for each PODCAST track, and can be cancelled
 * from another thread while it reads. PlaylistLoader saves a Playlist to a private JSON file with
 * a timestamp and reads it back.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current track, a play order and a repeat mode.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ChangeSource { MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    /**
     * Created lazily and shared by all playlists; moveToNext calls init() itself, so shuffling
     * works even when init() was never called.
     */
    private static Random random;

    String id;
    String title;
    String author;
    String imageUrl;
    String description;
    String link;
    String folder = "";
    String className;           // the episode screen that shows this list
    String classNameHint = "";  // a part of that screen's class name
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    ChangeSource changeSource = ChangeSource.MANUAL;
    /**
     * EpisodeAdapter reads this together with the current index to label the current row as
     * playing or paused.
     */
    AudioService.PlaybackStatus playbackStatus = AudioService.PlaybackStatus.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any index outside the list into -1, and the
     * move methods assign only positions inside it.
     */
    private int currentIndex = -1;

    /**
     * Prepares the random source of the shuffle order.
     */
    static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when one of the tracks is a feed that expands into episodes.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Stops at the end of the shorter array; a type name that is not an AudioItem.Type
        // constant makes valueOf throw IllegalArgumentException, and a PODCAST entry with an empty
        // file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at the index, or null for an index outside the list
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // The -1 check makes isCurrent(-1) false even while no track is current.
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.isSameAs, while indexOfUri compares uri strings; both return
            // the first match.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever its items.
     */
    boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another playlist whose id is null.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameAs(Playlist other) {
        // Identity only: two playlists with equal contents are not the same.
        return this == other;
    }

    /**
     * Moves to the track before the current one; with repeat-all the first track wraps to the last.
     * @return true if the current track changed
     */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From index -1 or 0 only repeat-all moves, to the last item; e.g. three items at index 0
        // with repeat off return false and leave index 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track after the current one, in the play order. A finished track is played again
     * with repeat-one; the last track wraps to the first with repeat-all.
     * @return true if there is a track to play next
     */
    boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one applies only to a finished track; a MANUAL skip moves on as it would in the
        // other modes, and with no current track a track is picked below.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (playOrder == PlayOrder.SHUFFLE) {
            // Shuffle may pick the current index again and never reaches an end, whatever the
            // repeat mode.
            init();
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from tracks; feed tracks are expanded into their episodes, read from the
     * feed over HTTP. build() runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {
        /**
         * NEW turns into STARTED when build() begins, and RUNNING is set when a feed read begins
         * and stays until the end. DONE and FAILED end a build. CANCELLED is set by cancel() from
         * any thread and is checked before each track and before DONE.
         */
        private enum State { NEW, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        String name;                // the playlist id
        String title;
        ChangeSource changeSource = ChangeSource.MANUAL;
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String episodeActivity;
        String author;
        String imageUrl;
        String description;
        String link;

        /**
         * Each entry holds file, title, description and type name, in that order, as build() reads
         * them.
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * Volatile because cancel() and the state queries run on threads other than the one
         * running build().
         */
        private volatile State state = State.NEW;
        /**
         * Set only while a feed is being read, so cancel() can disconnect it and make the blocked
         * read fail.
         */
        private volatile HttpURLConnection connection;

        PlaylistBuilder(Context context) {
            // The title defaults to the app name and the id stays null, so isSamePlaylist never
            // matches such a playlist.
            title = context.getString(R.string.app_name);
        }

        PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The other three arrays must be at least as long as files, or
            // ArrayIndexOutOfBoundsException is thrown; nothing is parsed or fetched here.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
            }
            return this;
        }

        /**
         * @return the playlist, or null when a feed could not be read or the build was cancelled
         */
        Playlist build() {
            // A cancel() made before build() is not overwritten, so build() returns null without
            // reading anything.
            if (state == State.NEW) {
                state = State.STARTED;
            }
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.changeSource = changeSource;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.className = episodeActivity;
            if (name != null) {
                // The hint is the id up to its first slash: "sermons/part2" gives "sermons", and
                // an id without a slash is used whole.
                playlist.classNameHint = name.split("/")[0];
            }
            for (String[] track : tracks) {
                if (state == State.CANCELLED) {
                    return null;
                }
                // An unknown type name throws IllegalArgumentException, which is not caught here.
                AudioItem.Type type = AudioItem.Type.valueOf(track[3]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        // Episodes are appended where the feed's track stands, so feeds and single
                        // tracks keep the order of the arrays.
                        readFeed(track[0], playlist);
                    } catch (IOException | XmlPullParserException e) {
                        // A failure caused by cancel() disconnecting the connection keeps
                        // CANCELLED and does not become FAILED.
                        if (state != State.CANCELLED) {
                            state = State.FAILED;
                        }
                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(type, track[0], track[1], track[2]));
                }
            }
            // Catches a cancel during the last track, and also one made before a build with no
            // tracks.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
            state = State.RUNNING;
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // Without namespace processing, prefixed names such as "itunes:author" arrive as
                // the literal tag names the switches below compare against.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the XML declaration or
                // the stream.
                parser.setInput(conn.getInputStream(), null);
                parseFeed(parser, playlist);
            } finally {
                // The field is cleared on every exit, so a later cancel() finds no connection to
                // close.
                conn.disconnect();
                connection = null;
            }
        }

        private static void parseFeed(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException {
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // The end of an item is handled before the start-tag filter, which would skip
                // END_TAG events; an item whose enclosure URL is empty is dropped.
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (item != null && item.uri.length() > 0) {
                        playlist.items.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    item = new AudioItem();
                } else if ("enclosure".equals(tag) && item != null) {
                    String url = parser.getAttributeValue(null, "url");
                    item.uri = url != null ? url : "";
                } else if ("itunes:image".equals(tag) && item == null) {
                    playlist.imageUrl = parser.getAttributeValue(null, "href");
                } else if (item != null) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop carries on after the element.
                    switch (tag) {
                        case "title": item.title = parser.nextText().trim(); break;
                        case "description": item.description = parser.nextText().trim(); break;
                        case "pubDate": item.pubDate = parser.nextText().trim(); break;
                        case "itunes:author": item.author = parser.nextText().trim(); break;
                        case "category": item.category = parser.nextText().trim(); break;
                        case "itunes:duration": item.duration = parseDuration(parser.nextText().trim()); break;
                        default: break;
                    }
                } else if (parser.getDepth() == 3) {    // rss > channel > tag
                    switch (tag) {
                        case "title": if (playlist.title == null) playlist.title = parser.nextText().trim(); break;
                        case "description": if (playlist.description == null) playlist.description = parser.nextText().trim(); break;
                        case "link": if (playlist.link == null) playlist.link = parser.nextText().trim(); break;
                        case "itunes:author": if (playlist.author == null) playlist.author = parser.nextText().trim(); break;
                        default: break;
                    }
                }
            }
        }

        /**
         * "1:02:03", "2:03" or "123" to seconds; 0 when it can't be read.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // E.g. "1:02:03" gives 1, then 1*60+2=62, then 62*60+3=3723; any part that is not
                // a number, an empty text included, gives 0.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Disconnecting makes a blocked read throw, and build() then returns null because the
         * state is already CANCELLED.
         */
        void cancel() {
            state = State.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Package-private and volatile so a caller on another thread can set CANCELLED while
         * read() copies the file.
         */
        volatile LoaderState state = LoaderState.IDLE;
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void read(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at the end of the stream or at the first chunk after a cancel; a cancelled
                // read returns with the previous playlist and savedTimeMillis unchanged.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // savedTime, id, repeatMode and playOrder, and each item's type, uri and title,
                // are required; a missing one or an unknown enum name sets FAILED instead of
                // throwing.
                savedTimeMillis = json.getLong("savedTime");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            byte[] data;
            try {
                // Stores the playlist given to the constructor, or the one loaded by a successful
                // read().
                JSONObject json = toJson(playlist);
                // The timestamp is taken before the file is written, and is kept in
                // savedTimeMillis as well as in the JSON.
                savedTimeMillis = System.currentTimeMillis();
                json.put("savedTime", savedTimeMillis);
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                // A JSON failure sets FAILED and is thrown as an IOException; an I/O failure while
                // writing is thrown as it is.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            state = LoaderState.DONE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // org.json drops a key whose value is null, so null fields are absent from the file
            // and optString reads them back as null. changeSource and playbackStatus are not
            // stored, so a loaded playlist has their defaults.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                    .put("link", playlist.link).put("folder", playlist.folder)
                    .put("className", playlist.className).put("classNameHint", playlist.classNameHint)
                    .put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("pubDate", item.pubDate)
                        .put("author", item.author).put("category", item.category)
                        .put("duration", item.duration));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", "");
            playlist.className = json.optString("className", null);
            playlist.classNameHint = json.optString("classNameHint", "");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")), o.getString("uri"),
                        o.getString("title"), o.optString("description", null));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.pubDate = o.optString("pubDate", null);
                item.author = o.optString("author", null);
                item.category = o.optString("category", null);
                // 0 when the duration is absent.
                item.duration = o.optInt("duration");
                playlist.items.add(item);
            }
            // A saved index outside the loaded items becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
