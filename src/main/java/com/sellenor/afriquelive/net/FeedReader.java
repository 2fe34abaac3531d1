/*
 * Downloads a URL over HttpURLConnection and turns the returned RSS into a list of string maps,
 * one per item element. read sets the timeouts, turns any non-200 status or exception into null,
 * and hands the body to parse. parse walks the pull-parser events, collecting the text of each
 * child element of an item under that element's name. Once opened, the stream is closed, and the
 * connection is disconnected in every case.
 */
package com.sellenor.afriquelive.net;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an RSS document: one map per item, keyed by the item's element names (an element with
 * no text but a "url" attribute, such as enclosure, gives that url).
 */
public class FeedReader {

    private Context mContext;

    public FeedReader(Context context) {
        mContext = context;
    }

    /** category and code, when given, are added to every item. Null when the feed cannot be read. */
    public List<Map<String, String>> read(String url, String category, String code) {
        // A null or empty URL returns null at once, with no network call, the same result as any
        // other failure.
        if (url == null || url.equals("")) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take 10 seconds and each read 20. A timeout throws and ends in null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status other than 200 gives null, including 204 and any redirect the connection
            // did not follow itself.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            try {
                return parse(in, category, code);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Parse errors and I/O errors both give null, so callers cannot tell a malformed feed
            // from a network failure.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private List<Map<String, String>> parse(InputStream in, String category, String code) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser take the encoding from the XML declaration or fall
        // back to its default.
        parser.setInput(in, null);
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        // item is non-null only between an item's start and end tags. name is the child element
        // being read, and text gathers that child's text across several TEXT and CDSECT events.
        Map<String, String> item = null;
        String name = null;
        String attrUrl = null;
        StringBuilder text = new StringBuilder();
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    item = new HashMap<String, String>();
                    // Added at item start, so an item element also named category or code replaces
                    // these values when it closes.
                    if (category != null) item.put("category", category);
                    if (code != null) item.put("code", code);
                } else if (item != null) {
                    // Only one child is tracked at a time. A nested start tag resets name and
                    // text, so the outer element's end tag no longer matches and the outer element
                    // is not stored.
                    name = parser.getName();
                    // A null namespace selects an attribute named url with no namespace, which is
                    // how enclosure elements carry their link.
                    attrUrl = parser.getAttributeValue(null, "url");
                    text.setLength(0);
                }
            } else if (ev == XmlPullParser.TEXT || ev == XmlPullParser.CDSECT) {
                // Text outside a tracked child, such as whitespace after a closed element, is
                // skipped once name is null.
                if (name != null) text.append(parser.getText());
            } else if (ev == XmlPullParser.END_TAG && item != null) {
                if (parser.getName().equals("item")) {
                    items.add(item);
                    item = null;
                } else if (parser.getName().equals(name)) {
                    // Trimming removes the whitespace around CDATA. For example, a newline, two
                    // spaces and then a CDATA section holding Hi gives Hi.
                    String value = text.toString().trim();
                    // For an enclosure with url a.jpg and no text, value becomes a.jpg. With
                    // neither text nor url, the empty string is stored.
                    if (value.length() == 0 && attrUrl != null) value = attrUrl;
                    // A repeated element name inside one item overwrites the earlier value, so
                    // only the last one stays.
                    item.put(name, value);
                    name = null;
                }
            }
        }
        // An item still open at the end of the document is not added. A feed with no items gives
        // an empty list, not null.
        return items;
    }
}
