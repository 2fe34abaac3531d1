/*
 * Shows recently played stations in a RecyclerView, each row with its name and an icon loaded
 * through Picasso. A tap looks up the row's station and hands it to playRadio, which packs the
 * station's fields into a string map and starts PlayerActivity with it. A long press records the
 * row's position and opens a popup menu; picking an item removes that station from the
 * listened-last store in MyStationDao and posts an event to FragmentsController. The constructor
 * keeps the caller's list reference rather than a copy, so later changes the caller makes to that
 * list are what the adapter reads.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LastStationAdapter extends RecyclerView.Adapter<LastStationAdapter.StationViewHolder>
        {

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected TextView vName;
        protected ImageView vImage;
        /**
         * Position captured at the last long press, read later by the menu listener. It starts at
         * -1, and the menu listener does nothing while it is -1.
         */
        int mLastSelected = -1;

        public StationViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            vName = (TextView) v.findViewById(R.id.media_title);
            vImage = (ImageView) v.findViewById(R.id.radio_icon);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION is reported while the row is being removed or the data has changed but
            // layout has not caught up; indexing the list with it would throw.
            if (position == RecyclerView.NO_POSITION) return;
            Station station = mStationList.get(position);
            playRadio(station);
        }

        @Override
        public boolean onLongClick(View view) {
            // Stored here because the menu listener runs after the popup closes and has no
            // position of its own. NO_POSITION is -1, so a row that has lost its position is also
            // stopped by the -1 guard in the listener.
            mLastSelected = getAdapterPosition();
            ViewUtilities.showSectionMenu(mContext, view, R.menu.last_radios_ctx_menu, optionsOnClickListener);
            // Returning true consumes the long press, so no tap follows on release.
            return true;
        }

        /**
         * The listener does not look at which menu item was picked: every item removes the
         * station.
         */
        PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (mLastSelected == -1) {
                    return true;
                }

                Station station = mStationList.get(mLastSelected);
                if (station != null) {
                    MyStationDao mss = new MyStationDao(mContext);
                    // The stored entry is matched on both the station name and its stream url.
                    mss.unsetListenLast(station.getName(), station.getUrl());

                    if(FragmentsController.getInstance() != null) {
                        // Ask for the last stations list to be refreshed
                        FragmentsController.getInstance().postEvent(704);
                    }
                }

                return true;
            }
        };
    }

    private List<Station> mStationList = new ArrayList<Station>();
    private FragmentActivity mContext;

    Picasso mPicasso;

    public LastStationAdapter(FragmentActivity context, List<Station> stationList) {
        mStationList = stationList;
        mContext = context;

        // One Picasso instance is fetched from ImageHandler at construction and reused for every
        // row bind.
        mPicasso  = ImageHandler.getSharedInstance(context);
    }

    @Override
    public int getItemCount() {
        return mStationList.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder stationViewHolder, int i) {
        Station ci = mStationList.get(i);
        stationViewHolder.vName.setText(ci.getName());

        String image = ci.getImage();
        if (image != null && !image.contains("http")) {
            image = "http://radio-icons.example/img/radio_icon/" + image;
        }

        // The https to http rewrite applies to every image, including ones that were already
        // absolute.
        mPicasso.load(image != null ? image.replace("https:", "http:") : null)
                .into(stationViewHolder.vImage);
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.last_radios, viewGroup, false);

        return new StationViewHolder(itemView);
    }

            /**
             * A null station returns before anything happens. Otherwise the six station fields go
             * into a HashMap, which is Serializable and can therefore be sent as the "media"
             * intent extra.
             */
            private void playRadio(Station station) {

                if (station == null)
                    return;

                HashMap<String, String> mediaEntry = new HashMap<>();
                mediaEntry.put("name", station.getName());
                mediaEntry.put("br", station.getBr());
                mediaEntry.put("image", station.getImage());
                mediaEntry.put("description", station.getDescription());
                mediaEntry.put("url", station.getUrl());
                mediaEntry.put("country", station.getCountry());

                String image = station.getImage();

                if (image != null && !image.contains("http://") && !image.contains("https://"))
                    image = "http://radio-icons.example/img/radio_icon/"+image;

                // When PlaybackService has no instance, the logo is not set, but the player
                // activity is still started.
                if (PlaybackService.getInstance() != null) {
                    PlaybackService.getInstance().setCurrentStationLogo(image);
                    String urlCurrent;
                    if (PlaybackService.getInstance().isPlaying()) {
                        urlCurrent = PlaybackService.getInstance().getPlayedUrl();
                    }
                }

                // mContext is the activity given to this adapter.
                Intent x = new Intent(mContext, PlayerActivity.class);
                x.putExtra("media", mediaEntry);
                mContext.startActivity(x);
            }

}
