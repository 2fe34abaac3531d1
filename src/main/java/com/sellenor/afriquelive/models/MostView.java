/*
 * Wraps one Readfeed, which stays null until setReadfeed is called.
 */
package com.sellenor.afriquelive.models;

public class MostView {

    private Readfeed Readfeed;

    public Readfeed getReadfeed() { return Readfeed; }
    public void setReadfeed(Readfeed Readfeed) { this.Readfeed = Readfeed; }
}
