/*
 * Shows a list of Station objects in a RecyclerView, using station_item or a row layout the caller
 * chooses. Each bind fills the name, a description line and the logo. The description is the live
 * stream title while the player is on that station. Otherwise it is the title
 * FeedManager.getMetaData last stored for the station's name, and failing that the station's own
 * description. A tap goes to OnStationClickListener or, without one, to playStation. playStation
 * records the logo on PlaybackService and starts PlayerActivity with the station as a map.
 * getImageUrl is also used by SongsAdapter to resolve posters.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.ImageHandler;

import java.util.List;

/**
 * One row per station: logo, name and, when known, what it plays now. Without a listener a tap
 * opens the station in the player.
 */
public class StationAdapter extends RecyclerView.Adapter<StationAdapter.ViewHolder> {

    /**
     * Host prefix given to image values that hold only a file name.
     */
    private static final String ICON_URL = "http://media.example/img/radio_icon/";

    private final Context mContext;
    private List<Station> mList;
    private final OnStationClickListener mListener;
    private final int mRowRes;

    public StationAdapter(Context context, List<Station> list, OnStationClickListener listener) {
        this(context, list, listener, R.layout.station_item);
    }

    /**
     * The layout must contain station_name; station_desc and station_logo may be absent, since
     * both are null-checked on bind.
     */
    public StationAdapter(Context context, List<Station> list, OnStationClickListener listener, int rowRes) {
        mContext = context;
        mList = list;
        mListener = listener;
        mRowRes = rowRes;
    }

    /**
     * Replaces the rows; the caller notifies.
     */
    public void setList(List<Station> list) {
        mList = list;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mRowRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Station station = mList.get(position);
        holder.name.setText(station.getName());
        if (holder.desc != null) {
            String now = getNowPlaying(station);
            // The description is used only when neither the player nor the stored map knows a
            // title.
            holder.desc.setText(now != null ? now : station.getDescription());
        }
        String image = getImageUrl(station.getImage());
        // With no logo view or no usable image, nothing is loaded.
        if (holder.logo != null && image != null) {
            ImageHandler.getSharedInstance(mContext).load(image).into(holder.logo);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(station);
                } else {
                    playStation(mContext, station);
                }
            }
        });
    }

    private String getNowPlaying(Station station) {
        PlaybackService player = PlaybackService.getInstance();
        // The stream title counts only when the player exists, is playing this station's URL, and
        // has a non-empty title.
        if (player != null && station.getUrl() != null && station.getUrl().equals(player.getPlayedUrl())
                && player.getMetaStreamTitle() != null && !player.getMetaStreamTitle().equals("")) {
            return player.getMetaStreamTitle();
        }
        // The fallback is keyed by station name, so stations that share a name share a title; null
        // when none is stored.
        return FeedManager.getNowPlaying().get(station.getName());
    }

    /**
     * A bare file name is an icon under the radio icon host.
     */
    public static String getImageUrl(String image) {
        if (image != null && !image.equals("") && !image.contains("http://") && !image.contains("https://")) {
            image = ICON_URL + image;
        }
        // Both null and empty input give null, which lets callers skip the image load.
        return image == null || image.equals("") ? null : image;
    }

    /**
     * Opens the player on the station, as FragmentsController.openStation does.
     */
    public static void playStation(Context context, Station station) {
        // Does nothing without both a context and a station.
        if (station == null || context == null) return;
        if (PlaybackService.getInstance() != null) {
            // The logo is stored only when a PlaybackService instance already exists.
            PlaybackService.getInstance().setCurrentStationLogo(getImageUrl(station.getImage()));
        }
        Intent intent = new Intent(context, PlayerActivity.class);
        // The player receives the station as the map from toMap under the "media" extra.
        intent.putExtra("media", station.toMap());
        context.startActivity(intent);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView desc;
        ImageView logo;

        ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.station_name);
            desc = (TextView) v.findViewById(R.id.station_desc);
            logo = (ImageView) v.findViewById(R.id.station_logo);
        }
    }
}
