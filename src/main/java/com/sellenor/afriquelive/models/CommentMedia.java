/*
 * Plain holder with a getter and setter per field and no other logic. It carries a media file's
 * name, path, type and video thumbnail, plus comment text, author fields, a comment id, a position
 * index and a MESSAGES row. Whatever fills it decides which fields are set; unset strings stay
 * null and index stays 0.
 */
package com.sellenor.afriquelive.models;

/** The JSON held in a comment's "media" value, plus the row fields copied onto it. */
public class CommentMedia {

    private String media_filename;
    private String media_filepath;
    private String media_filetype;
    private String media_videothumb;
    private String comment;
    private String feeduser;
    /**
     * Spelled commentId here, while MESSAGES names its field commentID.
     */
    private String commentId;
    private String avatar;
    private String name;
    /**
     * Set by the caller and 0 by default, which is also a first position, so 0 cannot mark an
     * unset index.
     */
    private int index;
    /**
     * The setters never sync this row with comment, name, avatar or feeduser, so the two copies
     * can differ.
     */
    private MESSAGES message;

    public String getMedia_filename() { return media_filename; }
    public void setMedia_filename(String media_filename) { this.media_filename = media_filename; }
    public String getMedia_filepath() { return media_filepath; }
    public void setMedia_filepath(String media_filepath) { this.media_filepath = media_filepath; }
    public String getMedia_filetype() { return media_filetype; }
    public void setMedia_filetype(String media_filetype) { this.media_filetype = media_filetype; }
    public String getMedia_videothumb() { return media_videothumb; }
    public void setMedia_videothumb(String media_videothumb) { this.media_videothumb = media_videothumb; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getFeeduser() { return feeduser; }
    public void setFeeduser(String feeduser) { this.feeduser = feeduser; }
    public String getCommentId() { return commentId; }
    public void setCommentId(String commentId) { this.commentId = commentId; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public MESSAGES getMessage() { return message; }
    public void setMessage(MESSAGES message) { this.message = message; }
}
