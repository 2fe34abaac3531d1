/*
 * Binds one comment row of a RecyclerView. setOtherComment and setMyComment both go through bind,
 * which turns the media map into an image url, and then through showLikes, which reads the vote
 * counts from the adapter by row index. A vote tap raises the count in the adapter, sends it to
 * the back end through FeedManager and redraws the counts. Every view is optional: each one is
 * null-checked, so layouts may leave any of them out.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.ImageHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * A chat bubble: avatar, name, message, relative date and an optional media thumbnail. Other
 * users' avatars carry their UserComment as tag, so a tap opens that author's profile; the user's
 * own rows carry none and lean to the other side.
 */
public class CommentHolder extends RecyclerView.ViewHolder {

    public View commentRoot;

    protected final Context mContext;
    protected final CommentAdapterInterface mAdapter;
    protected final View.OnClickListener mAvatarListener;
    protected final View.OnClickListener mListener;
    protected ImageView mAvatar;
    protected ImageView mMedia;
    protected TextView mName;
    protected TextView mText;
    protected TextView mDate;
    protected ProgressBar mProgress;
    protected TextView mLike;
    protected TextView mUnlike;

    public CommentHolder(Context context, CommentAdapterInterface adapter, View v,
                         View.OnClickListener avatarListener, View.OnClickListener listener) {
        super(v);
        // Without a given context, the row view's own context is used for image loading and the
        // back-end call.
        mContext = context != null ? context : v.getContext();
        mAdapter = adapter;
        mAvatarListener = avatarListener;
        mListener = listener;
        commentRoot = v.findViewById(R.id.commentRoot);
        // A layout without a commentRoot uses the whole item view, so bind can always show it and
        // set its gravity.
        if (commentRoot == null) commentRoot = v;
        mAvatar = (ImageView) v.findViewById(R.id.avatar);
        mMedia = (ImageView) v.findViewById(R.id.comment_media);
        mName = (TextView) v.findViewById(R.id.comment_name);
        mText = (TextView) v.findViewById(R.id.comment_text);
        mDate = (TextView) v.findViewById(R.id.comment_date);
        mProgress = (ProgressBar) v.findViewById(R.id.comment_progress);
        mLike = (TextView) v.findViewById(R.id.comment_like);
        mUnlike = (TextView) v.findViewById(R.id.comment_unlike);
    }

    public void showCommentLoading(boolean loading) {
        if (mProgress != null) mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setOtherComment(int index, String name, String message, String dateAgo, String created,
                                String avatarUrl, HashMap<String, Object> media, UserComment user) {
        bind(name, message, dateAgo, avatarUrl, user, false, media);
        showLikes(index);
    }

    public void setMyComment(int index, String name, String message, String dateAgo, String created,
                             String avatarUrl, HashMap<String, Object> media, boolean loading) {
        bind(name, message, dateAgo, avatarUrl, null, true, media);
        showLikes(index);
    }

    /** The row's like and unlike counts; a tap adds one and tells the back end. */
    protected void showLikes(final int index) {
        // Rows without vote views or an adapter show no votes and take no taps.
        if (mLike == null || mUnlike == null || mAdapter == null) return;
        mLike.setText("\u25B2 " + mAdapter.getLikes(index));
        mUnlike.setText("\u25BC " + mAdapter.getUnLikes(index));
        View.OnClickListener vote = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> entry = mAdapter.getEntry(index);
                // A row without a "commentID" cannot be voted on, so the tap is ignored.
                if (entry == null || entry.get("commentID") == null) return;
                // One listener serves both views; comparing the tapped view with mLike tells a
                // like from an unlike.
                boolean like = v == mLike;
                if (like) mAdapter.incrementLikes(index);
                else mAdapter.incrementUnLikes(index);
                new FeedManager(mContext).likeComment(entry.get("commentID"), like);
                // Redraws from the adapter's counts; this also sets the listeners again for the
                // same index.
                showLikes(index);
            }
        };
        mLike.setOnClickListener(vote);
        mUnlike.setOnClickListener(vote);
    }

    protected void bind(String name, String message, String date, String avatarUrl, UserComment user,
                        boolean mine, Map<String, Object> media) {
        // The media map's values may be any object; each is turned into a string before mediaUrl
        // picks the url.
        Object type = media != null ? media.get("media_filetype") : null;
        Object thumb = media != null ? media.get("media_videothumb") : null;
        Object path = media != null ? media.get("media_filepath") : null;
        bind(name, message, date, avatarUrl, user, mine,
                mediaUrl(type != null ? type.toString() : null, thumb != null ? thumb.toString() : null,
                        path != null ? path.toString() : null), media);
    }

    protected void bind(String name, String message, String date, String avatarUrl, UserComment user,
                        boolean mine, String mediaUrl, Object mediaTag) {
        commentRoot.setVisibility(View.VISIBLE);
        // Only a LinearLayout root can lean the bubble: the user's own comments go to the end,
        // others to the start.
        if (commentRoot instanceof LinearLayout) {
            ((LinearLayout) commentRoot).setGravity(mine ? Gravity.END : Gravity.START);
        }
        if (mName != null) mName.setText(name);
        if (mText != null) {
            mText.setText(message);
            // An empty or null message hides the text view, leaving only the media.
            mText.setVisibility(message == null || message.equals("") ? View.GONE : View.VISIBLE);
        }
        if (mDate != null) mDate.setText(date);
        if (mAvatar != null) {
            // For the user's own rows the tag is null, so the avatar listener can tell that there
            // is no other author to open.
            mAvatar.setTag(user);
            mAvatar.setOnClickListener(mAvatarListener);
            // Only http(s) urls are loaded, with the default avatar shown while loading; anything
            // else shows the default avatar.
            if (avatarUrl != null && avatarUrl.startsWith("http")) {
                ImageHandler.getSharedInstance(mContext).load(avatarUrl).placeholder(R.mipmap.avatar).into(mAvatar);
            } else {
                mAvatar.setImageResource(R.mipmap.avatar);
            }
        }
        if (mMedia != null) {
            mMedia.setVisibility(mediaUrl == null ? View.GONE : View.VISIBLE);
            // The media tag is the whole media map, for the media click listener to read.
            mMedia.setTag(mediaTag);
            mMedia.setOnClickListener(mListener);
            if (mediaUrl != null) ImageHandler.getSharedInstance(mContext).load(mediaUrl).into(mMedia);
        }
    }

    /**
     * A video shows its thumbnail, anything else its file. A path without a scheme is on the back
     * end.
     */
    protected static String mediaUrl(String type, String thumb, String path) {
        // For example type "video/mp4", thumb "t.jpg" and path "v.mp4" give "t.jpg", then
        // Config.BASE_URL + "t.jpg"; with an empty thumb or an "image/png" type, the path is used
        // instead.
        String url = type != null && type.startsWith("video") && thumb != null && !thumb.equals("") ? thumb : path;
        if (url == null || url.equals("")) return null;
        return url.startsWith("http") ? url : Config.BASE_URL + url;
    }
}
