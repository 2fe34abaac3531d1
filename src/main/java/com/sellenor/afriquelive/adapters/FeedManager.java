/*
 * Wraps a JSON-over-HTTP back end. Each call turns name/value pairs into a query or form body with
 * encode, sends it through request and send with HttpURLConnection, and turns the reply into Gson
 * types with parse. null stands for any network, status or JSON failure. Blocking methods work on
 * the caller's thread. async, likeComment, get_most_views_feed and getMetaData run on one shared
 * daemon pool and post their results to the main looper, through deliver where a listener's what
 * code is used. getMetaData also fills the static now-playing map that StationAdapter reads, and
 * two helpers put simple row adapters on ListViews.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.BaseFeed;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.premium.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Talks to the app's back end at Config.BASE_URL. Blocking calls run on the caller's thread;
 * the listener calls are made on a worker thread and answered on the main thread.
 */
public class FeedManager {

    /**
     * TypeTokens keep the generic element types for Gson. With MAP_TYPE, JSON numbers arrive as
     * Double, because Gson reads them that way into Object values.
     */
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, Object>>() {}.getType();
    private static final Type ROWS_TYPE = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
    private static final Type COUNTS_TYPE = new TypeToken<HashMap<String, String>>() {}.getType();
    private static final Type STATIONS_TYPE = new TypeToken<ArrayList<Station>>() {}.getType();

    /**
     * A cached pool starts threads as needed and reuses idle ones, with no upper bound. Daemon
     * threads don't keep the process alive on their own.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FeedManager");
            t.setDaemon(true);
            return t;
        }
    });

    // Last now-playing data received by getMetaData (station name -> title)
    private static final Map<String, String> sNowPlaying = new ConcurrentHashMap<String, String>();

    private Context mContext;
    private Handler mHandler;
    private Gson mGson;

    public interface MetaDataListener {
        void onMetaDataReceived(String code, Map<String, String> meta);
    }

    public FeedManager(Context context) {
        mContext = context;
        // Bound to the main looper, so posted callbacks run on the UI thread whatever thread built
        // this manager.
        mHandler = new Handler(Looper.getMainLooper());
        mGson = new Gson();
    }

    /**
     * Hands out the shared map itself, not a copy. Being concurrent, it can be read on the main
     * thread while a worker calls putAll.
     */
    public static Map<String, String> getNowPlaying() {
        return sNowPlaying;
    }

    // ---- blocking calls

    /** Never null: CountryActivity retries an empty list once and then shows it as it is. */
    public ArrayList<HashMap<String, String>> getCountries() {
        // A failed request and unparsable JSON both give null from parse, which becomes an empty
        // list here.
        ArrayList<HashMap<String, String>> countries = parse(get("countries"), ROWS_TYPE);
        return countries != null ? countries : new ArrayList<HashMap<String, String>>();
    }

    public BaseFeed getAllBaseFeedChannelsByCode(String code, int offset, int count) {
        // Numbers become strings by concatenation, and the pairs enter the query in argument
        // order.
        return parse(get("channels", "code", code, "offset", "" + offset, "count", "" + count), BaseFeed.class);
    }

    public Media getProviderMediaTV(String code, int count, int offset) {
        // This call takes count before offset, the reverse of getAllBaseFeedChannelsByCode.
        return parse(get("tv", "code", code, "count", "" + count, "offset", "" + offset), Media.class);
    }

    public HashMap<String, Object> pullComments(String code, String article, String email) {
        return parse(get("comments", "code", code, "room", article, "email", email), MAP_TYPE);
    }

    public HashMap<String, Object> postComment(String channel, String email, String name, String article,
                                               String comment, Map<String, String> media,
                                               OnRemoteOperationListenerImpl listener) {
        String path = media != null ? media.get("media_filepath") : null;
        // A null, empty or http-prefixed path is sent as it is; anything else is taken to be on
        // the device and uploaded first.
        if (path != null && !path.equals("") && !path.startsWith("http")) {
            // An attached local file is sent first; the comment carries the URL it is stored under.
            String url = uploadMedia(path, media.get("media_filetype"));
            // A failed upload stops the post: null is returned and the listener is never called.
            if (url == null) return null;
            // Copying keeps the caller's map unchanged when the path and file name are replaced.
            media = new HashMap<String, String>(media);
            media.put("media_filepath", url);
            // A URL ending in "/u/abc.jpg" gives the file name "abc.jpg"; one with no slash gives
            // the whole string.
            media.put("media_filename", url.substring(url.lastIndexOf('/') + 1));
        }
        // An empty map is treated like no media, and a null value is left out of the form by
        // encode.
        String mediaJson = media != null && !media.isEmpty() ? mGson.toJson(media) : null;
        HashMap<String, Object> resp = parse(request("comment", true, "code", channel, "email", email, "name", name,
                "room", article, "comment", comment, "media", mediaJson), MAP_TYPE);
        // Answers on the main thread through onPullComments (what 0), even when resp is null. The
        // method itself still blocks the caller.
        if (listener != null) deliver(listener, 0, resp);
        return resp;
    }

