/*
 * Shows a list of Song objects in a RecyclerView, one song_item row per song. Each bind copies
 * name, artist and counter, and loads the poster through StationAdapter.getImageUrl. The play
 * button, the whole row and the option button are tagged with their Song, so one shared listener
 * can find the row's song with getTag. Play button and row taps go to the play listener, and
 * option taps to the option listener. The list is kept by reference, so the caller changes it and
 * notifies.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.ImageHandler;

import java.util.List;

/**
 * Playlist rows: poster, name, artist and a 0-5 score. The play control carries its Song as tag.
 */
public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.ViewHolder> {

    private final Context mContext;
    private final List<Song> mSongs;
    private final View.OnClickListener mPlayListener;
    private final View.OnClickListener mOptionListener;

    public SongsAdapter(Context context, List<Song> songs, View.OnClickListener playListener,
                        View.OnClickListener optionListener) {
        mContext = context;
        mSongs = songs;
        mPlayListener = playListener;
        mOptionListener = optionListener;
    }

    @Override
    public int getItemCount() {
        return mSongs == null ? 0 : mSongs.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Song song = mSongs.get(position);
        holder.name.setText(song.name);
        holder.artist.setText(song.artist);
        holder.counter.setRating(song.counter);
        // getImageUrl puts the icon host in front of a bare file name and turns null or empty into
        // null, in which case no load is started.
        String poster = StationAdapter.getImageUrl(song.albumPoster);
        if (poster != null) ImageHandler.getSharedInstance(mContext).load(poster).into(holder.poster);
        // Tags and listeners are set on each bind, because a recycled holder would otherwise still
        // point at its previous song.
        holder.play.setTag(song);
        holder.play.setOnClickListener(mPlayListener);
        holder.itemView.setTag(song);
        holder.itemView.setOnClickListener(mPlayListener);
        holder.option.setTag(song);
        holder.option.setOnClickListener(mOptionListener);
    }

    /**
     * Finds the six views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView artist;
        RatingBar counter;
        ImageView poster;
        ImageView play;
        ImageView option;

        ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.song_name);
            artist = (TextView) v.findViewById(R.id.song_artist);
            counter = (RatingBar) v.findViewById(R.id.song_counter);
            poster = (ImageView) v.findViewById(R.id.song_poster);
            play = (ImageView) v.findViewById(R.id.song_play);
            option = (ImageView) v.findViewById(R.id.song_option);
        }
    }
}
