/*
 * Holds a comment author's name, feeduser and avatar, and can build them from a comment row map.
 * It is Serializable, so the whole object can be written in Java's serialized form.
 */
package com.sellenor.afriquelive.models;

import java.io.Serializable;
import java.util.Map;

/** The author of a comment, passed to ProfileActivity. */
public class UserComment implements Serializable {

    private String name;
    private String feeduser;
    private String avatar;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFeeduser() { return feeduser; }
    public void setFeeduser(String feeduser) { this.feeduser = feeduser; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }

    /** The author of a comment row. */
    public static UserComment fromComment(Map<String, String> comment) {
        // Reads the name, feeduser and avatar keys, the same keys MESSAGES.toMap writes. A missing
        // key leaves that field null, and other keys in the row are ignored.
        UserComment user = new UserComment();
        user.name = comment.get("name");
        user.feeduser = comment.get("feeduser");
        user.avatar = comment.get("avatar");
        return user;
    }
}
