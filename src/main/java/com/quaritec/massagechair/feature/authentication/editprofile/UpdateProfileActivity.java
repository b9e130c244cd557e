/*
 * Hosts EditProfileFragment in Facebook-registration mode and passes along the UserProfile from
 * the launching intent. Callers build that intent with newIntent; onCreate adds the fragment only
 * on a fresh start, and the back button finishes the activity.
 */
package com.quaritec.massagechair.feature.authentication.editprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.network.response.UserProfile;

public class UpdateProfileActivity extends AppCompatActivity {

    public static final String EXTRA_PROFILE = "profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
            initFragment();

        findViewById(R.id.back_btn).setOnClickListener( v -> finish());
    }

    private void initFragment() {
        Bundle args = new Bundle();
        args.putString(EditProfileFragment.ACTION, EditProfileFragment.ACTION_FACEBOOK_REGISTER);
        // The fragment reads this under the key profile, which is the same string as
        // EXTRA_PROFILE.
        args.putSerializable("profile", getIntent().getSerializableExtra(EXTRA_PROFILE));
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    public static Intent newIntent(Context context, UserProfile userProfile) {
        // The profile travels as a Serializable extra, which the fragment casts back to
        // UserProfile.
        return new Intent(context, UpdateProfileActivity.class).putExtra(EXTRA_PROFILE, userProfile);
    }
}
