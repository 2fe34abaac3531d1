/*
 * A radio or TV entry with a getter and setter per field, plus toMap, which copies its display
 * fields into a string map. Alongside name, stream url, bitrate string, image, description and
 * country, it carries hit and listen counts, a tv flag and a last-listen value.
 */
package com.sellenor.afriquelive.models;

import java.util.HashMap;

/** A radio or TV entry; "country" holds the lower-case country code. */
public class Station {

    private long id;
    private String name;
    private String url;
    private String br;
    private String image;
    private String description;
    private String country;
    private int hits;
    /**
     * False by default, so an entry is not marked as TV unless setTv(true) is called.
     */
    private boolean tv;
    private int listenCount;
    private long listenLast;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getBr() { return br; }
    public void setBr(String br) { this.br = br; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public int getHits() { return hits; }
    public void setHits(int hits) { this.hits = hits; }
    public boolean isTv() { return tv; }
    public void setTv(boolean tv) { this.tv = tv; }
    public int getListenCount() { return listenCount; }
    public void setListenCount(int listenCount) { this.listenCount = listenCount; }
    public long getListenLast() { return listenLast; }
    public void setListenLast(long listenLast) { this.listenLast = listenLast; }

    /** The map PlayerActivity reads under the "media" extra. */
    public HashMap<String, String> toMap() {
        // Leaves out id, tv, listenCount and listenLast. Hits is the only number and becomes its
        // decimal string, so 42 gives "42". Null fields are put as null values, so all seven keys
        // are always present.
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("br", br);
        map.put("hits", String.valueOf(hits));
        map.put("country", country);
        map.put("description", description);
        map.put("image", image);
        map.put("url", url);
        return map;
    }
}
