/*
 * Plain record of one article entry, with a getter and setter per field and no other logic. Every
 * field is a string: title, image link, link, main title, publication date, category, article,
 * country code and type.
 */
package com.sellenor.afriquelive.models;

public class Readfeed {

    private String title;
    /**
     * Named imagelink here, while Feed calls the same kind of value image, so copying between the
     * two classes must map this name by hand.
     */
    private String imagelink;
    private String link;
    private String maintitle;
    /**
     * Raw string; it is never parsed into a date here.
     */
    private String pubdate;
    private String category;
    private String article;
    private String code;
    private String type;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImagelink() { return imagelink; }
    public void setImagelink(String imagelink) { this.imagelink = imagelink; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getMaintitle() { return maintitle; }
    public void setMaintitle(String maintitle) { this.maintitle = maintitle; }
    public String getPubdate() { return pubdate; }
    public void setPubdate(String pubdate) { this.pubdate = pubdate; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getArticle() { return article; }
    public void setArticle(String article) { this.article = article; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
