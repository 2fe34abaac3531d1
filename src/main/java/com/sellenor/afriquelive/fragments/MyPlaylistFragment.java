/*
 * Shows a user's playlist inside a profile screen as a vertical list of songs and plays a tapped
 * entry. loadFragment reads the country code and a UserComment from its bundle. It then requests
 * either the signed-in user's profile or another user's public profile; both replies reach
 * mRemoteOperationListener, which hands the "PLAYLIST" entry to loadList. loadList converts each
 * playlist map into a Song with a popularity score and binds a SongsAdapter. That adapter's play
 * listener opens PlayerActivity for radio entries and starts the shared player for other audio.
 * The host activity must be a ProfileActivity.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.adapters.SongsAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.models.SongList;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPlaylistFragment extends BaseFragment {

    SongList mList;
    Song mMenuClickSong;

    public MyPlaylistFragment() {
    }

    /**
     * The title and icon are set on the instance and also copied into the arguments as ints.
     */
    public static BaseFragment newInstance(int param1, int param2, Bundle param3) {
        MyPlaylistFragment fragment = new MyPlaylistFragment();
        Bundle args = new Bundle();
        fragment.setTitle(param1);
        fragment.setTitleIcon(param2);
        args.putInt("param1_int", param1);
        args.putInt("param2_int", param2);
        args.putBundle("param2", param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return mTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_my_playlist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The list is looked up by the platform id android.R.id.list inside this fragment's layout
        // and laid out vertically.
        mListLayout = mainView.findViewById(android.R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(llm);
    }

    @Override
    protected void loadFragment(Bundle b) {
        // A null bundle skips loading entirely and leaves the loading box as it is.
        if(b == null) return;

        mCode = b.getString("code");
        mUComment = (UserComment) b.getSerializable("UserComment");

        // Without a UserComment there is no profile to load, so a request-failed message is shown
        // instead.
        if(mUComment == null){
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }
        // The cast requires a ProfileActivity host. The user's own profile is looked up by the
        // stored email; anyone else's is looked up by feed user id and name.
        if(((ProfileActivity)getActivity()).isMyProfile()){
            loadPlaylist(mSettings.getUserEmail(), mCode);
        } else {
            loadPublicPlaylist(mUComment.getFeeduser(), mUComment.getName(), mCode);
        }
    }

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl(){
        @Override
        public void onGetPublicProfile(Map<?, ?> result) {
            hideLoadingBox();
            // An empty reply or one without "PLAYLIST" only hides the loading box and leaves the
            // current list in place.
            if(result == null || result.isEmpty()){
                return;
            }
            //Display the playlist
            if(result != null && !result.containsKey("PLAYLIST")) return;

            List playlist = (List) result.get("PLAYLIST");
            loadList(playlist);
        }

        @Override
        public void onGetProfile(Map<?, ?> result) {
            // The reply for the user's own profile is handled exactly like the public one.
            hideLoadingBox();
            if(result == null || result.isEmpty()){
                return;
            }
            //Display the playlist
            if(result != null && !result.containsKey("PLAYLIST")) return;

            List playlist = (List) result.get("PLAYLIST");
            loadList(playlist);
        }
    };

    private void loadPlaylist(String userEmail, String code){
        // The loading box stays visible until one of the listener callbacks hides it.
        showLoadingBox();
        //Set the room name with the user email address
        getRoomKey(userEmail);
        //Load the profile
        mFeedMan.get_profile(code, userEmail, mRemoteOperationListener);
    }

    private void loadPublicPlaylist(String userId, String userName, String code){
        showLoadingBox();
        //Set the room name with the user id
        getRoomKey(userId);
        //Load the public profile
        mFeedMan.get_public_profile(code, userId, userName, mRemoteOperationListener);
    }

    private void loadList(List<?> playlist) {
        if(playlist == null || playlist.isEmpty() || mActivity == null) return;
        mList = new SongList();
        mList.songs = new ArrayList<>();

        // The first pass sums every numeric "count" into global, which starts at 1. A missing
        // count makes parseInt throw NumberFormatException and is skipped, so counts "3" and "5"
        // give 9.
        int global = 1;
        for (Object item : playlist){
            // Every playlist entry must be a Map; a cast failure in this first pass is not caught.
            Map<?,?> media = (Map<?,?>)item;
            String amount = (String) media.get("count");
            try {
                global += Integer.parseInt(amount);
            } catch(NumberFormatException e) {}
        }

        try {
            for (Object item : playlist) {
                Map<?, ?> object = (Map<?, ?>) item;
                final String amount = (String) object.get("count");
                Map<?, ?> media = (Map<?, ?>) object.get("Globalmedia");

                // Entries without a "Globalmedia" map are skipped, but their counts were already
                // added to global.
                if (media == null || media.isEmpty()) continue;

                Song item_to_add = new Song();

                // The id is a hash of the name, so two entries with the same name get the same id.
                item_to_add.id = Utils.getSHA1((String) media.get("name"));
                item_to_add.name = (String) media.get("name");
                item_to_add.artist = (String) media.get("name");
                item_to_add.url = (String) media.get("url");
                item_to_add.mp3 = (String) media.get("url");
                item_to_add.albumPoster = (String) media.get("image");
                item_to_add.bitrate = "128";
                // Album "radio" together with duration "9999999" is the marker the play listener
                // uses to treat the entry as a station.
                item_to_add.album = "radio";
                item_to_add.releaseDateAlbum = "none";
                item_to_add.duration = "9999999";
                try {
                    // The score is the entry's share of global scaled to 5: a count of 3 out of
                    // global 9 gives 3 / 9 * 5 ≈ 1.67. An unparsable count gives 1.
                    item_to_add.counter = Integer.parseInt(amount);
                    item_to_add.counter = item_to_add.counter / (global != 0 ? global : 1) * 5f;
                } catch(NumberFormatException e) {
                    item_to_add.counter = 1f;
                }

                mList.songs.add(item_to_add);
            }
        } catch (ClassCastException e){}

        // Reached even after a ClassCastException, so songs built before the bad entry are still
        // shown; each load replaces the adapter.
        mAdapter = new SongsAdapter(mActivity, mList.songs, playOnClickListener, optionOnClickListener);
        mListLayout.setAdapter(mAdapter);
    }

    View.OnClickListener playOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            //Reset the menu tracker when launching a new song
            mMenuClickSong = null;
            //The button tag contains the song
            Song currentSong = (Song) v.getTag();
            //Use this object and play the current track
            if(currentSong.album != null && currentSong.album.equals("radio")
                    && currentSong.duration != null && currentSong.duration.equals("9999999")){
                //Set application title
                if(FragmentsController.instance != null && FragmentsController.mPlayer != null) {
                    FragmentsController.instance.setStationTitle(currentSong.name);
                    FragmentsController.mPlayer.setCurrentTitle(currentSong.name);
                    FragmentsController.mPlayer.setCurrentStationName(currentSong.name);
                }
                //Station poster
                String image = currentSong.albumPoster;
                // A bare image name is prefixed with the radio icon base path; full http or https
                // URLs and a missing image are kept.
                if(image != null && !image.contains("http://") && !image.contains("https://")){
                    image="http://media.example/img/radio_icon/"+image;
                }
                //Play the current station
                Map<String, String> selectedItem = new HashMap<>();
                // These entries form the "media" extra read by PlayerActivity; the bitrate is
                // fixed at "128" and the description is empty.
                selectedItem.put("name", currentSong.name);
                selectedItem.put("br", "128");
                selectedItem.put("description", "");
                selectedItem.put("image", image);
                selectedItem.put("url", currentSong.url);
                selectedItem.put("country", currentSong.url);
                // A null or empty url leaves no value for "country", so the fragment's code is
                // used instead.
                if(currentSong.url == null || currentSong.url.equals(""))
                    selectedItem.put("country", mCode);

                Intent browser = new Intent(getActivity(), PlayerActivity.class);
                // Cast to HashMap so the map can be passed as a Serializable extra.
                browser.putExtra("media", (HashMap<String,String>)selectedItem);
                startActivity(browser);
            } else {
                //Play remote audio file on the global player
                if(FragmentsController.instance != null && FragmentsController.mPlayer != null)
                    FragmentsController.mPlayer.startPlayer(currentSong.url);
            }
        }
    };

    View.OnClickListener optionOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {}
    };

    /**
     * Forwards the popup item to onOptionsItemSelected and returns true so the popup treats the
     * click as consumed.
     */
    PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }
    };
}