    public List<Station> getStations(String code, String category) {
        // Shares its endpoint with findStations, which sends q instead of category. A null
        // category is simply left out of the query.
        return parse(get("stations", "code", code, "category", category), STATIONS_TYPE);
    }

    public List<Station> findStations(String code, String query) {
        return parse(get("stations", "code", code, "q", query), STATIONS_TYPE);
    }

    public String getTrends(String code) {
        // The reply text unparsed, or null on failure.
        return get("trends", "code", code);
    }

    public List<Map<String, String>> getFeedArticles(String rssUrl) {
        return new FeedReader(mContext).read(rssUrl, null, null);
    }

    public HashMap<String, Object> registerUser(String code, String email, String name, String regId) {
        // Sent as a POST form body, not a query.
        return parse(request("register", true, "code", code, "email", email, "name", name, "regid", regId), MAP_TYPE);
    }

    public Map<String, String> getCommentCounts(String code) {
        return parse(get("counts", "code", code), COUNTS_TYPE);
    }

    public int getLatestVersionCode() {
        // versionCode comes back as a Double, such as 42.0 for 42, and intValue drops any
        // fraction. A failed call, a missing key or a non-number value all give 0.
        HashMap<String, Object> resp = parse(get("version"), MAP_TYPE);
        Object v = resp != null ? resp.get("versionCode") : null;
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** Sends the file's bytes; returns the URL the back end stores it under, null on failure. */
    public String uploadMedia(String filePath, String fileType) {
        if (filePath == null) return null;
        try {
            // A value with a scheme, such as content: or file:, is opened through the
            // ContentResolver. A bare path such as /sdcard/a.jpg has none and is opened as a file.
            Uri uri = Uri.parse(filePath);
            InputStream in = uri.getScheme() != null
                    ? mContext.getContentResolver().openInputStream(uri) : new FileInputStream(filePath);
            if (in == null) return null;
            // The whole file is held in memory before sending.
            byte[] body = readAll(in);
            // The last path segment names the upload, with "media" when there is none.
            String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "media";
            // Name and type go in the query and the raw bytes in the body; a null fileType is left
            // out.
            HashMap<String, Object> resp = parse(send(Config.BASE_URL + "upload?" + encode("name", name, "type", fileType),
                    body, "application/octet-stream"), MAP_TYPE);
            // Success means the reply's RESP is exactly "OK"; then its URL entry is returned.
            return resp != null && "OK".equals(resp.get("RESP")) ? (String) resp.get("URL") : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** A like (or unlike) of a comment, sent in the background. */
    public void likeComment(final String commentId, final boolean like) {
        // Fire and forget: the reply is dropped and nothing reports success or failure.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                request("like", true, "id", commentId, "vote", like ? "like" : "unlike");
            }
        });
    }

    // ---- calls answered on the main thread

    public void pullTopics(String code, String email, OnRemoteOperationListenerImpl listener) {
        // what 1 routes the reply to onPullTopics; see deliver.
        async(listener, 1, "topics", "code", code, "email", email);
    }

    public void pullGeneralComments(String code, String topic, String email, OnRemoteOperationListenerImpl listener) {
        async(listener, 0, "comments", "code", code, "room", topic, "email", email);
    }

    public void get_my_medias(String code, String email, String userId, String room, OnRemoteOperationListenerImpl listener) {
        // The extra "mine"=1 pair is the only difference from get_public_medias.
        async(listener, 0, "medias", "code", code, "user", email, "userId", userId, "room", room, "mine", "1");
    }

    public void get_public_medias(String code, String email, String userId, String room, OnRemoteOperationListenerImpl listener) {
        async(listener, 0, "medias", "code", code, "user", email, "userId", userId, "room", room);
    }

    public void get_profile(String code, String email, OnRemoteOperationListenerImpl listener) {
        // Both profile calls use one endpoint. what 2 or 3 picks onGetProfile or
        // onGetPublicProfile, and the public call passes userId as user plus a name.
        async(listener, 2, "profile", "code", code, "user", email);
    }

    public void get_public_profile(String code, String userId, String userName, OnRemoteOperationListenerImpl listener) {
        async(listener, 3, "profile", "code", code, "user", userId, "name", userName);
    }

