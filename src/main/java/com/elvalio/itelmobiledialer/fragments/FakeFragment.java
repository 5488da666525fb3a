/*
 * Fragment whose view is the fake_fragment layout and nothing else.
 */
package com.elvalio.itelmobiledialer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;

public class FakeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With a null parent, the layout is not attached here and its root's layout params are not
        // applied.
        return layoutInflater.inflate(R.layout.fake_fragment, null);
    }
}
