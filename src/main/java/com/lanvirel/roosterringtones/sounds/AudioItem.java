/*
 * Describes one playlist track as public fields plus a Source, and moves it between components as
 * a Parcelable. There are two kinds of equality. equals() and hashCode() compare every field
 * exactly, while isSameTrack() compares only the uris after normalizeUri(), ignoring case. The
 * parcel constructor reads the fields in the order writeToParcel() writes them.
 */
package com.lanvirel.roosterringtones.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: its title, where it comes from and the tags shown by share and track
 * info.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names, in any case, are the values of the track_types arrays
     * and of the saved playlist file.
     */
    public enum Source {
        ASSET, DOWNLOAD, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        public boolean isAsset() {
            return this == ASSET;
        }

        /**
         * An unknown or missing type is taken as a downloadable file.
         */
        public static Source fromType(String type) {
            if (type != null) {
                for (Source source : values()) {
                    // Matching trims the type and ignores case, so " live " gives LIVE, while
                    // "mp3" or null falls through to DOWNLOAD.
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return DOWNLOAD;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String uri, String description, Source source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        // A null source is stored as DOWNLOAD, the same default Source.fromType uses.
        this.source = (source != null) ? source : Source.DOWNLOAD;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf needs the exact enum name, which writeToParcel writes with name().
        source = Source.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUri() {
        return (uri != null) && (uri.length() > 0);
    }

    public boolean isAsset() {
        return source.isAsset();
    }

    public boolean isDownloadable() {
        return (source == Source.DOWNLOAD) && (uri != null)
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Trims the uri, lower-cases its scheme and host and drops a trailing "/", so that
     * "HTTP://Example.com/a.mp3 " and "http://example.com/a.mp3" compare equal. null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String res = uri.trim();
        int schemeEnd = res.indexOf("://");
        // schemeEnd > 0 requires a scheme before "://". Without one, as in "sounds/a.mp3/", only
        // the trailing slashes are removed, giving "sounds/a.mp3".
        if (schemeEnd > 0) {
            int hostEnd = res.indexOf('/', schemeEnd + 3);
            if (hostEnd == -1) {
                hostEnd = res.length();
            }
            res = res.substring(0, hostEnd).toLowerCase() + res.substring(hostEnd);
        }
        while (res.endsWith("/")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // equalsIgnoreCase also ignores case in the path that normalizeUri keeps, so "/A.mp3" and
        // "/a.mp3" count as one track. A null item gives false.
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return same(title, other.title) && same(uri, other.uri) && same(description, other.description)
                && same(artist, other.artist) && same(album, other.album) && same(year, other.year)
                && (source == other.source);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals() compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{title, uri, description, artist, album, year, source});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
