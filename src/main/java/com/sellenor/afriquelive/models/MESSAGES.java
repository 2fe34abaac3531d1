/*
 * Holds one comment as ten string fields and converts it to and from a string map keyed by the
 * field names. toMap puts only the non-null fields, and fromMap reads the same ten keys. A round
 * trip therefore keeps every field: a null field is left out, and an absent key comes back as
 * null.
 */
package com.sellenor.afriquelive.models;

import java.util.HashMap;
import java.util.Map;

/** One comment/message row of the server's "MESSAGES" list; its keys are the comment-map keys. */
public class MESSAGES {

    private String commentID;
    private String comment;
    private String name;
    private String avatar;
    private String feeduser;
    private String created;
    private String gmtime;
    private String media;
    /**
     * Likes and unlikes are kept as strings, not numbers, matching the map's string values.
     */
    private String likes;
    private String unlikes;

    public String getCommentID() { return commentID; }
    public void setCommentID(String commentID) { this.commentID = commentID; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getFeeduser() { return feeduser; }
    public void setFeeduser(String feeduser) { this.feeduser = feeduser; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getGmtime() { return gmtime; }
    public void setGmtime(String gmtime) { this.gmtime = gmtime; }
    public String getMedia() { return media; }
    public void setMedia(String media) { this.media = media; }
    public String getLikes() { return likes; }
    public void setLikes(String likes) { this.likes = likes; }
    public String getUnlikes() { return unlikes; }
    public void setUnlikes(String unlikes) { this.unlikes = unlikes; }

    /** The row as a comment map; absent values are left out. */
    public Map<String, String> toMap() {
        // A fresh HashMap on each call, so callers may change it without touching this object; its
        // iteration order is not defined.
        Map<String, String> map = new HashMap<>();
        // Each null check keeps an unset field as a missing key rather than a null value, so
        // containsKey tells set from unset.
        if (commentID != null) map.put("commentID", commentID);
        if (comment != null) map.put("comment", comment);
        if (name != null) map.put("name", name);
        if (avatar != null) map.put("avatar", avatar);
        if (feeduser != null) map.put("feeduser", feeduser);
        if (created != null) map.put("created", created);
        if (gmtime != null) map.put("gmtime", gmtime);
        if (media != null) map.put("media", media);
        if (likes != null) map.put("likes", likes);
        if (unlikes != null) map.put("unlikes", unlikes);
        return map;
    }

    /**
     * Builds a new instance; a missing key gives a null field and extra keys are ignored. A null
     * map throws NullPointerException at the first get.
     */
    public static MESSAGES fromMap(Map<String, String> map) {
        MESSAGES m = new MESSAGES();
        m.commentID = map.get("commentID");
        m.comment = map.get("comment");
        m.name = map.get("name");
        m.avatar = map.get("avatar");
        m.feeduser = map.get("feeduser");
        m.created = map.get("created");
        m.gmtime = map.get("gmtime");
        // Copied as the raw string; its content is not parsed here.
        m.media = map.get("media");
        m.likes = map.get("likes");
        m.unlikes = map.get("unlikes");
        return m;
    }
}
