package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * One track of a playlist: one entry of each of the four track arrays.
 */
public class AudioItem {
    /** The audio's URL; also the key of its downloaded file in the audio cache. */
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
