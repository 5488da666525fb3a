/*
 * Inflates the support layout and wires its FAQ button to open SupportActivity from the hosting
 * activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;

/**
 * The drawer's support page: the brand's FAQ (SupportActivity) and the support address.
 */
public class SupportFragment extends Fragment {

    /**
     * Returns a new instance each call with no arguments, so the fragment holds no state that must
     * be rebuilt.
     */
    public static Fragment getInstance() {
        return new SupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        view.findViewById(R.id.bFaq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SupportActivity.class));
            }
        });
        return view;
    }
}
