/*
 * Shows a download entry screen with an image that plays the twin animation and opens
 * DownloadActivity when tapped. Clicks pass through a 500 ms throttle before the activity starts.
 */
package com.quaritec.massagechair.feature.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jakewharton.rxbinding2.view.RxView;
import com.quaritec.massagechair.R;

import java.util.concurrent.TimeUnit;

public class DownloadFragment extends Fragment {

    public static final String TAG = "DOWNLOAD";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download, container, false);
        ImageView iv_frag_download_anim = v.findViewById(R.id.iv_frag_download_anim);
        // throttleFirst lets the first click through and drops any others within the next 500 ms,
        // so a quick double tap opens a single DownloadActivity.
        RxView.clicks(iv_frag_download_anim).throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(o -> {
                    startActivity(DownloadActivity.newIntent(getActivity()));
                });
        // The animation resource is loaded and started on the image each time the view is created.
        Animation twinAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.twin);
        iv_frag_download_anim.startAnimation(twinAnim);
        return v;
    }
}
