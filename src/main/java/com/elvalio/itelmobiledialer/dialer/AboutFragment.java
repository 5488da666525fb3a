/*
 * Inflates fragment_about and writes the installed versionName into tvAboutVersion through the
 * about_version string. The version is read from the PackageManager for this app's own package.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;

import app.logging.AppLogger;

/**
 * The drawer's about page: the app's name and version.
 */
public class AboutFragment extends Fragment {

    public static Fragment getInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // If the package lookup fails, the error is logged and the view is returned with the
        // version text the layout gave it.
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(e);
        }
        return view;
    }
}
