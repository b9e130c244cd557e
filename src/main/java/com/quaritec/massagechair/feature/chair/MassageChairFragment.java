/*
 * Shows the paired chair's Bluetooth address and offers two actions: opening the tutorial in
 * LearnMoreActivity, or unpairing. Unpairing asks for confirmation in an UnpairDialog that is
 * built once and reused. Yes starts WelcomeActivity through newClearIntent, dismisses the dialog
 * and finishes the host activity.
 */
package com.quaritec.massagechair.feature.chair;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.dialog.UnpairDialog;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;
import com.quaritec.massagechair.util.AppSetting;

public class MassageChairFragment extends Fragment {

    public static final String TAG = "MassageChair";
    private UnpairDialog unpairDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_massage_chair, container, false);
        view.findViewById(R.id.ll_unpair).setOnClickListener(v -> showUnpairDialog());
        view.findViewById(R.id.ll_learn).setOnClickListener(v -> startActivity(LearnMoreActivity.newIntent(getActivity())));
        TextView tvMyBT = view.findViewById(R.id.tv_my_chair_bt_id);
        // The address is read once, when the view is created. A later change shows only after the
        // view is created again.
        tvMyBT.setText(AppSetting.getChairBtAddress(getActivity()));
        return view;
    }

    private void showUnpairDialog() {
        // Button listeners are attached only when the dialog is first built. Later calls simply
        // show the same dialog again.
        if (unpairDialog == null) {
            unpairDialog = new UnpairDialog(getActivity());
            unpairDialog.findViewById(R.id.tv_dashboard_unpair_no_btn).setOnClickListener(v -> unpairDialog.dismiss());
            unpairDialog.findViewById(R.id.tv_dashboard_unpair_yes_btn).setOnClickListener(v -> {
                startActivity(WelcomeActivity.newClearIntent(getActivity()));
                unpairDialog.dismiss();
                getActivity().finish();
            });
        }
        unpairDialog.show();
    }
}
