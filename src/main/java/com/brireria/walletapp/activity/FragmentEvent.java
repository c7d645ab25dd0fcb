/*
 * A fragment whose view is only the fragment_event layout, inflated without attaching, since the
 * fragment manager adds it.
 */
package com.brireria.walletapp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brireria.walletapp.R;

/**
 * 活动 tab of the main screen.
 */
public class FragmentEvent extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event, container, false);
    }
}
