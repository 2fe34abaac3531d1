package com.sellenor.afriquelive.fragments;

import android.os.Bundle;

/**
 * The header of the user's own profile: nickname, avatar and email as stored in Settings. reload()
 * shows them again after an edit.
 */
public class MyProfilFragment extends ProfilFragment {

    public MyProfilFragment() {
    }

    public static MyProfilFragment newInstance(int title, int titleIcon, Bundle data) {
        MyProfilFragment fragment = new MyProfilFragment();
        setArguments(fragment, title, titleIcon, data);
        return fragment;
    }

    @Override
    protected void loadFragment(Bundle b) {
        showProfile(mSettings.getUserNickname(), mSettings.getMyAvatarUrl(), mSettings.getUserEmail());
    }
}
