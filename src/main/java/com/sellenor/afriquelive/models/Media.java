package com.sellenor.afriquelive.models;

/** The server's TV list response. */
public class Media {

    private TVS[] TVS;

    public TVS[] getTVS() { return TVS; }
    public void setTVS(TVS[] tvs) { this.TVS = tvs; }
}
