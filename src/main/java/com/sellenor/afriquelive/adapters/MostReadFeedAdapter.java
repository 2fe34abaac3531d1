/*
 * Lists the most-read articles, taking the Readfeed out of each MostView. A row switches between a
 * long block and a short block. setPoster has the final say: with an image URL, Picasso loads it
 * and the short block shows; without one, ImageLoader is asked to find an image from the article
 * link. A tap and the long-press menu both end in loadFeed. loadFeed fills an Intent for
 * FeedViewActivity, then either starts it or opens the link in a custom tab, depending on how long
 * the article text is.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.config.Cache;
import com.sellenor.afriquelive.models.MostView;
import com.sellenor.afriquelive.models.Readfeed;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MostReadFeedAdapter extends RecyclerView.Adapter<MostReadFeedAdapter.ReadfeedHolder> {

    public class ReadfeedHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected TextView vTitleShort, vTitleLong;
        protected ImageView vImage;
        LinearLayout mBlockLong, mBlockShort;
        /**
         * Row position captured at the last long press for the menu listener; -1 means no long
         * press yet, and NO_POSITION is also -1.
         */
        int mLastSelected = -1;

        public ReadfeedHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            vTitleShort = (TextView) v.findViewById(R.id.titleShort);
            vTitleLong = (TextView) v.findViewById(R.id.titleLong);
            mBlockLong = (LinearLayout) v.findViewById(R.id.blockLong);
            mBlockShort = (LinearLayout) v.findViewById(R.id.blockShort);
            vImage = (ImageView) v.findViewById(R.id.feedThumb);
        }

        /**
         * The title is written to both text views, so the short block carries it too if setPoster
         * later shows that block.
         */
        public void setTitleLong(String title) {
            mBlockLong.setVisibility(View.VISIBLE);
            mBlockShort.setVisibility(View.GONE);
            vTitleLong.setText(title);
            vTitleShort.setText(title);
        }

        public void setTitleShort(String title) {
            mBlockLong.setVisibility(View.GONE);
            mBlockShort.setVisibility(View.VISIBLE);
            vTitleShort.setText(title);
        }

        /**
         * The visibility set here overrides what setTitleShort or setTitleLong chose during the
         * bind.
         */
        public void setPoster(String image, String link, String title) {

            mBlockLong.setVisibility(View.VISIBLE);
            mBlockShort.setVisibility(View.GONE);

            // The bitmap and tags are cleared so that a recycled row does not keep the previous
            // article's thumbnail or link.
            vImage.setImageBitmap(null);
            vImage.setTag(null);

            mBlockLong.setTag(null);

            if (image == null || image.equals("")) {
                // Cancels any pending Picasso load for this view, so an earlier bind's image
                // cannot arrive after ImageLoader takes over.
                mPicasso.cancelRequest(vImage);
                vImage.setTag(link);
                mBlockLong.setTag(link);
                mIloader.DisplayImageFromActicle(link, title, vImage, "1", null, mBlockShort, false);
            } else {

                if (!image.contains("http")) {
                    image = "http://radio-icons.example/img/radio_icon/" + image;
                }

                // A target width of 0 keeps the aspect ratio at a height of 400, and onlyScaleDown
                // leaves smaller images as they are. For example 800x1200 becomes about 267x400,
                // while 300x200 is unchanged.
                mPicasso.load(image.replace("https:", "http:")).resize(0, 400).onlyScaleDown().into(vImage);

                mBlockLong.setVisibility(View.GONE);
                mBlockShort.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // getReadfeed may return null; loadFeed then returns without doing anything.
            Readfeed cfeed = mList.get(position).getReadfeed();
            loadFeed(cfeed);
        }

        @Override
        public boolean onLongClick(View view) {
            mLastSelected = getAdapterPosition();
            ViewUtilities.showSectionMenu(mContext, view, R.menu.last_radios_ctx_menu, optionsOnClickListener);
            return true;
        }

        /**
         * Every menu item opens the long-pressed article, the same as a tap.
         */
        PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (mLastSelected == -1) {
                    return true;
                }

                Readfeed feed = mList.get(mLastSelected).getReadfeed();
                loadFeed(feed);

                return true;
            }
        };
    }

    private List<MostView> mList = new ArrayList<MostView>();
    private FragmentActivity mContext;

    ImageLoader mIloader;
    Picasso mPicasso;

    public MostReadFeedAdapter(FragmentActivity context, List<MostView> feedList) {
        mList = feedList;
        mContext = context;
        mIloader = ImageLoader.getInstance(mContext);
        mPicasso = ImageHandler.getSharedInstance(context);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onBindViewHolder(ReadfeedHolder newsHolder, int i) {
        Readfeed ci = mList.get(i).getReadfeed();

        // A null Readfeed leaves the row's views as they were.
        if (ci == null) {
            return;
        }

        if (ci.getImagelink() != null && !ci.getImagelink().equals("")) {
            newsHolder.setTitleShort(ci.getTitle());
        } else {
            newsHolder.setTitleLong(ci.getTitle());
        }

        String image = ci.getImagelink();

        // For video entries the image link holds the video id
        if (image != null && ci.getLink() != null && ci.getLink().contains(image)) {
            if (ci.getLink().contains("youtube") || ci.getLink().contains("youtube")) {
                image = "https://img.youtube.com/vi/" + image + "/default.jpg";
            }

        }

        newsHolder.setPoster(image, ci.getLink(), ci.getTitle());
    }

    @Override
    public ReadfeedHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.most_read_feed, viewGroup, false);

        return new ReadfeedHolder(itemView);
    }

    private void loadFeed(Readfeed ci) {
            if (ci == null) return;
            Intent x = new Intent(mContext, FeedViewActivity.class);
            x.putExtra("title", ci.getTitle());
            x.putExtra("maintitle", ci.getMaintitle());
            x.putExtra("pubdate", ci.getPubdate());
            x.putExtra("category", ci.getCategory());

            String image = ci.getImagelink();

            // A missing image is looked up in Cache under the article title and written back into
            // the Readfeed, so the "image" extra below carries the cached value.
            if (image == null || image.equals("")) {
                image = Cache.getInstance(mContext).getString(ci.getTitle());
                ci.setImagelink(image);
            }

            String category = ci.getCategory();
            String description = ci.getArticle();
            String link = ci.getLink();

            if (category != null && !category.equals("")) {
                x.putExtra("category", category);
            }
            x.putExtra("link", ci.getLink());
            x.putExtra("image", ci.getImagelink());
            x.putExtra("description", ci.getArticle());
            x.putExtra("code", ci.getCode());

            String type = ci.getType();

            // "type" is added only when a non-empty YouTube id was extracted, but "media" is
            // always added for such links, even when the id is null.
            if (type != null && type.equals("video") && ci.getLink().contains("youtube")) {
                String codeVideo = Utils.getYoutubeId(ci.getLink());

                if (codeVideo != null && !codeVideo.equals("")) {
                    x.putExtra("type", type);
                }

                x.putExtra("media", codeVideo);
            }

            if (ci.getImagelink() == null) {
                ci.equals("");
            }

            // Long articles open in the app, others in a custom tab
            if (description != null && description.length() > 200) {
                mContext.startActivity(x);
                mContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                // Before API level 15 (MR1), short articles always open in the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    try {
                        CustomTabs.openTab(mContext, link);
                    } catch (Exception e) {
                        mContext.startActivity(x);
                    }
                } else {
                    mContext.startActivity(x);
                    mContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        }
}
