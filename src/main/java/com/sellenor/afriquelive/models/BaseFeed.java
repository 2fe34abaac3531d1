package com.sellenor.afriquelive.models;

/** The server's feed-channel list response. */
public class BaseFeed {

    private RSS RSS;

    public RSS getRSS() { return RSS; }
    public void setRSS(RSS RSS) { this.RSS = RSS; }
}
