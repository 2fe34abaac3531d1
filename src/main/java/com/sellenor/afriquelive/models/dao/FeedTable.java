/*
 * Stores Feed articles through BaseTable using seventeen columns: sixteen TEXT and one INTEGER
 * read flag. write fills ContentValues from the entity's getters, and read copies each column back
 * into a blank Feed from newEntity. Every field other than the id and the read flag is kept as
 * plain text, pubdate and media included, so no date parsing or type conversion happens here.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellenor.afriquelive.models.Feed;

/** Stored articles with their read mark. */
public class FeedTable extends BaseTable<Feed> {

    /**
     * The column specs, the setters in read and the puts in write must name the same seventeen
     * columns. A field added to Feed needs all three, or its value is never stored or never read
     * back.
     */
    public FeedTable() {
        super("Feed",
                "title TEXT",
                "category TEXT",
                "maintitle TEXT",
                "pubdate TEXT",
                "link TEXT",
                "logo TEXT",
                "image TEXT",
                "tags TEXT",
                "favicon TEXT",
                "description TEXT",
                "subtitle TEXT",
                "encoding TEXT",
                "seek TEXT",
                "type TEXT",
                "media TEXT",
                "code TEXT",
                "read INTEGER");
    }

    @Override
    protected Feed newEntity() {
        return new Feed();
    }

    @Override
    public long getId(Feed obj) {
        return obj.getId();
    }

    @Override
    public void setId(Feed obj, long id) {
        obj.setId(id);
    }

    @Override
    protected void read(Feed obj, Cursor c) {
        obj.setTitle(getString(c, "title"));
        obj.setCategory(getString(c, "category"));
        obj.setMaintitle(getString(c, "maintitle"));
        // pubdate is kept exactly as the feed item gave it. FeedUpdateService takes it from either
        // a pubDate or a pubdate element.
        obj.setPubdate(getString(c, "pubdate"));
        obj.setLink(getString(c, "link"));
        obj.setLogo(getString(c, "logo"));
        obj.setImage(getString(c, "image"));
        obj.setTags(getString(c, "tags"));
        obj.setFavicon(getString(c, "favicon"));
        obj.setDescription(getString(c, "description"));
        obj.setSubtitle(getString(c, "subtitle"));
        obj.setEncoding(getString(c, "encoding"));
        obj.setSeek(getString(c, "seek"));
        obj.setType(getString(c, "type"));
        obj.setMedia(getString(c, "media"));
        obj.setCode(getString(c, "code"));
        // Any nonzero stored value marks the article as read. write below stores only 1 or 0.
        obj.setRead(getLong(c, "read") != 0);
    }

    @Override
    protected void write(Feed obj, ContentValues cv) {
        cv.put("title", obj.getTitle());
        cv.put("category", obj.getCategory());
        cv.put("maintitle", obj.getMaintitle());
        cv.put("pubdate", obj.getPubdate());
        cv.put("link", obj.getLink());
        cv.put("logo", obj.getLogo());
        cv.put("image", obj.getImage());
        cv.put("tags", obj.getTags());
        cv.put("favicon", obj.getFavicon());
        cv.put("description", obj.getDescription());
        cv.put("subtitle", obj.getSubtitle());
        cv.put("encoding", obj.getEncoding());
        cv.put("seek", obj.getSeek());
        cv.put("type", obj.getType());
        cv.put("media", obj.getMedia());
        // code ties the article to its country, and FeedUpdateService sets it in toFeed.
        cv.put("code", obj.getCode());
        cv.put("read", obj.isRead() ? 1 : 0);
    }
}
