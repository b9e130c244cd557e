/*
 * Home tab that shows a pairing button; tapping the button opens ChairPairingActivity.
 */
package com.quaritec.massagechair.frontend.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.jakewharton.rxbinding2.view.RxView;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.databinding.FragmentHomeBinding;
import com.quaritec.massagechair.feature.pairing.ChairPairingActivity;

import java.util.concurrent.TimeUnit;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentHomeBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false);
        // throttleFirst passes the first click and drops any others within the next 2000 ms, so a
        // quick double tap opens the pairing screen once, not twice.
        RxView.clicks(binding.tvPairWithMassageChair).throttleFirst(2000, TimeUnit.MILLISECONDS)
                .subscribe(this::startPairing);
        return binding.getRoot();
    }

    /**
     * The parameter is the click event emitted by RxView and is ignored.
     */
    private void startPairing(Object o) {
        startActivity(new Intent(getActivity(), ChairPairingActivity.class));
    }
}
