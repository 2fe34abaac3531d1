package com.sellenor.afriquelive.models;

/** A tag of the articles the user opened, with how many times it was seen. */
public class MyTag {

    private long id;
    private String tag;
    private int count;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
}
