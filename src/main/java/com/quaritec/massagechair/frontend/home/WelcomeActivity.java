/*
 * Main tabbed screen that hosts fragments in R.id.container and swaps them when one of four
 * navigation views is tapped. Home is placed there first, and each tap builds a new fragment
 * instance that replaces the current one. Leaving needs two back presses within two seconds.
 */
package com.quaritec.massagechair.frontend.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.databinding.ActivityWelcomeBinding;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Set by the first back press and reset 2000 ms later by a posted runnable; while it is true,
     * the next back press exits.
     */
    private boolean doubleBackToExitPressedOnce;

    private ActivityWelcomeBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_welcome);
        initView();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, WelcomeActivity.class);
    }

    /**
     * Clears the whole task before starting, so WelcomeActivity becomes the only activity in it.
     */
    public static Intent newClearIntent(Context context) {
        return newIntent(context).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void initView() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Home is added only when the container is empty, because after a recreation the restored
        // fragment is already there and a second one would be stacked on top of it.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            fragmentManager.beginTransaction().add(R.id.container, new HomeFragment()).commit();
        }
        View.OnClickListener navClick = v -> {
            Fragment fragment = null;

            // Only the four navigation views get this listener, so every id matches a case and
            // fragment is never null when replace runs.
            switch (v.getId()) {
                case R.id.home_nav:
                    fragment = new HomeFragment();
                    break;
                case R.id.osimshop_nav:
                    fragment = new OsimShopFragment();
                    break;
                case R.id.aboutapp_nav:
                    fragment = new AboutAppFragment();
                    break;
                case R.id.termofuse_nav:
                    fragment = new TermsOfUseFragment();
                    break;
            }

            // Without addToBackStack, switching tabs leaves nothing to pop, so back goes straight
            // to the exit check.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        };
        binding.homeNav.setOnClickListener(navClick);
        binding.osimshopNav.setOnClickListener(navClick);
        binding.aboutappNav.setOnClickListener(navClick);
        binding.termofuseNav.setOnClickListener(navClick);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.press_once_again_to_exit) + " ", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }
}
