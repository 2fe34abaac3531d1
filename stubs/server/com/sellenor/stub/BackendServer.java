/*
 * Stand-in for the app's own back end, for local runs and tests. It is not part of the app.
 * It answers the requests of adapters.FeedManager and net.FeedReader over HTTP, computing each
 * answer from the JSON files of its data folder and the request (country, category, paging,
 * search); comments, likes, nicknames and uploads posted to it are kept in memory until it stops.
 * Absolute URLs in the answers are built from the request's Host header ("@/x" in the data).
 *
 *   java -cp <classes>:<gson.jar> com.sellenor.stub.BackendServer [port=8765] [dataDir=stubs/server/data]
 */
package com.sellenor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    private static HttpServer sServer;
    // Whole numbers in the data stay whole in the answers
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static List<Map<String, Object>> sCountries, sStations, sTv, sChannels, sWords;
    private static Map<String, Object> sCommunity;
    // Kept in memory: comments (oldest first), email -> nickname/avatar, uploads, article views
    private static final List<Map<String, String>> sComments = new ArrayList<Map<String, String>>();
    private static final Map<String, Map<String, String>> sUsers = new HashMap<String, Map<String, String>>();
    private static final Map<String, byte[]> sUploads = new HashMap<String, byte[]>();
    private static final Map<String, Integer> sViews = new HashMap<String, Integer>();
    private static int sNextId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, data);
        System.out.println("Back-end stand-in on http://127.0.0.1:" + port + "/ serving " + data.getAbsolutePath());
    }

    public static synchronized void start(int port, File dataDir) throws IOException {
        stop();
        System.setProperty("java.awt.headless", "true");
        load(dataDir);
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        sServer.setExecutor(Executors.newCachedThreadPool());
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) sServer.stop(0);
        sServer = null;
    }

    @SuppressWarnings("unchecked")
    private static void load(File dir) throws IOException {
        sCountries = list(dir, "countries.json");
        sStations = list(dir, "stations.json");
        sTv = list(dir, "tv.json");
        sChannels = list(dir, "channels.json");
        sWords = list(dir, "wod.json");
        sCommunity = GSON.fromJson(read(dir, "community.json"), new TypeToken<Map<String, Object>>() {}.getType());
        synchronized (sComments) {
            sComments.clear();
            sUsers.clear();
            sUploads.clear();
            sViews.clear();
            sNextId = 1;
            for (Map<String, Object> u : (List<Map<String, Object>>) sCommunity.get("users"))
                user((String) u.get("email"), (String) u.get("name"), (String) u.get("avatar"));
            for (Map<String, Object> c : (List<Map<String, Object>>) sCommunity.get("comments")) {
                Map<String, String> row = comment((String) c.get("code"), (String) c.get("room"), (String) c.get("email"),
                        (String) c.get("comment"), c.get("media") == null ? null : GSON.toJson(c.get("media")),
                        System.currentTimeMillis() - num(c.get("age")) * 60000L);
                row.put("likes", "" + num(c.get("likes")));
                row.put("unlikes", "" + num(c.get("unlikes")));
            }
        }
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static List<Map<String, Object>> list(File dir, String name) throws IOException {
        return GSON.fromJson(read(dir, name), new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    // ---- routing

    private static void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if ("POST".equals(ex.getRequestMethod()) && !path.equals("upload"))
            q.putAll(params(new String(body, StandardCharsets.UTF_8)));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String code = lower(q.get("code"));
        Object out;
        if (path.equals("countries")) out = sCountries;
        else if (path.equals("stations")) out = stations(code, q.get("category"), q.get("q"), q);
        else if (path.equals("tv")) out = one("TVS", page(filter(sTv, "country", code), q, 20));
        else if (path.equals("channels")) out = one("RSS", one("CountryFeed", page(channels(code), q, 60)));
        else if (path.equals("mostviews")) out = one("MostView", mostViews(code));
        else if (path.equals("trends")) out = trends(code);
        else if (path.equals("topics")) out = topics(code);
        else if (path.equals("comments")) out = comments(code, q.get("room"), q.get("email"));
        else if (path.equals("comment")) out = post(code, q);
        else if (path.equals("like")) out = like(q.get("id"), "unlike".equals(q.get("vote")) ? "unlikes" : "likes");
        else if (path.equals("register")) out = register(q);
        else if (path.equals("counts")) out = counts(code);
        else if (path.equals("version")) out = one("versionCode", sCommunity.get("versionCode"));
        else if (path.equals("medias")) out = one("MESSAGES", medias(q.get("user"), q.get("userId")));
        else if (path.equals("profile")) out = profile(q.get("user"));
        else if (path.equals("metadata")) out = metadata(code);
        else if (path.equals("upload")) out = upload(q.get("name"), body);
        else if (path.equals("wod.rss")) {
            reply(ex, 200, "application/rss+xml; charset=utf-8", wod(base));
            return;
        } else if (path.startsWith("rss/")) {
            byte[] rss = rss(path.substring(4).replace(".rss", ""), base);
            reply(ex, rss == null ? 404 : 200, "application/rss+xml; charset=utf-8", rss == null ? new byte[0] : rss);
            return;
        } else if (path.startsWith("article/")) {
            byte[] page = article(path.substring(8).replace(".html", ""));
            reply(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? new byte[0] : page);
            return;
        } else if (path.startsWith("media/")) {
            byte[] media;
            synchronized (sComments) {
                media = sUploads.get(path.substring(6));
            }
            reply(ex, 200, media != null ? "application/octet-stream" : "image/png", media != null ? media : image(path));
            return;
        } else if (path.startsWith("stream/")) {
            stream(ex, path);
            return;
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "application/json; charset=utf-8", absolute(GSON.toJson(out), base).getBytes(StandardCharsets.UTF_8));
    }

    // ---- answers

    private static List<Map<String, Object>> stations(String code, String category, String search, Map<String, String> q) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> s : filter(filter(sStations, "country", code), "category", category)) {
            if (search != null && !((String) s.get("name")).toLowerCase().contains(search.toLowerCase())) continue;
            Map<String, Object> row = new LinkedHashMap<String, Object>(s);
            row.remove("playing");
            out.add(row);
        }
        return page(out, q, out.size());
    }

    private static List<Map<String, Object>> channels(String code) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : filter(sChannels, "code", code)) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("title", c.get("title"));
            row.put("link", "@/rss/" + c.get("id") + ".rss");
            row.put("logo", c.get("logo"));
            row.put("category", c.get("category"));
            row.put("code", c.get("code"));
            out.add(row);
        }
        return out;
    }

    /** Every article of the country's channels, as {channel, index, article}. */
    @SuppressWarnings("unchecked")
    private static List<Object[]> articles(String code) {
        List<Object[]> out = new ArrayList<Object[]>();
        for (Map<String, Object> c : filter(sChannels, "code", code)) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) c.get("articles");
            for (int i = 0; i < items.size(); i++) out.add(new Object[]{c, i, items.get(i)});
        }
        return out;
    }

    private static int views(Object[] a) {
        Integer read;
        synchronized (sComments) {
            read = sViews.get(((Map<?, ?>) a[0]).get("id") + "/" + a[1]);
        }
        return num(((Map<?, ?>) a[2]).get("views")) + (read == null ? 0 : read);
    }

    private static List<Map<String, Object>> mostViews(String code) {
        List<Object[]> all = articles(code);
        Collections.sort(all, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return views(b) - views(a);
            }
        });
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object[] a : all.subList(0, Math.min(10, all.size()))) {
            Map<?, ?> c = (Map<?, ?>) a[0], art = (Map<?, ?>) a[2];
            Map<String, Object> rf = new LinkedHashMap<String, Object>();
            rf.put("title", art.get("title"));
            rf.put("maintitle", c.get("title"));
            rf.put("pubdate", date("EEE, dd MMM yyyy HH:mm:ss Z", pubTime(art), null));
            rf.put("category", c.get("category"));
            rf.put("article", art.get("description"));
            rf.put("code", c.get("code"));
            if (art.get("video") != null) {
                rf.put("type", "video");
                rf.put("link", "https://www.youtube.com/watch?v=" + art.get("video"));
                rf.put("imagelink", art.get("video"));
            } else {
                rf.put("type", "article");
                rf.put("link", "@/article/" + c.get("id") + "/" + a[1] + ".html");
                rf.put("imagelink", "@/media/" + c.get("id") + "_" + a[1] + ".png");
            }
            out.add(one("Readfeed", rf));
        }
        return out;
    }

    /** The tags of the country's articles, weighted by views, most weighted first. */
    private static List<Map<String, Object>> trends(String code) {
        final Map<String, Integer> weight = new LinkedHashMap<String, Integer>();
        for (Object[] a : articles(code)) {
            for (String tag : String.valueOf(((Map<?, ?>) a[2]).get("tags")).split(",")) {
                Integer w = weight.get(tag.trim());
                weight.put(tag.trim(), (w == null ? 0 : w) + views(a) + 1);
            }
        }
        List<String> tags = new ArrayList<String>(weight.keySet());
        Collections.sort(tags, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return weight.get(b) - weight.get(a);
            }
        });
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (String t : tags.subList(0, Math.min(8, tags.size()))) out.add(one("tag", t));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> topics(String code) {
        Map<String, List<String>> all = (Map<String, List<String>>) sCommunity.get("topics");
        List<String> names = all.get(code) != null ? all.get(code) : all.get("a00");
        Map<String, String> counts = counts(code);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String n : names) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("name", n);
            row.put("count", counts.containsKey(n) ? counts.get(n) : "0");
            rows.add(row);
        }
        return one("TOPICS", rows);
    }

    private static List<Map<String, String>> roomComments(String code, String room) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        synchronized (sComments) {
            for (Map<String, String> c : sComments)
                if (c.get("code").equals(code) && c.get("topic").equalsIgnoreCase(String.valueOf(room))) rows.add(0, c);
        }
        return rows;
    }

    private static Map<String, Object> comments(String code, String room, String email) {
        List<Map<String, String>> rows = roomComments(code, room);
        Set<String> users = new LinkedHashSet<String>();
        for (Map<String, String> c : rows) users.add(c.get("feeduser"));
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("COMMENTS_COUNTER", "" + rows.size());
        out.put("ROOM_COUNTER", users.size());
        out.put("COMMENTS", rows.subList(0, Math.min(50, rows.size())));
        Map<String, String> u;
        synchronized (sComments) {
            u = sUsers.get(email);
        }
        out.put("NICKNAME", u != null ? u.get("name") : "");
        return out;
    }

    private static Map<String, Object> post(String code, Map<String, String> q) {
        String email = q.get("email"), name = q.get("name"), text = q.get("comment");
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        String error = null;
        synchronized (sComments) {
            if (email == null || email.isEmpty() || name == null || name.isEmpty()) error = "Sign in and choose a nickname first.";
            else if ((text == null || text.isEmpty()) && q.get("media") == null) error = "Empty message.";
            else if (owner(name) != null && !owner(name).equals(email)) error = "The nickname " + name + " is already taken.";
            else {
                user(email, name, null);
                comment(code, q.get("room"), email, text == null ? "" : text, q.get("media"), System.currentTimeMillis());
            }
        }
        out.put("RESP", error == null ? "OK" : "ERROR");
        if (error != null) out.put("MSG", error);
        out.put("COMMENTS", roomComments(code, q.get("room")));
        return out;
    }

    private static Map<String, Object> like(String id, String key) {
        synchronized (sComments) {
            for (Map<String, String> c : sComments) {
                if (!c.get("commentID").equals(id)) continue;
                c.put(key, "" + (Integer.parseInt(c.get(key)) + 1));
                return one("RESP", "OK");
            }
        }
        return one("RESP", "ERROR");
    }

    private static Map<String, Object> register(Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        String email = q.get("email"), name = q.get("name");
        synchronized (sComments) {
            if (email == null || email.isEmpty()) {
                out.put("RESP", "ERROR");
                out.put("MSG", "No email.");
                return out;
            }
            if (name != null && !name.isEmpty() && owner(name) != null && !owner(name).equals(email)) {
                out.put("RESP", "ERROR");
                out.put("MSG", "The nickname " + name + " is already taken.");
            } else {
                out.put("RESP", "OK");
                if (name != null && !name.isEmpty()) user(email, name, null);
            }
            Map<String, String> u = sUsers.get(email);
            if (u != null) {
                out.put("NICKNAME", u.get("name"));
                out.put("AVATAR", u.get("avatar"));
            }
        }
        return out;
    }

    private static Map<String, String> counts(String code) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        synchronized (sComments) {
            for (Map<String, String> c : sComments) {
                if (!c.get("code").equals(code)) continue;
                String n = out.get(c.get("topic"));
                out.put(c.get("topic"), "" + (n == null ? 1 : Integer.parseInt(n) + 1));
            }
        }
        return out;
    }

    /** Comments with media posted by a user (the user given by email or by feeduser id). */
    private static List<Map<String, String>> medias(String user, String userId) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        synchronized (sComments) {
            for (Map<String, String> c : sComments) {
                String fu = c.get("feeduser");
                boolean mine = fu.equals(user) || fu.equals(userId) || (user != null && fu.equals(sha1("me_" + user)));
                if (mine && c.get("media") != null) rows.add(0, c);
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(String user) {
        List<Map<String, Object>> playlist = new ArrayList<Map<String, Object>>();
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map<String, Object> u : (List<Map<String, Object>>) sCommunity.get("users")) {
            String email = (String) u.get("email");
            if (!email.equals(user) && !sha1("me_" + email).equals(user)) continue;
            for (Map<String, Object> p : (List<Map<String, Object>>) u.get("playlist")) {
                for (Map<String, Object> s : filter(sStations, "name", (String) p.get("station"))) {
                    Map<String, Object> media = new LinkedHashMap<String, Object>();
                    media.put("name", s.get("name"));
                    media.put("url", s.get("url"));
                    media.put("image", s.get("image"));
                    Map<String, Object> row = one("count", p.get("count"));
                    row.put("Globalmedia", media);
                    playlist.add(row);
                }
            }
            out.put("NAME", u.get("name"));
        }
        out.put("PLAYLIST", playlist);
        return out;
    }

    /** station name -> the programme now on air (each station's list turns every minute). */
    private static Map<String, String> metadata(String code) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        long minute = System.currentTimeMillis() / 60000L;
        for (Map<String, Object> s : filter(sStations, "country", code)) {
            List<?> playing = (List<?>) s.get("playing");
            if (playing != null && !playing.isEmpty())
                out.put((String) s.get("name"), (String) playing.get((int) (minute % playing.size())));
        }
        return out;
    }

    private static Map<String, Object> upload(String name, byte[] body) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (body.length == 0) {
            out.put("RESP", "ERROR");
            return out;
        }
        String key;
        synchronized (sComments) {
            key = (sNextId++) + "_" + (name == null ? "media" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
            sUploads.put(key, body);
        }
        out.put("RESP", "OK");
        out.put("URL", "@/media/" + key);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static byte[] rss(String channelId, String base) {
        for (Map<String, Object> c : filter(sChannels, "id", channelId)) {
            StringBuilder sb = head(String.valueOf(c.get("title")));
            List<Map<String, Object>> items = (List<Map<String, Object>>) c.get("articles");
            for (int i = 0; i < items.size(); i++) {
                Map<String, Object> a = items.get(i);
                sb.append("<item><title>").append(xml(a.get("title"))).append("</title>")
                        .append("<link>").append(base).append("article/").append(channelId).append('/').append(i).append(".html</link>")
                        .append("<description>").append(xml(a.get("description"))).append("</description>")
                        .append("<category>").append(xml(c.get("category"))).append("</category>")
                        .append("<tags>").append(xml(a.get("tags"))).append("</tags>")
                        .append("<guid>").append(channelId).append('/').append(i).append("</guid>")
                        .append("<pubDate>").append(date("EEE, dd MMM yyyy HH:mm:ss Z", pubTime(a), null)).append("</pubDate>")
                        .append("<enclosure type=\"image/png\" url=\"").append(base).append("media/").append(channelId)
                        .append('_').append(i).append(".png\"/></item>");
            }
            return sb.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The words of the day, today's first (the list turns once a day). */
    private static byte[] wod(String base) {
        StringBuilder sb = head("Word of the day");
        long day = System.currentTimeMillis() / 86400000L;
        for (int i = 0; i < sWords.size(); i++) {
            Map<String, Object> w = sWords.get((int) ((day + i) % sWords.size()));
            sb.append("<item><title>").append(xml(w.get("word"))).append("</title><description>")
                    .append(xml(w.get("description"))).append("</description><pubDate>")
                    .append(date("EEE, dd MMM yyyy HH:mm:ss Z", (day - i) * 86400000L, null)).append("</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static byte[] article(String id) {
        int slash = id.lastIndexOf('/');
        if (slash < 0) return null;
        for (Map<String, Object> c : filter(sChannels, "id", id.substring(0, slash))) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) c.get("articles");
            int i = Integer.parseInt(id.substring(slash + 1));
            if (i < 0 || i >= items.size()) return null;
            synchronized (sComments) {
                Integer n = sViews.get(id);
                sViews.put(id, n == null ? 1 : n + 1);
            }
            return ("<html><body><h1>" + xml(items.get(i).get("title")) + "</h1><p>" + xml(items.get(i).get("description"))
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    // ---- helpers

    private static Map<String, String> user(String email, String name, String avatar) {
        Map<String, String> u = sUsers.get(email);
        if (u == null) {
            u = new HashMap<String, String>();
            u.put("avatar", "@/media/avatar_" + sha1(email).substring(0, 8) + ".png");
            sUsers.put(email, u);
        }
        if (name != null) u.put("name", name);
        if (avatar != null) u.put("avatar", avatar);
        return u;
    }

    private static String owner(String nickname) {
        for (Map.Entry<String, Map<String, String>> e : sUsers.entrySet())
            if (nickname.equalsIgnoreCase(e.getValue().get("name"))) return e.getKey();
        return null;
    }

    private static Map<String, String> comment(String code, String room, String email, String text, String media, long time) {
        Map<String, String> u = user(email, null, null);
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("commentID", "" + (sNextId++));
        row.put("code", lower(code));
        row.put("topic", room == null ? "" : room);
        row.put("name", u.get("name"));
        row.put("comment", text);
        row.put("feeduser", sha1("me_" + email));
        row.put("avatar", u.get("avatar"));
        row.put("created", date("yyyy-MM-dd HH:mm:ss", time, TimeZone.getDefault()));
        row.put("gmtime", date("yyyy-MM-dd HH:mm:ss", time, TimeZone.getTimeZone("UTC")));
        row.put("likes", "0");
        row.put("unlikes", "0");
        if (media != null) row.put("media", media);
        sComments.add(row);
        return row;
    }

    private static List<Map<String, Object>> filter(List<Map<String, Object>> rows, String key, String value) {
        if (value == null || value.isEmpty()) return rows;
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : rows) if (value.equalsIgnoreCase(String.valueOf(r.get(key)))) out.add(r);
        return out;
    }

    private static <T> List<T> page(List<T> rows, Map<String, String> q, int defCount) {
        int offset = q.get("offset") == null ? 0 : Integer.parseInt(q.get("offset"));
        int count = q.get("count") == null ? defCount : Integer.parseInt(q.get("count"));
        int from = Math.min(Math.max(offset, 0), rows.size());
        return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + Math.max(count, 0))));
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    private static long pubTime(Map<?, ?> article) {
        return System.currentTimeMillis() - num(article.get("age")) * 3600000L;
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }

    private static String date(String pattern, long time, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        if (tz != null) f.setTimeZone(tz);
        return f.format(new Date(time));
    }

    private static StringBuilder head(String title) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(xml(title)).append("</title>");
    }

    private static String xml(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** "@/path" in the data becomes a URL on the host the request was sent to. */
    private static String absolute(String json, String base) {
        return json.replace("\"@/", "\"" + base);
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        if (query == null || query.isEmpty()) return out;
        for (String p : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    /** A plain square in a colour taken from the name, for images nobody uploaded. */
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(name.hashCode() & 0xffffff);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One second of silent 8 kHz mono WAV: the stand-in for a station's stream. */
    private static byte[] silence() {
        int n = 8000;
        byte[] w = new byte[44 + n];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < 4; t++) System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, w, at[t], 4);
        int[][] ints = {{4, 36 + n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
        for (int[] f : ints) for (int i = 0; i < f[2]; i++) w[f[0] + i] = (byte) (f[1] >> (8 * i));
        for (int i = 44; i < w.length; i++) w[i] = (byte) 0x80;
        return w;
    }

    /**
     * A station's stream: silent audio; with "Icy-MetaData: 1" the programme now on air is sent
     * as ICY metadata every 4000 audio bytes. Unknown streams are 404.
     */
    private static void stream(HttpExchange ex, String path) throws IOException {
        String title = null;
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(sStations);
        all.addAll(sTv);
        for (Map<String, Object> s : all) {
            if (!String.valueOf(s.get("url")).equals("@/" + path)) continue;
            List<?> playing = (List<?>) s.get("playing");
            long minute = System.currentTimeMillis() / 60000L;
            title = playing == null || playing.isEmpty() ? "" : (String) playing.get((int) (minute % playing.size()));
        }
        if (title == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        // Every stream answers one second of silent audio and then ends, where a live station's
        // stream keeps sending audio until the client disconnects.
        byte[] audio = silence();
        if (!"1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"))) {
            reply(ex, 200, "audio/wav", audio);
            return;
        }
        byte[] meta = ("StreamTitle='" + title.replace("'", "") + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
        block[0] = (byte) ((meta.length + 15) / 16);
        System.arraycopy(meta, 0, block, 1, meta.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < audio.length; at += 4000) {
            out.write(audio, at, Math.min(4000, audio.length - at));
            if (at + 4000 <= audio.length) out.write(block);
        }
        ex.getResponseHeaders().set("icy-metaint", "4000");
        ex.getResponseHeaders().set("icy-name", title);
        reply(ex, 200, "audio/wav", out.toByteArray());
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
