/*
 * Holds a single tag string, null until setTag is called.
 */
package com.sellenor.afriquelive.models;

public class Trends {

    private String tag;

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
}
