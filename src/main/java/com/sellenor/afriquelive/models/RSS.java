package com.sellenor.afriquelive.models;

/** The "RSS" part of a BaseFeed response. */
public class RSS {

    private CountryFeed[] CountryFeed;

    public CountryFeed[] getCountryFeed() { return CountryFeed; }
    public void setCountryFeed(CountryFeed[] CountryFeed) { this.CountryFeed = CountryFeed; }
}
