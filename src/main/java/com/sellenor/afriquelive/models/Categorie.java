/*
 * Holds the display data of one tile or cell: a name, a code, an image resource and glyph data.
 * Each constructor fills a different subset of these fields. After construction, setGlyphImg is
 * the only way to change any of them.
 */
package com.sellenor.afriquelive.models;

/** A home-grid category tile, a footer cell, or a feed selection header. */
public class Categorie {

    private String name;
    private String code;
    /**
     * Stays -1 when the name-only constructor is used; the other two constructors overwrite it.
     */
    private int photo = -1;
    private String glyph;
    private int face;
    private boolean footer;
    /**
     * Changed only by setGlyphImg, so it stays -1 whichever constructor ran.
     */
    private int glyphImg = -1;

    public Categorie(String name, String code, int photo, String glyph, int face) {
        this.name = name;
        this.code = code;
        this.photo = photo;
        this.glyph = glyph;
        this.face = face;
    }

    public Categorie(String name, String code, int photo, boolean footer) {
        this.name = name;
        this.code = code;
        this.photo = photo;
        this.footer = footer;
    }

    /**
     * Leaves glyph null, face 0 and footer false, but sets code to an empty string rather than
     * null.
     */
    public Categorie(String name) {
        this.name = name;
        this.code = "";
    }

    public String getName() { return name; }
    public String getCode() { return code; }
    public int getPhoto() { return photo; }
    public String getGlyph() { return glyph; }
    public boolean isFooter() { return footer; }
    public int getGlyphImg() { return glyphImg; }
    public void setGlyphImg(int glyphImg) { this.glyphImg = glyphImg; }
}
