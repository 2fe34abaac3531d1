package com.sellenor.afriquelive.adapters;

/**
 * The older list adapter of the player chat; the chat now uses CommentRecyclerAdapter.
 */
public class CommentsAdapter {
}
