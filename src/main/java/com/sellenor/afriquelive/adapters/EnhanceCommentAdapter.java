/*
 * Binds chat comments, each held as a map of string fields, to EnhanceCommentHolder rows in a
 * RecyclerView. It also keeps like and unlike counts inside those same maps. The constructor
 * captures the user's nickname and a hash of their email, so each bind can decide whether the row
 * is the user's own and route it to setMyComment or setOtherComment. Display time comes from
 * "created" read in the device zone, or from "gmtime" read as UTC, turned into relative text by
 * PrettyTime. The list is the caller's own, so clear and the increment methods change the caller's
 * data directly.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.MyBannedMediaDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.CommentMedia;
import com.sellenor.afriquelive.models.MESSAGES;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implements CommentAdapterInterface and hands itself to every holder in onCreateViewHolder, so
 * rows can read and bump like counts by position.
 */
public class EnhanceCommentAdapter extends
        RecyclerView.Adapter<EnhanceCommentHolder> implements CommentAdapterInterface {
    private static final String TAG = EnhanceCommentAdapter.class.getName();
    /**
     * Static, so one Gson is shared by every instance; it only parses the "media" JSON of a row.
     */
    static Gson gson = new Gson();
    ImageLoader imageLoader = null;
    /**
     * Static, so each new adapter replaces the instance seen by all others and by any code reading
     * it through the class.
     */
    public static MyBannedMediaDao mMyBannedMediaDao;
    String mFeedUser = null;
    List<Map<String, String>> mData;
    /**
     * Default row layout, kept when the constructor receives -1 as entry_res.
     */
    int mEntryRes = R.layout.chat_message;
    Settings mSettings;
    private PrettyTime mPrettyTime;
    private String mMe;
    private Map<String, String> mDataHolder = new HashMap<String, String>();
    boolean mNoAvatar = false;
    boolean mOtherAvatar = false;
    boolean mContextMenu = true;
    Context mContext;
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    Picasso mPicasso;
    SimpleDateFormat mSimpleDateFormater;
    SimpleDateFormat mSimpleDateFormaterUTC;

    public EnhanceCommentAdapter(Context context, List<Map<String, String>> data,
            boolean no_avatar, boolean other_avatar, boolean context_menu, int entry_res,
            View.OnClickListener listener, View.OnClickListener avatarListener) {
        mContext = context;
        mNoAvatar = no_avatar;
        mOtherAvatar = other_avatar;
        mContextMenu = context_menu;
        mData = data;
        mSettings = Settings.getInstance(mContext);
        imageLoader = new ImageLoader(mContext);
        mPrettyTime = new PrettyTime(context.getResources().getConfiguration().locale);
        mMe = mSettings.getUserNickname();
        // The email becomes the SHA-1 of "me_" plus the email, matching the form compared against
        // each row's "feeduser". A null or empty email is not hashed.
        mFeedUser = mSettings.getUserEmail();
        if (mFeedUser != null && !mFeedUser.equals("")) {
            mFeedUser = Utils.getSHA1("me_" + mFeedUser);
        }

        // Both formatters use one pattern but different zones: the UTC one reads "gmtime" and the
        // device-zone one reads "created".
        mSimpleDateFormaterUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormaterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSimpleDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mSimpleDateFormater.setTimeZone(TimeZone.getDefault());

        mListener = listener;
        mAvatarListener = avatarListener;
        mPicasso = ImageHandler.getSharedInstance(mContext);
        mMyBannedMediaDao = new MyBannedMediaDao(mContext);
        if (entry_res != -1) {
            mEntryRes = entry_res;
        }
    }

    @Override
    public void clear() {
        // Removing index 0 size times empties the shared list from the front. One range
        // notification then covers every removed row; an empty list sends none.
        int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }


    public Map<String, String> getEntry(int position) {
        // Positions past the end give null; negative positions are not checked and reach List.get.
        if (mData != null && position <= (mData.size() - 1)) {
            return mData.get(position);
        }

        return null;
    }

    /**
     * Return the size of your data set (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the ViewHolder.itemView to reflect the item at the given position.
     */
    @Override
    public void onBindViewHolder(EnhanceCommentHolder holder, int position) {
        Map<String, String> props = mData.get(position);
        String commentID = props.get("commentID");
        String post = props.get("comment");
        String comment = "";
        if (post != null) {
            // Turns backslash-quote pairs into plain double quotes, so a stored \"hi\" shows as
            // "hi".
            comment = post.replace("'", "\'").replace("\\\"", "\"");
        }

        String name = props.get("name");
        String avatar = props.get("avatar");
        String feedUser = props.get("feeduser");
        String isLoading = props.get("loading");
        CommentMedia mCommentMedia = null;
        int isMe = 0;

        // Reread on every bind so a changed nickname takes effect without a new adapter.
        mMe = mSettings.getUserNickname();
        if (name != null && mMe != null && mMe.equals(name)) {
            isMe = 1;
        }

        // When both hashes exist, this result replaces the nickname test. A row with the user's
        // name but a different feeduser therefore counts as someone else's.
        if (feedUser != null && mFeedUser != null) {
            isMe = mFeedUser.equals(feedUser) ? 1 : 0;
        }

        String time = "";
        String created = null;
        if (props.containsKey("created")) {
            created = props.get("created");

            Date date;
            try {
                // A parse failure leaves time empty and the row shows no time.
                date = mSimpleDateFormater.parse(created);
                time = mPrettyTime.format(date);
            } catch (ParseException e) {
            }

        }

        // Read after "created", so a parsable gmtime wins when both exist. The all-zero value is
        // skipped so it cannot replace a good "created" time.
        if (props.containsKey("gmtime")) {
            String gmtime = props.get("gmtime");
            if (gmtime != null && !gmtime.equals("0000-00-00 00:00:00")) {
                try {
                    Date date = mSimpleDateFormaterUTC.parse(gmtime);
                    time = mPrettyTime.format(date);
                } catch (ParseException e) {
                }
            }
        }

        if (props.containsKey("media")) {
            try {
                String json = props.get("media");
                // The row's own fields are copied onto the parsed CommentMedia, so the holder gets
                // text, author, position and message from one object. Malformed JSON is swallowed
                // and leaves mCommentMedia null.
                mCommentMedia = gson.fromJson(json, CommentMedia.class);
                if (mCommentMedia != null) {
                    mCommentMedia.setComment(comment);
                    mCommentMedia.setFeeduser(feedUser);
                    mCommentMedia.setIndex(position);
                    mCommentMedia.setCommentId(commentID);
                    mCommentMedia.setMessage(MESSAGES.fromMap(props));
                    mCommentMedia.setAvatar(avatar);
                    mCommentMedia.setName(name);
                }
            } catch (JsonSyntaxException | ClassCastException e) {
            }
        }

        // Any non-empty "loading" value shows the loading state. For the user's own rows the flag
        // is also passed to setMyComment.
        boolean isNotEmptyLotading = (isLoading != null && !isLoading.equals(""));
        if (isNotEmptyLotading) {
            holder.showCommentLoading(true);
        } else {
            holder.showCommentLoading(false);
        }

        if (isMe == 0) {
            holder.setOtherComment(position, name, comment, time, created, avatar, mCommentMedia);
        } else {
            holder.setMyComment(position, name, comment, time, created, avatar, mCommentMedia, isNotEmptyLotading);
        }

    }

    /**
     * Called by RecyclerView when it needs a new ViewHolder of the given type to represent an item.
     */
    @Override
    public EnhanceCommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is used as an index into the list. An empty map hides the inflated row with
        // GONE.
        Map<String, String> props = mData.get(viewType);
        View myChatView = LayoutInflater.from(parent.getContext()).inflate(mEntryRes, parent, false);
        if (props.isEmpty()) {
            myChatView.setVisibility(View.GONE);
        }

        return new EnhanceCommentHolder(mContext, myChatView, mNoAvatar, mOtherAvatar, mContextMenu, this, mListener, mAvatarListener);
    }

    @Override
    public int getLikes(int position) {
        // A missing "likes" key or a non-numeric value both give 0.
        Map<String, String> mDataItem = mData.get(position);
        int mLikes = 0;
        if (mDataItem.containsKey("likes")) {
            try {
                mLikes = Integer.parseInt(mDataItem.get("likes"));
            } catch (NumberFormatException e) {

            }
        }
        return mLikes;
    }

    @Override
    public int getUnLikes(int position) {
        // Same rules as getLikes, applied to "unlikes".
        Map<String, String> mDataItem = mData.get(position);
        int mLikes = 0;
        if (mDataItem.containsKey("unlikes")) {
            try {
                mLikes = Integer.parseInt(mDataItem.get("unlikes"));
            } catch (NumberFormatException e) {

            }
        }
        return mLikes;
    }

    @Override
    public int incrementLikes(int position) {
        Map<String, String> mDataItem = mData.get(position);
        // Seeding "0" makes the first increment store 1.
        if (!mDataItem.containsKey("likes")) {
            mData.get(position).put("likes", "" + 0);
        }
        int mLikes = 0;
        if (mDataItem.containsKey("likes")) {
            try {
                mLikes = Integer.parseInt(mDataItem.get("likes"));
                // A stored "4" becomes 5, is written back as "5" and returned. A non-numeric value
                // makes parseInt throw; the map is left unchanged and 0 is returned.
                mLikes++;
                mData.get(position).put("likes", "" + mLikes);
            } catch (NumberFormatException e) {

            }
        }
        return mLikes;
    }

    @Override
    public int incrementUnLikes(int position) {
        Map<String, String> mDataItem = mData.get(position);
        // Mirrors incrementLikes for "unlikes": a missing key is seeded with "0", and a
        // non-numeric value returns 0 without writing.
        if (!mDataItem.containsKey("unlikes")) {
            mData.get(position).put("unlikes", "" + 0);
        }
        int mLikes = 0;
        if (mDataItem.containsKey("unlikes")) {
            try {
                mLikes = Integer.parseInt(mDataItem.get("unlikes"));
                mLikes++;
                mData.get(position).put("unlikes", "" + mLikes);
            } catch (NumberFormatException e) {

            }
        }
        return mLikes;
    }


}
