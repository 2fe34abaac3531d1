/*
 * Holds an array of MostView entries, each wrapping one Readfeed; the array is null until set.
 */
package com.sellenor.afriquelive.models;

/** The server's most-viewed response. */
public class MostViewData {

    private MostView[] MostView;

    public MostView[] getMostView() { return MostView; }
    public void setMostView(MostView[] MostView) { this.MostView = MostView; }
}
