/*
 * Does the same binding as the map-based comment adapter, but over a list of MESSAGES objects, and
 * draws each row through EnhanceCommentHolder.setMedia tagged "me" or "not_me". A row is the
 * user's own when either the nickname or the hashed email matches. Like and unlike counts are read
 * from and written back into the MESSAGES objects in the caller's list. getEntry converts a
 * message with toMap, so callers receive the same map shape the other adapter stores.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.util.Log;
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

public class EnhanceMessagesAdapter extends
        RecyclerView.Adapter<EnhanceCommentHolder> implements CommentAdapterInterface {
    private static final String TAG = EnhanceMessagesAdapter.class.getName();
    ImageLoader imageLoader = null;
    /**
     * An instance field here, so each adapter keeps its own MyBannedMediaDao.
     */
    public MyBannedMediaDao mMyBannedMediaDao;
    String mFeedUser = null;
    List<MESSAGES> mData;
    /**
     * Default layout, replaced by entry_res unless that is -1.
     */
    int mEntryRes = R.layout.enhanced_chat_message;
    Settings mSettings;
    private PrettyTime mPrettyTime;
    private String mMe;
    private Map<String, String> mDataHolder = new HashMap<String, String>();
    private Gson gson = new Gson();
    boolean mNoAvatar = false;
    boolean mOtherAvatar = false;
    boolean mContextMenu = true;
    Context mContext;
    View.OnClickListener mListener;
    View.OnClickListener mAvatarListener;
    Picasso mPicasso;
    SimpleDateFormat mSimpleDateFormater;
    SimpleDateFormat mSimpleDateFormaterUTC;

    public EnhanceMessagesAdapter(Context context, List<MESSAGES> data,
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
        // Hashed as "me_" plus the email so it can be compared with each message's feeduser. A
        // null or empty email stays unhashed.
        mFeedUser = mSettings.getUserEmail();
        if (mFeedUser != null && !mFeedUser.equals("")) {
            mFeedUser = Utils.getSHA1("me_" + mFeedUser);
        }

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
        // Empties the caller's list from the front, then sends one range notification for all
        // removed rows. Nothing is sent when the list is already empty.
        int size = mData.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mData.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }


    public Map<String, String> getEntry(int position) {
        // Positions past the end return null. Negative positions are not checked.
        if (mData != null && position <= (mData.size() - 1)) {
            MESSAGES messages = mData.get(position);
            return messages.toMap();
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
        MESSAGES messages = mData.get(position);
        String commentID = messages.getCommentID();
        String post = messages.getComment();
        String comment = "";
        if (post != null) {
            // Backslash-quote pairs become plain double quotes.
            comment = post.replace("'", "\'").replace("\\\"", "\"");
        }

        String name = messages.getName();
        String avatar = messages.getAvatar();
        String feedUser = messages.getFeeduser();
        Log.d(TAG, "onBindViewHolder: name:  "+name);

        CommentMedia mCommentMedia = null;
        int isMe = 0;

        // Reread per bind so nickname changes apply at once.
        mMe = mSettings.getUserNickname();
        if (name != null && mMe != null && mMe.equals(name)) {
            isMe = 1;
        }

        // Either test can only set isMe to 1. A nickname match is therefore never undone by a
        // differing feeduser, unlike the map-based adapter.
        if (feedUser != null && mFeedUser != null && mFeedUser.equals(feedUser)) {
            isMe = 1;
        }

        String created = messages.getCreated();

        String mSimpleDate = null;
        try {
            // The creation time is read in the device zone; a parse failure leaves mSimpleDate
            // null.
            Date date = mSimpleDateFormater.parse(created);
            mSimpleDate = mPrettyTime.format(date);
        } catch (ParseException e) {
        }

        try {
            Date date = mSimpleDateFormaterUTC.parse("");
            mSimpleDate = mPrettyTime.format(date);
        } catch (ParseException e) {
        }

        if (messages.getMedia() != null) {
            try {
                // Copies the message fields onto the parsed media so the holder has everything in
                // one object. Bad JSON is swallowed and leaves mCommentMedia null.
                mCommentMedia = gson.fromJson(messages.getMedia(), CommentMedia.class);
                if (mCommentMedia != null) {
                    mCommentMedia.setComment(comment);
                    mCommentMedia.setFeeduser(feedUser);
                    mCommentMedia.setIndex(position);
                    mCommentMedia.setCommentId(commentID);
                    mCommentMedia.setMessage(messages);
                    mCommentMedia.setAvatar(avatar);
                    mCommentMedia.setName(name);
                }
            } catch (JsonSyntaxException | ClassCastException e) {
            }
        }

        // This adapter never shows the loading state.
        holder.showCommentLoading(false);
        // The key is the hash of one concatenated string. Position 3 with name "Ana" hashes "3Ana"
        // followed by the created text, and a null name contributes "null".
        int unique = (position + name + created).hashCode();
        if(isMe == 0) {
            holder.setMedia("not_me", unique, position, mCommentMedia);
        }else{
            holder.setMedia("me", unique, position, mCommentMedia);
        }

    }

    /**
     * Called by RecyclerView when it needs a new ViewHolder of the given type to represent an item.
     */
    @Override
    public EnhanceCommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is used as a list index. A null entry hides the inflated layout.
        MESSAGES message = mData.get(viewType);
        View enhancedMessageLayout = LayoutInflater.from(parent.getContext()).inflate(mEntryRes, parent, false);

        if (message == null) {
            enhancedMessageLayout.setVisibility(View.GONE);
        }

        return new EnhanceCommentHolder(mContext, enhancedMessageLayout, mNoAvatar, mOtherAvatar, mContextMenu, this, mListener, mAvatarListener);
    }

    @Override
    public int getLikes(int position) {
        MESSAGES messages = mData.get(position);
        int mLikes = 0;
        // A null or non-numeric likes value makes parseInt throw, giving 0.
        try {
            mLikes = Integer.parseInt(messages.getLikes());
        } catch (NumberFormatException e) {

        }
        return mLikes;
    }

    @Override
    public int getUnLikes(int position) {
        MESSAGES messages = mData.get(position);
        int mLikes = 0;
        try {
            mLikes = Integer.parseInt(messages.getUnlikes());
        } catch (NumberFormatException e) {

        }
        return mLikes;
    }

    @Override
    public int incrementLikes(int position) {
        MESSAGES messages = mData.get(position);
        int mLikes = 0;
        // A stored "4" becomes 5, is saved as "5" and returned. With no seeding, a null or
        // non-numeric count returns 0 and the message is left unchanged.
        try {
            mLikes = Integer.parseInt(messages.getLikes());
            mLikes++;
            mData.get(position).setLikes("" + mLikes);
        } catch (NumberFormatException e) {

        }
        return mLikes;
    }

    @Override
    public int incrementUnLikes(int position) {
        MESSAGES messages = mData.get(position);
        int mLikes = 0;
        // Same as incrementLikes but for unlikes: a null or non-numeric count returns 0 and writes
        // nothing.
        try {
            mLikes = Integer.parseInt(messages.getUnlikes());
            mLikes++;
            mData.get(position).setUnlikes("" + mLikes);
        } catch (NumberFormatException e) {

        }
        return mLikes;
    }


}
