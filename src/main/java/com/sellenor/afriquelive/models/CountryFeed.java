/*
 * Plain record of one news source: id, title, link, logo, category, country code and a disabled
 * flag. Each field has a getter and setter, and there is no other logic.
 */
package com.sellenor.afriquelive.models;

/** A news source of a country; a stored row keeps the user's disabled flag. */
public class CountryFeed {

    /**
     * Stays 0 until a stored row's id is set.
     */
    private long id;
    private String title;
    private String link;
    private String logo;
    private String category;
    private String code;
    /**
     * False by default, so a newly built feed counts as enabled until it is set.
     */
    private boolean disabled;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
