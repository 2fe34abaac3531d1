package com.sellenor.afriquelive.models;

/** One cell of the feed selection list: a category header or a country feed. */
public class FeedSelection {

    public enum Type { CATEGORY, COUNTRY_FEED }

    private final Type type;
    private final Object item;

    public FeedSelection(Type type, Object item) {
        this.type = type;
        this.item = item;
    }

    public Type getType() { return type; }

    public Categorie getCategorie() {
        return type == Type.CATEGORY ? (Categorie) item : null;
    }

    public CountryFeed getCountryFeed() {
        return type == Type.COUNTRY_FEED ? (CountryFeed) item : null;
    }
}
