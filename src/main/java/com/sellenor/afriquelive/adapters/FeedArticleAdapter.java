/*
 * Shows a mixed list in a RecyclerView, one feed_article_item row per element. Feed elements
 * become article rows with title, a source-and-date line and an optional image, and a tap on one
 * passes its Feed to ArticleClickListener. Any other element shows only as text and ignores taps.
 * The list is kept by reference, so the caller changes it and then notifies the adapter.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.ImageHandler;

import java.util.List;

/**
 * Article rows: image, title, source and date. A tap hands the article to the listener.
 */
public class FeedArticleAdapter extends RecyclerView.Adapter<FeedArticleAdapter.ViewHolder> {

    public interface ArticleClickListener {
        void onClick(Feed f);
    }

    private final Context mContext;
    private final List<Object> mData;
    private final ArticleClickListener mListener;

    public FeedArticleAdapter(Context context, List<Object> data, Object header, ArticleClickListener listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_article_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = mData.get(position);
        // A non-Feed element shows its String.valueOf text, so null shows as "null". Image and
        // click listener are reset because the holder may have last shown an article.
        if (!(item instanceof Feed)) {
            holder.title.setText(String.valueOf(item));
            holder.source.setText("");
            holder.image.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            return;
        }
        final Feed feed = (Feed) item;
        holder.title.setText(feed.getTitle());
        // With maintitle "News" and pubdate "Mon", the line is "News  Mon". With no maintitle, "
        // Mon" is trimmed to "Mon". With neither, it is empty.
        String source = feed.getMaintitle() != null ? feed.getMaintitle() : "";
        if (feed.getPubdate() != null) source = source + "  " + feed.getPubdate();
        holder.source.setText(source.trim());
        String image = feed.getImage();
        // Only values that start with "http" are loaded. Visibility is set on both branches
        // because a recycled holder keeps the previous row's state.
        if (image != null && image.startsWith("http")) {
            holder.image.setVisibility(View.VISIBLE);
            ImageHandler.getSharedInstance(mContext).load(image).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        // The listener captures this row's Feed, so each bind replaces the one a recycled holder
        // had.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap does nothing.
                if (mListener != null) mListener.onClick(feed);
            }
        });
    }

    /**
     * Looks up the three views once per inflated row, so binds don't search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView source;
        ImageView image;

        ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.article_title);
            source = (TextView) v.findViewById(R.id.article_source);
            image = (ImageView) v.findViewById(R.id.article_image);
        }
    }
}
