/*
 * One TV channel with a name, stream url, image, description, bitrate string and hit count, each
 * with a getter and setter. Unlike Station it has no id, country or tv field, so a caller turning
 * one into a Station must supply those itself.
 */
package com.sellenor.afriquelive.models;

/** One TV channel of the server's "TVS" list. */
public class TVS {

    private String name;
    private String url;
    private String image;
    private String description;
    private String br;
    private int hits;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getBr() { return br; }
    public void setBr(String br) { this.br = br; }
    public int getHits() { return hits; }
    public void setHits(int hits) { this.hits = hits; }
}
