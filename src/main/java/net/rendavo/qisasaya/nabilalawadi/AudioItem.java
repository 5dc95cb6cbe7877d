/*
 * Describes one playable source with its type, URI, title and optional metadata, and moves between
 * components as a Parcelable. The predicates decide how it is handled: remote URIs are recognised
 * by scheme, live streams by type, and only remote items that are not live count as downloadable.
 * Two items are the same when both URI and title match.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode, a live stream, a bundled asset or a local file.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of source. Its names are the values of the podcasts' track_types arrays.
     */
    public enum Type {
        REMOTE,         // an episode file on a web server
        LIVE_STREAM,    // an endless stream
        PODCAST,        // an RSS feed, expanded into its episodes
        ASSET,          // a file bundled in the app's assets
        FILE;           // a file on the device

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * With these defaults, an item made with no arguments is REMOTE with an empty uri and title,
     * which is what empty() returns.
     */
    Type type = Type.REMOTE;
    String uri = "";
    String title = "";
    String description;
    String artist;
    String album;
    String year;
    String pubDate;
    String author;
    String category;
    int duration;   // seconds, 0 when unknown

    AudioItem() {
    }

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    /**
     * Also true when both are null; a null on one side only gives false.
     */
    static boolean sameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isLocalFile() {
        // Counts ASSET as well as FILE, while isAsset and isEmbedded count only ASSET.
        return type == Type.FILE || type == Type.ASSET;
    }

    boolean isLive() {
        return type.isLiveStream();
    }

    /**
     * Bundled in the app itself, so there is nothing to download.
     */
    boolean isEmbedded() {
        return type == Type.ASSET;
    }

    /**
     * For example, a LIVE_STREAM with an https URI is remote but gives false, while a REMOTE item
     * with an https URI gives true.
     */
    boolean isDownloadable() {
        return isRemote() && !isLive();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written by enum name and read back with valueOf, and the order of these
        // writes must match createFromParcel exactly.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(category);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so type, uri, title and description are read
            // in the order they were written.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.author = in.readString();
            item.category = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
