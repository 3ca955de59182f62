/*
 * Keeps a playlist's tracks, its current index and a separate play order, and moves through them
 * by the repeat and shuffle rules. The items list and the order array are filled by the nested
 * classes: PlaylistBuilder builds both from track arrays, expanding remote M3U entries over HTTP,
 * and PlaylistLoader writes them to a JSON file and reads them back. Navigation maps a play
 * position to an item index through order only while shuffle is on and order covers every item;
 * otherwise a position and an index are the same. No method of the outer class adds items, so a
 * list comes from build() or load().
 */
package com.Evnotro.Dj2020;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current index, repeat and shuffle modes and the
 * metadata the playlist managers copy. In SHUFFLE mode next/previous walk a shuffled play order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreationMode { AUTOMATIC }

    /** Why the list advances: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identity of the list; also the asset folder of its asset tracks. */
    public String id;
    public String name;
    /**
     * build() sets this equal to path; it is saved and loaded separately from id.
     */
    public String folder;
    public String description, version, comment, author, category, created, modified, genre,
            artist, title, artwork, homepage;
    /** The track arrays the list was built from. */
    public String[] files, titles, descriptions, trackTypes;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    /** The screen the service notification reopens. */
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state when a screen handed this list to the service. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by the nested builder and loader; currentIndex and the entries of order are
     * indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The shuffled play order: order[k] is the index of the k-th item to play. */
    private int[] order = new int[0];
    /**
     * -1 means there is no current item; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    /** Called before comparing a service list with a newly loaded one; nothing to prepare. */
    public static void prepare() {
    }

    /** True when any entry of the types array is a remote playlist that must be expanded. */
    public static boolean isExpandable(final Context context, final int typesArray, final int filesArray) {
        final String[] types = context.getResources().getStringArray(typesArray);
        final String[] files = context.getResources().getStringArray(filesArray);
        // Only positions present in both arrays are checked, so extra entries in the longer array
        // are ignored.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key (uri) of the item at index. */
    public String getItemKey(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // A -1 argument never matches, even when there is no current item.
        return index != -1 && index == currentIndex;
    }

    /** The current item, null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        // Compares with isSameTrack; when a track appears twice, the first match wins.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.eq(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** Same list: the other one has the same id. */
    public boolean matches(final Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same list with the same tracks in the same order and the same current index. */
    public boolean isEqualTo(final Object other) {
        // Two lists with the same id and tracks still differ here when their current indexes
        // differ; the play order is not compared, which is what hasSameOrder does.
        if (!(other instanceof Playlist))
            return false;
        final Playlist playlist = (Playlist) other;
        if (!matches(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex)
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameTrack(playlist.items.get(i)))
                return false;
        return true;
    }

    /** Same shuffled play order. */
    public boolean hasSameOrder(final Playlist other) {
        // Element-by-element comparison of the play orders only; the repeat and shuffle modes are
        // not compared.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that starts with the current item. */
    public void shuffle() {
        // Collects every index except the current one; these are the ones that get shuffled.
        final List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                rest.add(i);
        Collections.shuffle(rest);
        // The current item goes first, so playing on from it reaches every other track before the
        // order ends; e.g. items 0-4 with current 2 give an order like [2, 4, 0, 3, 1]. With no
        // current item, every index is shuffled.
        if (isValidIndex(currentIndex))
            rest.add(0, currentIndex);
        // order always gets one slot per item, which isShuffled relies on.
        order = new int[rest.size()];
        for (int k = 0; k < order.length; k++)
            order[k] = rest.get(k);
    }

    /**
     * Moves to the next item in play order. A completed track repeats under ONE_TRACK; past the
     * last item the list wraps under ALL_TRACKS. Returns false (index unchanged) at the end of the
     * list otherwise, or when the list is empty.
     */
    public boolean moveToNext(final AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // ONE_TRACK repeats only when a track completes; a MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // playPosition is -1 when there is no current item, so next then starts at position 0.
        final int position = playPosition() + 1;
        // E.g. 3 sequential items with current 2: position 3 is past the end, so ALL_TRACKS goes
        // to index 0 and OFF returns false.
        if (position < items.size())
            currentIndex = indexAt(position);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = indexAt(0);
        else
            return false;
        return true;
    }

    /**
     * Moves to the previous item in play order; from the first item it wraps to the last under
     * ALL_TRACKS, and otherwise returns false with the index unchanged.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty())
            return false;
        // With no current item, position is -2, so previous goes to the last item only under
        // ALL_TRACKS.
        final int position = playPosition() - 1;
        if (position >= 0)
            currentIndex = indexAt(position);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = indexAt(items.size() - 1);
        else
            return false;
        return true;
    }

    private boolean isShuffled() {
        // The length check makes an order that does not cover every item fall back to sequential
        // positions instead of indexing out of range.
        return shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size();
    }

    private int indexAt(final int position) {
        // Maps a play position to an item index.
        return isShuffled() ? order[position] : position;
    }

    /** Position of the current item in play order; -1 when there is none. */
    private int playPosition() {
        if (!isValidIndex(currentIndex))
            return -1;
        if (!isShuffled())
            return currentIndex;
        // Linear search of the order; if the current index is missing from it, -1 is returned and
        // next starts over at position 0.
        for (int k = 0; k < order.length; k++)
            if (order[k] == currentIndex)
                return k;
        return -1;
    }

    /**
     * Builds a Playlist from the four track arrays: on the screen side from resources, on the
     * manager side (EXPAND) from String[], fetching each "playlist" entry's M3U list over HTTP and
     * putting its tracks in its place. The manager may cancel() a build from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * Used as both the connect and the read timeout of M3U fetches, in ms.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /** The list's id and asset folder. */
        public String path;
        public String name;
        public String description, version, comment, author, category, created, modified, genre,
                artist, title, artwork, homepage;
        public String[] files, titles, descriptions, trackTypes;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private enum State { PENDING, RUNNING, FINISHED }

        /**
         * volatile because cancel() and the state queries run on threads other than the one in
         * build().
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The connection of the fetch in progress, published so that cancel() can disconnect it
         * from another thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept; fields are set directly before build().
         */
        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * The four resource arrays are read and passed on as they are; their entries line up by
         * index.
         */
        public PlaylistBuilder addTracks(final Context context, final int filesArray, final int titlesArray,
                                         final int descriptionsArray, final int typesArray) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArray), resources.getStringArray(titlesArray),
                    resources.getStringArray(descriptionsArray), resources.getStringArray(typesArray));
        }

        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            // The arrays are stored by reference and later handed to the Playlist unchanged.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        /** Builds the list; null when cancelled. Fetching a remote list may take a while. */
        public Playlist build() {
            // Set before any work, so isRunning() is true while remote lists are fetched; finally
            // sets FINISHED even when the build is cancelled or fails.
            state = State.RUNNING;
            try {
                final Playlist playlist = new Playlist();
                playlist.id = path;
                playlist.folder = path;
                playlist.name = name;
                playlist.description = description;
                playlist.version = version;
                playlist.comment = comment;
                playlist.author = author;
                playlist.category = category;
                playlist.created = created;
                playlist.modified = modified;
                playlist.genre = genre;
                playlist.artist = artist;
                playlist.title = title;
                playlist.artwork = artwork;
                playlist.homepage = homepage;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                playlist.creationMode = creationMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.activityClassName = activityClassName;
                // A null files array gives an empty list; the other arrays may be shorter, and
                // entry() reads their missing entries as "".
                final int count = files == null ? 0 : files.length;
                // cancelled is checked for each entry and inside expand, so a cancel stops the
                // build between tracks or between M3U lines.
                for (int i = 0; i < count && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.PLAYLIST)
                        expand(playlist.items, files[i], entry(descriptions, i));
                    else
                        playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
                // Returning null drops any tracks gathered so far.
                if (cancelled)
                    return null;
                // The identity order comes first, so a sequential list still has a full-length
                // order; shuffle() below replaces it.
                playlist.order = new int[playlist.items.size()];
                for (int k = 0; k < playlist.order.length; k++)
                    playlist.order[k] = k;
                // shuffle() runs while currentIndex is still -1, so no item is held in first
                // place.
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                // Starts at the first play position: index 0 when sequential, order[0] when
                // shuffled; an empty list gets no current item.
                playlist.setCurrentIndex(playlist.items.isEmpty() ? -1 : playlist.indexAt(0));
                return playlist;
            } finally {
                state = State.FINISHED;
            }
        }

        private static String entry(final String[] array, final int index) {
            // A null array and an index past the end both give "".
            return array != null && index < array.length ? array[index] : "";
        }

        /** Adds one "url" item per line of the M3U list at uri; a failed fetch adds nothing. */
        private void expand(final List<AudioItem> items, final String uri, final String description) {
            try {
                final URL url = new URL(uri);
                // The connection is stored in the field before connecting, so a concurrent
                // cancel() can disconnect it.
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String trackTitle = null;
                    String line;
                    // cancelled is checked before each line is read, so a cancel ends the loop
                    // even if the server keeps sending.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        // The text after the first comma of an #EXTINF line becomes the title of
                        // the next uri line; e.g. "#EXTINF:123,Artist - Song" gives "Artist -
                        // Song".
                        if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1)
                            trackTitle = line.substring(line.indexOf(',') + 1).trim();
                        else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative entries are resolved against the list's own url, so a bare
                            // file name lands in the same directory as the list.
                            final String trackUri = new URL(url, line).toString();
                            // Without a title, the last path segment of the uri is used.
                            if (trackTitle == null || trackTitle.length() == 0)
                                trackTitle = trackUri.substring(trackUri.lastIndexOf('/') + 1);
                            items.add(new AudioItem(trackUri, trackTitle, description, AudioItem.TrackType.URL));
                            // Reset so that an #EXTINF titles only the uri line right after it.
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (final IOException e) {
                // A cancel makes the read fail, and such failures are not logged; a failed fetch
                // keeps any tracks already added from this list.
                if (!cancelled)
                    e.printStackTrace();
            } catch (final RuntimeException e) {
                // cancel() disconnecting under a blocked read may surface as any exception.
                if (!cancelled)
                    throw e;
            } finally {
                // Disconnects and clears the field, so a later cancel() has nothing to close.
                if (connection != null)
                    connection.disconnect();
                connection = null;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Stops a running build (also one waiting on the network); build() then returns null. */
        public void cancel() {
            // The flag is set before disconnecting, so the failure the disconnect causes is seen
            // as a cancel and not as an error.
            cancelled = true;
            // Read once into a local because expand may set the field to null at any moment.
            final HttpURLConnection active = connection;
            if (active != null)
                active.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a Playlist to a private JSON file with the time of saving, and loads it back. The
     * manager sets state to CANCELLED from another thread to drop a load in progress.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: other threads read it, and a manager may set CANCELLED directly.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * The list to save, or the list read back by load().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when unreadable. */
        public void load(final Context context, final String fileName) throws IOException {
            // setState leaves a CANCELLED loader as it is, so a loader cancelled before load()
            // reads nothing and returns at once.
            setState(LoaderState.RUNNING);
            try {
                // openFileInput reads from the app's private files directory and throws
                // FileNotFoundException when the file is absent, which the catch below marks
                // FAILED.
                final InputStream in = context.openFileInput(fileName);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs once per 8 KB chunk.
                    while (state != LoaderState.CANCELLED && (count = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                // A cancelled load returns without an exception and leaves playlist and timestamp
                // as they were.
                if (state == LoaderState.CANCELLED)
                    return;
                // A missing timestamp or other required key throws JSONException, which is
                // reported as an IOException with the FAILED state.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoaderState.FINISHED);
            } catch (final IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (final JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(final Context context) {
            // The context is not used; this returns the constructor's playlist until a load
            // finishes.
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(final Context context, final String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // The same timestamp is kept in the field and written to the file.
                timestamp = System.currentTimeMillis();
                final JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of this name.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.FINISHED);
            } catch (final IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (final JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Moves to a new state unless cancelled, which is final. */
        private synchronized void setState(final LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Keys for the text fields, in the same order as texts() returns the values; both lists
         * must change together or fields land under the wrong keys.
         */
        private static final String[] TEXT_FIELDS = {"id", "name", "folder", "description", "version",
                "comment", "author", "category", "created", "modified", "genre", "artist", "title",
                "artwork", "homepage", "activityClassName"};

        private static String[] texts(final Playlist p) {
            return new String[]{p.id, p.name, p.folder, p.description, p.version, p.comment, p.author,
                    p.category, p.created, p.modified, p.genre, p.artist, p.title, p.artwork, p.homepage,
                    p.activityClassName};
        }

        private static JSONObject toJson(final Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            final String[] values = texts(p);
            for (int i = 0; i < TEXT_FIELDS.length; i++)
                json.putOpt(TEXT_FIELDS[i], values[i]);
            json.put("creationMode", p.creationMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            // currentIndex and the order array are saved so that a loaded list resumes at the same
            // track in the same shuffle order.
            json.put("currentIndex", p.currentIndex);
            final JSONArray order = new JSONArray();
            for (final int index : p.order)
                order.put(index);
            json.put("order", order);
            final JSONArray items = new JSONArray();
            for (final AudioItem item : p.items) {
                final JSONObject o = new JSONObject();
                o.putOpt("uri", item.uri);
                o.putOpt("title", item.title);
                o.putOpt("description", item.description);
                o.put("type", item.type.name());
                o.putOpt("album", item.album);
                o.putOpt("artist", item.artist);
                o.putOpt("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            final String[] v = new String[TEXT_FIELDS.length];
            for (int i = 0; i < v.length; i++)
                v[i] = json.has(TEXT_FIELDS[i]) ? json.getString(TEXT_FIELDS[i]) : null;
            p.id = v[0]; p.name = v[1]; p.folder = v[2]; p.description = v[3]; p.version = v[4];
            p.comment = v[5]; p.author = v[6]; p.category = v[7]; p.created = v[8]; p.modified = v[9];
            p.genre = v[10]; p.artist = v[11]; p.title = v[12]; p.artwork = v[13]; p.homepage = v[14];
            p.activityClassName = v[15];
            // Modes are stored by enum constant name, so renaming a constant makes files written
            // earlier fail to load.
            p.creationMode = CreationMode.valueOf(json.getString("creationMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                // optString with a null fallback keeps absent fields null instead of turning them
                // into strings.
                final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // The order is taken as saved and not checked against the item count; isShuffled
            // ignores it when the lengths differ.
            final JSONArray order = json.getJSONArray("order");
            p.order = new int[order.length()];
            for (int k = 0; k < p.order.length; k++)
                p.order[k] = order.getInt(k);
            // setCurrentIndex turns a saved index outside the loaded items into -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
