/*
 * Fills the chat bubble inherited from CommentHolder for a plain or media comment, then settles
 * whether the avatar shows. setOtherComment, setMyComment and setMedia all end in bindMedia.
 * bindMedia looks up the sender from the adapter entry at the row's position (other users' rows
 * only), builds the media URL through mediaUrl, and passes everything to bind. Its last step sets
 * the avatar's visibility from the two flags given at construction.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.View;

import com.sellenor.afriquelive.models.CommentMedia;
import com.sellenor.afriquelive.models.UserComment;

import java.util.Map;

/**
 * The chat bubble of the CommentMedia based adapters. noAvatar hides every avatar, otherAvatar
 * shows it only on other users' rows.
 */
public class EnhanceCommentHolder extends CommentHolder {

    private final boolean mNoAvatar;
    private final boolean mOtherAvatar;

    public EnhanceCommentHolder(Context context, View v, boolean noAvatar, boolean otherAvatar, boolean contextMenu,
                                CommentAdapterInterface adapter, View.OnClickListener listener,
                                View.OnClickListener avatarListener) {
        // CommentHolder takes the adapter before the view, and avatarListener before listener,
        // which is the reverse of this constructor's parameter order.
        super(context, adapter, v, avatarListener, listener);
        mNoAvatar = noAvatar;
        mOtherAvatar = otherAvatar;
        // Only rows built with contextMenu true take long presses.
        v.setLongClickable(contextMenu);
    }

    /**
     * pos is only used to read the sender's adapter entry, because this row belongs to another
     * user.
     */
    public void setOtherComment(int pos, String name, String comment, String time, String created,
                                String avatar, CommentMedia media) {
        bindMedia(pos, name, comment, time, avatar, false, media);
    }

    public void setMyComment(int pos, String name, String comment, String time, String created,
                             String avatar, CommentMedia media, boolean loading) {
        bindMedia(pos, name, comment, time, avatar, true, media);
    }

    /**
     * who is "me" for the user's own rows, "not_me" otherwise.
     */
    public void setMedia(String who, int uniqueKey, int pos, CommentMedia media) {
        // Fields of media win; without media, the name, comment and avatar keys of the adapter
        // entry at pos are used, and each is null when neither source exists.
        Map<String, String> entry = mAdapter != null ? mAdapter.getEntry(pos) : null;
        String name = media != null ? media.getName() : entry != null ? entry.get("name") : null;
        String comment = media != null ? media.getComment() : entry != null ? entry.get("comment") : null;
        String avatar = media != null ? media.getAvatar() : entry != null ? entry.get("avatar") : null;
        bindMedia(pos, name, comment, "", avatar, "me".equals(who), media);
    }

    private void bindMedia(int pos, String name, String comment, String time, String avatar, boolean mine,
                           CommentMedia media) {
        // Own rows skip the lookup and get a null UserComment; other rows build one from the
        // adapter entry.
        Map<String, String> entry = mine || mAdapter == null ? null : mAdapter.getEntry(pos);
        UserComment user = entry != null ? UserComment.fromComment(entry) : null;
        // No media means a null URL; otherwise mediaUrl gets the file type, the video thumbnail
        // and the file path in that order.
        String url = media != null
                ? mediaUrl(media.getMedia_filetype(), media.getMedia_videothumb(), media.getMedia_filepath()) : null;
        bind(name, comment, time, avatar, user, mine, url, media);
        // This runs after bind, so it decides the avatar's visibility. With noAvatar false and
        // otherAvatar true, own rows get GONE and other rows VISIBLE; with noAvatar true, every
        // row gets GONE.
        if (mAvatar != null) {
            mAvatar.setVisibility(mNoAvatar || (mine && mOtherAvatar) ? View.GONE : View.VISIBLE);
        }
    }
}
