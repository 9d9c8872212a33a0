/*
 * Describes a single playlist track and carries it between components as a Parcelable. The
 * constructor turns null text fields into empty strings, so comparisons and toString can call
 * methods on them directly. TrackType decides how AudioService opens the track and whether the
 * track can be cached. Parceling writes the type's enum name and reads it back through
 * TrackType.parse.
 */
package daldetra.chariya.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's asset
 * folder ({@link Playlist#folder}); for the other types it is the full URL.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; {@link #parse} reads the strings of a screen's types array. */
    public enum TrackType {
        /** A file bundled in the app's assets ("asset"). */
        ASSET,
        /** A file on a server that can be streamed or downloaded ("url"). */
        URL,
        /** A Shoutcast live stream ("shoutcast"); it has no end and cannot be cached. */
        SHOUTCAST;

        public boolean isLiveStream() {
            return this == SHOUTCAST;
        }

        /** The string stored in resource arrays and saved playlists. */
        public String toTypeString() {
            // A fixed locale keeps the result independent of the device's language settings.
            return name().toLowerCase(java.util.Locale.US);
        }

        /**
         * Reads "asset", "url" or "shoutcast" (any case). A blank or unknown string is inferred
         * from the uri: one with a scheme ("http://...") is a URL, anything else an asset.
         */
        public static TrackType parse(String type, String uri) {
            if (type != null) {
                // Example: " Url " trims and upper-cases to "URL" and matches URL; "mp3" matches
                // no name and falls through to the uri test.
                String t = type.trim().toUpperCase(java.util.Locale.US);
                for (TrackType value : values()) {
                    if (value.name().equals(t)) {
                        return value;
                    }
                }
            }
            return uri.contains("://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String album, String artist,
            String year, TrackType type) {
        this.uri = uri;
        // Only uri and type are kept exactly as passed; the text fields are never null afterwards.
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.year = year != null ? year : "";
        this.type = type;
    }

    /** The shared item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a file on a server can go to the offline cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** Whether the share text should carry the uri: true for URLs and streams, not for assets. */
    public boolean hasShareableUri() {
        return !isAsset();
    }

    /** The same track: same type, uri and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are not compared, so two items that differ only
        // there count as the same track.
        return other != null && (other == this
                || (type == other.type && uri.equals(other.uri) && title.equals(other.title)));
    }

    /** Null-safe {@link #isSameAs}: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public String toString() {
        // An untitled track shows its uri rather than an empty string.
        return title.length() > 0 ? title : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The enum name is written, not toTypeString; parse accepts both because it ignores case.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The uri is read first into a local so it can also be passed to parse, which needs it
            // when the type string matches no name.
            String uri = in.readString();
            return new AudioItem(uri, in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.parse(in.readString(), uri));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