    public void get_most_views_feed(final String code, final BaseFragment listener) {
        // Calls BaseFragment.onGetMostView directly rather than through deliver; data is null when
        // the request or parsing fails.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final MostViewData data = parse(get("mostviews", "code", code), MostViewData.class);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onGetMostView(data);
                    }
                });
            }
        });
    }

    public void getMetaData(final String code, final MetaDataListener listener) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only String values are kept, so numbers and nested objects are dropped.
                HashMap<String, Object> resp = parse(get("metadata", "code", code), MAP_TYPE);
                final Map<String, String> meta = new HashMap<String, String>();
                if (resp != null) {
                    for (Map.Entry<String, Object> e : resp.entrySet()) {
                        if (e.getValue() instanceof String) meta.put(e.getKey(), (String) e.getValue());
                    }
                    // Merged into the shared map only on success: keys in the reply are
                    // overwritten and all others stay. The listener still gets an empty map on
                    // failure.
                    sNowPlaying.putAll(meta);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onMetaDataReceived(code, meta);
                    }
                });
            }
        });
    }

    // ---- UI helpers (main thread)

    public void loadCountries(ListView list, final List<HashMap<String, String>> countries) {
        list.setAdapter(new RowAdapter(countries) {
            @Override
            void bind(View row, HashMap<String, String> item) {
                ((TextView) row.findViewById(R.id.rowTitle)).setText(item.get("country"));
                ImageView flag = (ImageView) row.findViewById(R.id.rowIcon);
                String code = item.get("code");
                // Codes are lowercased before the flag lookup, so "GH" finds the "gh" entry; a
                // null code finds nothing.
                Integer res = code == null ? null : Config.FLAGS_RESOURCES.get(code.toLowerCase());
                // The null check comes first, so the unboxing in res > 0 cannot fail. Visibility
                // is set both ways because rows are recycled.
                if (res != null && res > 0) {
                    flag.setImageResource(res);
                    flag.setVisibility(View.VISIBLE);
                } else {
                    flag.setVisibility(View.GONE);
                }
            }
        });
    }

    public void loadRadiosPlaylist(ListView list, ArrayList<HashMap<String, String>> radios) {
        list.setAdapter(new RowAdapter(radios) {
            @Override
            void bind(View row, HashMap<String, String> item) {
                ((TextView) row.findViewById(R.id.rowTitle)).setText(item.get("name"));
                // Radio rows never show the icon.
                row.findViewById(R.id.rowIcon).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Subclasses only supply bind; this class handles counting, lookup and row reuse over a
     * feedmanager_row layout.
     */
    private abstract class RowAdapter extends BaseAdapter {
        private final List<HashMap<String, String>> mRows;

        RowAdapter(List<HashMap<String, String>> rows) {
            // A null list shows as no rows.
            mRows = rows != null ? rows : new ArrayList<HashMap<String, String>>();
        }

        abstract void bind(View row, HashMap<String, String> item);

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An offered recycled row is reused, and inflation happens only when there is none.
            // bind runs either way, so it must set every view it touches.
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedmanager_row, parent, false);
            bind(row, mRows.get(position));
            return row;
        }
    }

    // ---- plumbing

    /** what: 0 onPullComments, 1 onPullTopics, 2 onGetProfile, 3 onGetPublicProfile */
    private void async(final OnRemoteOperationListenerImpl listener, final int what, final String path, final String... params) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread; deliver then moves the result to the main thread.
                deliver(listener, what, FeedManager.this.<HashMap<String, Object>>parse(get(path, params), MAP_TYPE));
            }
        });
    }

    /**
     * resp is passed on as it is, null included; a null listener is checked on the main thread and
     * skipped.
     */
    private void deliver(final OnRemoteOperationListenerImpl listener, final int what, final Map<?, ?> resp) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                // Any what other than 1, 2 or 3 goes to onPullComments.
                switch (what) {
                    case 1: listener.onPullTopics(resp); break;
                    case 2: listener.onGetProfile(resp); break;
                    case 3: listener.onGetPublicProfile(resp); break;
                    default: listener.onPullComments(resp);
                }
            }
        });
    }

    /**
     * null input and malformed JSON both give null, so callers test for null only once.
     */
    private <T> T parse(String json, Type type) {
        if (json == null) return null;
        try {
            return mGson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private String get(String path, String... params) {
        return request(path, false, params);
    }

    /** Sends name/value pairs (null values skipped) as a query or a form body; null on any failure. */
    private String request(String path, boolean post, String... params) {
        try {
            String query = encode(params);
            if (post)
                return send(Config.BASE_URL + path, query.getBytes("UTF-8"), "application/x-www-form-urlencoded; charset=UTF-8");
            // Without parameters no "?" is added, so get("version") asks for BASE_URL + "version".
            return send(Config.BASE_URL + path + (query.length() > 0 ? "?" + query : ""), null, null);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** GET when body is null, POST otherwise; the reply text or null. */
    private static String send(String url, byte[] body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A 10 second connect timeout and a 20 second read timeout; running past either throws
            // an IOException and gives null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // The body is written and closed before getResponseCode, which is what sends the
                // request.
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any status other than 200 counts as failure, and the error body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // The connection is dropped on every path, including failures.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Takes ownership of the stream: it is closed even when a read throws.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String encode(String... params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Reads the arguments as name/value pairs and drops a trailing name that has no value.
        // ("code","gh","room",null,"q","x y") gives "code=gh&q=x+y": pairs with a null value are
        // dropped, and only values are URL-encoded.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return sb.toString();
    }
}
