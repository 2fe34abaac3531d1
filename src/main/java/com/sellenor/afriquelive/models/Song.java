/*
 * Public fields and no methods; every field is a string except counter, a float that starts at 0.
 */
package com.sellenor.afriquelive.models;

public class Song {

    public String id;
    public String name;
    public String artist;
    public String url;
    public String mp3;
    public String albumPoster;
    public String bitrate;
    public String album;
    public String releaseDateAlbum;
    public String duration;
    public float counter;
}
