/*
 * Inflates the about page and fills its single text view from the about_app_txt format string,
 * passing the app name as the first argument and a fixed version literal as the second.
 */
package com.quaritec.massagechair.frontend.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quaritec.massagechair.R;

public class AboutAppFragment extends Fragment {

    private TextView aboutAppTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_app, container, false);
        aboutAppTv = view.findViewById(R.id.aboutApp);

        aboutAppTv.setText(getString(R.string.about_app_txt, getString(R.string.app_name), "1.1.9"));
        return view;
    }
}
