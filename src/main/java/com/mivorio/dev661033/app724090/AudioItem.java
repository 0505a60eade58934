/*
 * Holds one playlist track as non-null strings by default plus its TrackType, and derives rules
 * from them. A track counts as remote when its url is an http or https address, and as cacheable
 * when it is a FILE that is also remote. Two items are the same track when type, url and title
 * match. Items pass between components as a Parcelable packed into one string array, whose order
 * writeToParcel and CREATOR must keep in step.
 */
package com.mivorio.dev661033.app724090;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kinds of track that a screen's track_types array names, in lower case. */
    public enum TrackType {
        /** A live stream: it has no end, so it is neither cached nor given tags. */
        STREAM,
        /** A file of the app's assets, in the playlist's folder. */
        ASSET,
        /** A file on a web server. */
        FILE,
        /** A podcast feed: the playlist expands it into its episodes' files. */
        FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        public static TrackType of(String code) {
            // Trims and upper-cases in Locale.US, so " feed " gives FEED under any device locale;
            // an unknown code throws IllegalArgumentException and a null one NullPointerException.
            return valueOf(code.trim().toUpperCase(Locale.US));
        }
    }

    public String title = "";
    public String description = "";
    public String url = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    /**
     * Nulls are stored as given; isRemote and isSameAs then throw on a null url or title.
     */
    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /** The track has an address on the web that can be shared. */
    public boolean isRemote() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public boolean isCacheable() {
        // A STREAM at an https url is not cacheable, and neither is a FILE with a relative path.
        return type == TrackType.FILE && isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Artist, album, year and description play no part, so retagged copies still match.
        return other != null && type == other.type && url.equals(other.url) && title.equals(other.title);
    }

    /** A track that matches no row. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls match; a null and a non-null item never do, whichever side the null is on.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order title, description, url, artist, album, year, type name must match the indexes
        // 0 to 6 read in createFromParcel.
        out.writeStringArray(new String[]{title, description, url, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // valueOf, not of, because the value was written with name() and is already exact.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[6]));
            item.artist = fields[3];
            item.album = fields[4];
            item.year = fields[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
