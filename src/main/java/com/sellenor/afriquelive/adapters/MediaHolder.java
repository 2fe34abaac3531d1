/*
 * A CommentHolder variant for one grid cell of a user's uploads; setMedia passes the upload's map
 * straight to bind and always renders it as another user's item.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.View;

import com.sellenor.afriquelive.models.UserComment;

import java.util.Map;

/**
 * One grid cell of a user's uploads: the media thumbnail with name, comment and date.
 */
public class MediaHolder extends CommentHolder {

    public MediaHolder(Context context, CommentAdapterInterface adapter, View itemView,
                       View.OnClickListener avatarListener, View.OnClickListener listener) {
        super(context, adapter, itemView, avatarListener, listener);
    }

    public void setMedia(int pos, String name, String comment, String formattedDate, String created,
                         String avatar, Map<String, Object> media, UserComment user) {
        // The formatted date goes in bind's time slot, and mine is false for every cell.
        bind(name, comment, formattedDate, avatar, user, false, media);
    }
}
