package com.quaritec.massagechair.feature;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.editprofile.EditProfileFragment;
import com.quaritec.massagechair.feature.authentication.signout.SignOutFragment;
import com.quaritec.massagechair.feature.chair.MassageChairFragment;
import com.quaritec.massagechair.feature.common.BaseActivity;
import com.quaritec.massagechair.feature.common.BtCmdHandler;
import com.quaritec.massagechair.feature.download.DownloadFragment;
import com.quaritec.massagechair.feature.info.AboutAppActivity;
import com.quaritec.massagechair.feature.info.OsimShopActivity;
import com.quaritec.massagechair.feature.info.TermsOfServiceActivity;
import com.quaritec.massagechair.feature.music.MusicFragment;
import com.quaritec.massagechair.feature.program.MassageProgramActivity;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.Greeting;

/**
 * Signed-in main screen: one fragment at a time in R.id.container, the program store first, and
 * plain navigation to the other screens. A BaseActivity, so the chair link stays bound while it
 * shows.
 */
public class MainActivity extends BaseActivity {

    private TextView tvTitle;
    private TextView tvGreeting;

    public static Intent newIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvTitle = findViewById(R.id.tv_main_title);
        tvGreeting = findViewById(R.id.tv_main_greeting);
        // After recreation the fragment manager restores the shown fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // The program store is the first fragment on a fresh start.
            replaceFragment(new DownloadFragment(), DownloadFragment.TAG);
        }
        // Null shows the app name, matching the program store as first fragment.
        setTitleText(null);
        updateGreeting();
        initNavigation();
    }

    private void initNavigation() {
        // Every fragment nav view shares this listener and must be a TextView, since its text
        // becomes the title.
        View.OnClickListener navClick = v -> {
            Fragment fragment;
            String tag;
            switch (v.getId()) {
                case R.id.nav_music:
                    fragment = new MusicFragment();
                    tag = MusicFragment.TAG;
                    break;
                case R.id.nav_my_chair:
                    fragment = new MassageChairFragment();
                    tag = MassageChairFragment.TAG;
                    break;
                case R.id.nav_edit_profile:
                    // EditProfileFragment reads its mode from ACTION and has no default.
                    fragment = new EditProfileFragment();
                    Bundle args = new Bundle();
                    args.putString(EditProfileFragment.ACTION, EditProfileFragment.ACTION_EDIT_PROFILE);
                    fragment.setArguments(args);
                    tag = EditProfileFragment.TAG;
                    break;
                case R.id.nav_sign_out:
                    fragment = new SignOutFragment();
                    tag = SignOutFragment.TAG;
                    break;
                // nav_download, and any unlisted view, falls back to the program store.
                default:
                    fragment = new DownloadFragment();
                    tag = DownloadFragment.TAG;
                    break;
            }
            replaceFragment(fragment, tag);
            // The program store keeps the default title; the others show the label that was
            // tapped.
            setTitleText(fragment instanceof DownloadFragment ? null : ((TextView) v).getText().toString());
        };
        findViewById(R.id.nav_download).setOnClickListener(navClick);
        findViewById(R.id.nav_music).setOnClickListener(navClick);
        findViewById(R.id.nav_my_chair).setOnClickListener(navClick);
        findViewById(R.id.nav_edit_profile).setOnClickListener(navClick);
        findViewById(R.id.nav_sign_out).setOnClickListener(navClick);
        // These four open their own screens instead of replacing the fragment.
        findViewById(R.id.nav_my_programs).setOnClickListener(v -> startActivity(MassageProgramActivity.newIntent(this)));
        findViewById(R.id.nav_about).setOnClickListener(v -> startActivity(AboutAppActivity.newIntent(this)));
        findViewById(R.id.nav_shop).setOnClickListener(v -> startActivity(OsimShopActivity.newIntent(this)));
        findViewById(R.id.nav_terms).setOnClickListener(v -> startActivity(TermsOfServiceActivity.newIntent(this)));
    }

    /**
     * Shows the fragment in place of the current one, without a back stack.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        // commit() throws once the state has been saved, so call this only while the activity is
        // active.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    /**
     * Null restores the default title shown with the program store.
     */
    public void setTitleText(String title) {
        tvTitle.setText(title == null ? getString(R.string.app_name) : title);
    }

    /**
     * Reads the stored profile again, so a saved name change shows at once.
     */
    public void updateGreeting() {
        // The greeting and the first name are joined by one space.
        tvGreeting.setText(Greeting.getMessage(this) + " " + DataRepository.getUserProfile().getFirstName());
    }

    @Override
    public void initBtCmdHandler() {
        // No chair event changes this screen; the handler keeps the service's callbacks safe.
        btCmdHandler = new BtCmdHandler() {
        };
    }
}
