/*
 * Holds a public list of Song entries, null until assigned.
 */
package com.sellenor.afriquelive.models;

import java.util.List;

public class SongList {

    public List<Song> songs;
}
