/*
 * Shows a flat list of FeedSelection entries as a RecyclerView: category entries become plain bold
 * header rows and feed entries become inflated feed rows. A tap on a feed row flips its disabled
 * flag, writes it through MyCountryFeedDao and redraws that row. The adapter changes the feed
 * objects in its list in place, so the caller's list sees the new flags.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.FeedSelection;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;

import java.util.List;

/**
 * Category headers (view type 2, full row) each followed by the country's feeds of that category
 * (view type 1, one grid cell). Tapping a feed enables or disables it and stores the choice.
 */
public class CountryFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FEED = 1;
    private static final int TYPE_CATEGORY = 2;

    private final Context mContext;
    private final List<FeedSelection> mData;
    private final MyCountryFeedDao mDao;

    public CountryFeedAdapter(Context context, List<FeedSelection> data) {
        mContext = context;
        mData = data;
        mDao = new MyCountryFeedDao(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a CATEGORY entry is treated as a feed row.
        return mData.get(position).getType() == FeedSelection.Type.CATEGORY ? TYPE_CATEGORY : TYPE_FEED;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_CATEGORY) {
            TextView header = new TextView(parent.getContext());
            header.setTextSize(16);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            // The padding values are in pixels, not dp.
            header.setPadding(16, 24, 16, 8);
            v = header;
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_feed_item, parent, false);
        }
        // An empty anonymous holder is enough here, because the views are looked up again on every
        // bind.
        return new RecyclerView.ViewHolder(v) { };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        FeedSelection selection = mData.get(position);
        if (selection.getType() == FeedSelection.Type.CATEGORY) {
            ((TextView) holder.itemView).setText(Utils.capitalizeFirstLetter(selection.getCategorie().getName()));
            return;
        }
        final CountryFeed feed = selection.getCountryFeed();
        ((TextView) holder.itemView.findViewById(R.id.feed_title)).setText(feed.getTitle());
        ImageView logo = (ImageView) holder.itemView.findViewById(R.id.feed_logo);
        // Only a logo url starting with "http" is loaded.
        if (feed.getLogo() != null && feed.getLogo().startsWith("http")) {
            ImageHandler.getSharedInstance(mContext).load(feed.getLogo()).into(logo);
        }
        // A disabled feed is shown faded.
        holder.itemView.setAlpha(feed.isDisabled() ? 0.35f : 1f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared CountryFeed object is changed in place, so the list entry and the
                // stored row agree.
                feed.setDisabled(!feed.isDisabled());
                saveFeed(feed);
                // a payload keeps the holder: the change animation would reset its alpha
                notifyItemChanged(holder.getAdapterPosition(), feed);
            }
        });
    }

    private void saveFeed(CountryFeed feed) {
        // When mDao.find returns a stored row for this feed, only its disabled flag is copied over
        // and updated; otherwise the feed is inserted as a new row with its id set to 0.
        CountryFeed stored = mDao.find(feed);
        if (stored != null) {
            stored.setDisabled(feed.isDisabled());
            mDao.update(stored);
        } else {
            feed.setId(0);
            mDao.insert(feed);
        }
    }
}
