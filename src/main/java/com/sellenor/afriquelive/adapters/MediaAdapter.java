/*
 * Binds a list of comment entries to MediaHolder rows, where each entry is a map from string to
 * string. When a row is bound, the name, comment, avatar and timestamps are pulled from its entry,
 * and the timestamp becomes a relative phrase through PrettyTime. An optional JSON "media" field
 * is parsed into a map and enriched with the comment's own data, and everything is passed to
 * MediaHolder.setMedia. Like and unlike counts are stored as strings in those same entry maps and
 * are read and increased through the CommentAdapterInterface methods. The context, listeners,
 * settings, date formatters and PrettyTime are static, so each new adapter replaces them for every
 * instance, and mInstance points at the most recently built one.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * This adapter serves as a filter between the raw comment entries and the
 * RecyclerView that displays the data on the screen.
 * <p/>
 * RecyclerView Adapters require a ViewHolder that describes an item view and
 * metadata about its place within the RecyclerView.
 */
public class MediaAdapter extends
        RecyclerView.Adapter<MediaHolder> implements CommentAdapterInterface {
    /**
     * The user's nickname from Settings. It is read at construction and read again on every bind.
     */
    private String me;
    private static Settings mSettings;
    private FeedManager fma;
    /**
     * Set to Utils.getRealSHA1 of "me_" plus the stored email when that email is non-empty. It is
     * compared with an entry's "feeduser" to recognise the user's own comments.
     */
    String feedUserMe = null;
    private static final String TAG = MediaAdapter.class.getCanonicalName();
    List<Map<String,String>> mList;

    static Context mContext;
    static View.OnClickListener mListener, mAvatarListener;
    /**
     * Both formatters use the same pattern. The UTC one parses "gmtime" values and the
     * default-zone one parses "created" values.
     */
    static SimpleDateFormat mSimpleDateFormaterUTC, mSimpleDateFormater;

    private static PrettyTime mPrettyTime;

    //Static Map use to hold Data
    static Map<String, String> mDataHolder = new HashMap<>();
    private static final Gson gson = new Gson();
    static MediaAdapter mInstance = null;

    public  MediaAdapter(Context context, List<Map<String,String>> list, View.OnClickListener listener, View.OnClickListener avatarlistener) {

        super();
        mContext = context;
        mList = list;
        mSettings = Settings.getInstance(mContext);
        fma = new FeedManager(context);
        // A null context falls back to PrettyTime's default locale.
        mPrettyTime = (context != null) ? new PrettyTime(context.getResources().getConfiguration().locale): new PrettyTime();
        me = mSettings.getUserNickname();
        feedUserMe = mSettings.getUserEmail();

        if(feedUserMe!=null && !feedUserMe.equals("")){
            feedUserMe = Utils.getRealSHA1("me_"+feedUserMe);
        }

        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());
        mListener = listener;
        mAvatarListener = avatarlistener;
        mInstance = this;
    }

    public FeedManager getFeedManager(){
        return fma;
    }

    @Override
    public Map<String,String> getEntry(int index) {

        // Returns null when the list is null or the index is past the end; with a size of 3, index
        // 3 gives null.
        if(mList!=null && index <= mList.size()-1)
            return mList.get(index);

        return null;
    }

    @Override
    public int getLikes(int index){
        int value = 0;
        Map<String,String> entry = mList.get(index);

        if(entry.containsKey("likes")){

            try{
                value = Integer.parseInt(entry.get("likes"));
            }
            catch(NumberFormatException nfe){
                //When Parsing of a String like Like to Integer Can Throw NFE
                value = 0;
            }
        }

        return value;
    }

    @Override
    public int getUnLikes(int index){
        int value = 0;
        Map<String,String> entry = mList.get(index);

        if(entry.containsKey("unlikes")){

            try{
                value = Integer.parseInt(entry.get("unlikes"));
            }
            catch(NumberFormatException nfe){
                //When Parsing of a String like Like to Integer Can Throw NFE
                value = 0;
            }
        }

        return value;
    }

    @Override
    public int incrementLikes(int index){
        int value = 0;
        Map<String,String> entry = mList.get(index);

        if(entry.containsKey("likes")){
            try{
                value = Integer.parseInt(entry.get("likes"));
                value += 1;
                mList.get(index).put("likes", ""+value);
            }
            catch(NumberFormatException nfe){
                //When Parsing of a String like Like to Integer Can Throw NFE
                value = 0;
            }
        }

        return value;
    }

    @Override
    public int incrementUnLikes(int index){
        int value = 0;
        Map<String,String> entry = mList.get(index);

        if(entry.containsKey("unlikes")){
            try{
                value = Integer.parseInt(entry.get("unlikes"));
                value += 1;
                mList.get(index).put("unlikes", ""+value);
            }
            catch(NumberFormatException nfe){
                //When Parsing of a String like Like to Integer Can Throw NFE
                value = 0;
            }
        }

        return value;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /*On veut l'index, l'object de data l'id unique*/
    @Override
    public void onBindViewHolder(MediaHolder mediaHolder, int pos) {
        Map<String,String> entry = mList.get(pos);

        String name = entry.get("name");
        String id = entry.get("commentID");
        String message = entry.get("comment");

        // An entry with neither a name nor a comment hides the comment part of the row and binds
        // nothing else.
        if (name == null && message == null) {
            mediaHolder.commentRoot.setVisibility(View.GONE);
            return;
        }

        String comment = "";

        if (message != null)
            comment = message.replace("'", "'");

        if (name == null)
            name = "";

        String avatar = entry.get("avatar");
        String feeduser = entry.get("feeduser");
        String loading = entry.get("loading");

        // Read again here so that a nickname change made elsewhere shows up without rebuilding the
        // adapter.
        me = mSettings.getUserNickname();

        if(name!=null && me!=null && me.equals(name)){
        }

        // When the entry belongs to this user and no nickname is stored yet, the entry's non-empty
        // name is saved as the user's nickname.
        if(feeduser!=null && feedUserMe !=null && feedUserMe.equals(feeduser)){
            if(me==null || me.equals("")){
                if(name!=null && !name.equals("")){
                    mSettings.setUserNickname(name);
                }
            }
        }

        String created  = null;
        String formatedDate = "";

        // "created" is parsed first in the device zone. A "gmtime" that parses and is not the
        // all-zero date then replaces it, so gmtime wins when both are present. A parse failure
        // keeps the earlier text, which is either empty or the result from created.
        if(entry.containsKey("created")) {
            created = entry.get("created");

            //let use obtained entry time instead of using now or server one
            Date date = null;

            try{

                date = mSimpleDateFormater.parse(created);
                formatedDate = mPrettyTime.format(date);
            }
            catch(ParseException pe){
                //We don't really care right now
            }
        }

        if(entry.containsKey("gmtime")){
            String gmtime = entry.get("gmtime");
            Date gmdate = null;

            if(gmtime!=null && !gmtime.equals("0000-00-00 00:00:00")) {
                try {
                    gmdate = mSimpleDateFormaterUTC.parse(gmtime);
                    formatedDate = mPrettyTime.format(gmdate);
                } catch (ParseException pe) {
                    //We don't really care right now
                }
            }
        }

        Map<String, Object> map = null;

        try {

            if (entry.containsKey("media")) {
                // Extra keys are added so that MediaHolder receives the comment text, author,
                // position and id inside the same map. Malformed or non-object JSON sets the map
                // to null, and the row is still bound without media.
                map = gson.fromJson(entry.get("media"), HashMap.class);
                if (map != null) {
                    map.put("comment", comment); //Include the comment in the map, for easier retrieval
                    map.put("feeduser", feeduser);
                    map.put("index", pos);
                    map.put("commentId",id);
                }
            }
        }
        catch(JsonSyntaxException jse){
            map = null;
        }
        catch(java.lang.ClassCastException cce){
            map = null;
        }

        mediaHolder.setMedia(pos, name, comment, formatedDate, created, avatar, map, UserComment.fromComment(entry));
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
        // The second argument is the view type RecyclerView passes in; here it is used as a list
        // index, and an empty entry at that index makes the inflated view GONE.
        Map<String,String> entry = mList.get(index);

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.media_message, viewGroup, false);

        if (entry.isEmpty()) {
            itemView.setVisibility(View.GONE);
        }

        // The holder receives the static context and listeners, so it sees whatever the most
        // recently constructed adapter stored.
        return new MediaHolder(mContext, this, itemView, mAvatarListener, mListener);
    }

    @Override
    public void clear() {
    }

}
