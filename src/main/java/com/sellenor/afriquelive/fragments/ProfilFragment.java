/*
 * Shows a profile header of name, info line and avatar; the avatar is also copied into the header
 * background when the host is a ProfileActivity. loadFragment takes the user from the
 * "UserComment" entry of the bundle and hands its values to showProfile. Subclasses such as
 * MyProfilFragment override loadFragment to pass other values to the same showProfile. The views
 * are looked up in initViews, so showProfile works only after the view is built.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.ImageHandler;

/**
 * The header of another user's profile: the avatar and name of the "UserComment" given.
 */
public class ProfilFragment extends BaseFragment {

    /**
     * The views are protected so that subclasses can fill them; all three stay null until
     * initViews runs.
     */
    protected ImageView mAvatarView;
    protected TextView mNameView;
    protected TextView mInfoView;

    public ProfilFragment() {
    }

    public static ProfilFragment newInstance(int title, int titleIcon, Bundle data) {
        ProfilFragment fragment = new ProfilFragment();
        setArguments(fragment, title, titleIcon, data);
        return fragment;
    }

    /**
     * Package-private and static so that MyProfilFragment builds its arguments the same way. The
     * title and icon are set on the fragment directly and also stored in the arguments under
     * "param1_int" and "param2_int"; the data goes under "param2".
     */
    static void setArguments(ProfilFragment fragment, int title, int titleIcon, Bundle data) {
        Bundle args = new Bundle();
        fragment.setTitle(title);
        fragment.setTitleIcon(titleIcon);
        args.putInt("param1_int", title);
        args.putInt("param2_int", titleIcon);
        args.putBundle("param2", data);
        fragment.setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The profile layout is chosen before the base view is created.
        setRootLayout(R.layout.fragment_profil);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mAvatarView = (ImageView) mainView.findViewById(R.id.profil_avatar);
        mNameView = (TextView) mainView.findViewById(R.id.profil_name);
        mInfoView = (TextView) mainView.findViewById(R.id.profil_info);
    }

    @Override
    protected void loadFragment(Bundle b) {
        // mUComment is replaced only when the bundle really holds a UserComment; otherwise the
        // user shown earlier is kept.
        if (b != null && b.getSerializable("UserComment") instanceof UserComment) {
            mUComment = (UserComment) b.getSerializable("UserComment");
        }
        if (mUComment != null) showProfile(mUComment.getName(), mUComment.getAvatar(), null);
    }

    @Override
    public void reload() {
        // showProfile writes to the views, so nothing is reloaded before the view exists.
        if (mainView != null) loadFragment(mBundle);
    }

    protected void showProfile(String name, String avatarUrl, String info) {
        mNameView.setText(name);
        mInfoView.setText(info);
        // A null value or any value not starting with "http", such as a local path, gets the
        // default avatar, and the header background is left as it is.
        if (avatarUrl == null || !avatarUrl.startsWith("http")) {
            mAvatarView.setImageResource(R.mipmap.avatar);
            return;
        }
        ImageHandler.getSharedInstance(mContext).load(avatarUrl).placeholder(R.mipmap.avatar).into(mAvatarView);
        // Only a ProfileActivity host has a header background; any other host updates just the
        // avatar.
        ImageView headerBg = mActivity instanceof ProfileActivity ? ((ProfileActivity) mActivity).getHeaderBgImageView() : null;
        if (headerBg != null) ImageHandler.getSharedInstance(mContext).load(avatarUrl).into(headerBg);
    }
}
