/*
 * Holds the four text tags read for one track as public mutable fields, which are delivered
 * through TrackInfoListener.
 */
package com.Evnotro.Dj2020;

/** The tags of an audio file or asset; a tag the file lacks is null. */
final class TrackInfo {
    public String title, artist, album, year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
