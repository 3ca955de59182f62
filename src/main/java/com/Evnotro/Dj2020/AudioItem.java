/*
 * Value holder for a track that is passed between screens and into intents as a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order: uri, title,
 * description, type name, album, artist, year.
 */
package com.Evnotro.Dj2020;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset file, a remote file, a live stream or a remote M3U
 * list still to be expanded. Parcelable, so screens can keep it in saved state and in intents.
 */
public class AudioItem implements Parcelable {

    /** The track type keyword of the Audio6189NN_track_types arrays. */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        /** Parses a keyword such as "asset" or "stream"; unknown keywords are assets. */
        public static TrackType parse(final String keyword) {
            // The match ignores case after trimming; for example " Stream " gives STREAM. A null
            // keyword is compared as an empty string, which matches no name.
            for (final TrackType type : values())
                if (type.name().equalsIgnoreCase(keyword == null ? "" : keyword.trim()))
                    return type;
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * album, artist and year are not set by the constructor and stay null until assigned.
     */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(final Parcel in) {
        // Reads in exactly the order writeToParcel writes. The type goes through valueOf, so a
        // parcel with a null or unknown type name throws.
        this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        this.album = in.readString();
        this.artist = in.readString();
        this.year = in.readString();
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Null-safe {@link #isSameTrack}: two nulls are the same. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    /** Same location, type and title. */
    public boolean isSameTrack(final AudioItem other) {
        // description, album, artist and year are ignored, so new tags do not make a track count
        // as different.
        return other != null && eq(uri, other.uri) && type == other.type && eq(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote item (file, stream or list): its uri is a web address. */
    public boolean isUrl() {
        return type != TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    static boolean eq(final Object a, final Object b) {
        // Null-tolerant equality used by isSameTrack for uri and title.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // Written as the enum name, which the Parcel constructor turns back into the type with
        // valueOf. type must not be null here, or name() throws.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }
}
