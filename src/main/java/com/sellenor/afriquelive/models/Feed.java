/*
 * Serializable article record with one getter and setter per field. It holds a long id, a boolean
 * read flag and string data such as titles, dates, link, images, tags, description and media.
 * Every field is a String, long or boolean, so the whole object serializes directly. No
 * serialVersionUID is declared, so Java derives one from the class structure. Adding, removing or
 * retyping a field changes it, and objects serialized before the change no longer deserialize.
 */
package com.sellenor.afriquelive.models;

import java.io.Serializable;

/** An article; stored in FeedTable with its country code and read mark. */
public class Feed implements Serializable {

    /**
     * Starts at 0 on a new instance until setId runs.
     */
    private long id;
    private String title;
    private String category;
    private String maintitle;
    /**
     * Kept as the raw string; nothing here parses it into a date.
     */
    private String pubdate;
    private String link;
    private String logo;
    private String image;
    /**
     * One string rather than a list; any splitting into single tags is left to the reader.
     */
    private String tags;
    private String favicon;
    private String description;
    private String subtitle;
    private String encoding;
    private String seek;
    private String type;
    /**
     * May stay null; nothing in this class fills it.
     */
    private String media;
    private String code;
    /**
     * False on a new instance; only setRead changes it.
     */
    private boolean read;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getMaintitle() { return maintitle; }
    public void setMaintitle(String maintitle) { this.maintitle = maintitle; }
    public String getPubdate() { return pubdate; }
    public void setPubdate(String pubdate) { this.pubdate = pubdate; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }
    public String getFavicon() { return favicon; }
    public void setFavicon(String favicon) { this.favicon = favicon; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getEncoding() { return encoding; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public String getSeek() { return seek; }
    public void setSeek(String seek) { this.seek = seek; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMedia() { return media; }
    public void setMedia(String media) { this.media = media; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
