/*
 * Shows the end-user licence in a WebView chosen by app language and, from onCreate, starts a
 * permission chain in which each granted result requests the next permission: location, camera,
 * storage read, then storage write. A denial at any step opens PushNotificationActivity with the
 * permission warning and closes this screen. Accepting records the agreement through AppSetting
 * and moves to WelcomeActivity, while declining only finishes. The accept and decline buttons work
 * independently of how far the permission chain has got.
 */
package com.quaritec.massagechair.frontend;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.databinding.DataBindingUtil;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.databinding.ActivityEndUserLicenceBinding;
import com.quaritec.massagechair.feature.info.TermsOfServiceActivity;
import com.quaritec.massagechair.feature.notification.PushNotificationActivity;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;

import timber.log.Timber;

public class EndUserLicenceActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before initView runs, since every view reference goes through it.
     */
    ActivityEndUserLicenceBinding binding;
    /**
     * The request codes only need to differ from each other, because onRequestPermissionsResult
     * switches on them to tell which step of the chain answered.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 151;
    private static final int PERMISSION_REQUEST_CODE_STORAGE_READ = 152;
    private static final int PERMISSION_REQUEST_CODE_STORAGE_WRITE = 153;
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 156;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_end_user_licence);

        // Location is the first step of the chain, and every later request is made only from
        // onRequestPermissionsResult.
        requestPermission();
        initView();

    }
    private void initView() {
        // The simplified and traditional Chinese codes each get their own asset page, and any
        // other language code falls back to the English page.
        switch (AppLanguage.getLanguageCode()) {
            case AppLanguage.CHINESE_SIMPLIFIED_CODE:
                binding.wvEndUserLic.loadUrl("file:///android_asset/html/term_n_conditions_sc.html");
                break;
            case AppLanguage.CHINESE_TRADITIONAL_CODE:
                binding.wvEndUserLic.loadUrl("file:///android_asset/html/term_n_conditions_tc.html");
                break;
            default: //en
                binding.wvEndUserLic.loadUrl("file:///android_asset/html/term_n_conditions_en.html");
                break;
        }
        // A transparent background lets the layout behind the WebView show through the page.
        binding.wvEndUserLic.setBackgroundColor(Color.TRANSPARENT);

        // One listener is shared by the privacy, terms and mobile-terms links, so all three open
        // the same TermsOfServiceActivity.
        View.OnClickListener  onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(EndUserLicenceActivity.this, TermsOfServiceActivity.class);
                startActivity(intent);
            }
        };

        binding.tvEndUserPrivacy.setOnClickListener(onClickListener);
        binding.tvEndUserTerms.setOnClickListener(onClickListener);
        binding.tvEndUserMobileTerms.setOnClickListener(onClickListener);
        binding.tvEndUserLicenceDecline.setOnClickListener(v -> finish());
        binding.tvEndUserLicenceAccept.setOnClickListener(v -> {
            // The agreement flag is saved before navigating, so it is already stored when
            // WelcomeActivity starts and this screen finishes.
            AppSetting.setLicenceAgree(this, true);
            Intent intent = new Intent(EndUserLicenceActivity.this, WelcomeActivity.class);
            // The flags are OR-ed onto any existing ones. NEW_TASK and CLEAR_TOP start
            // WelcomeActivity and clear any activities above an existing instance, and NO_HISTORY
            // keeps it off the back stack once the user leaves it.
            intent.setFlags(intent.getFlags() |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        });
    }
    //request permission
    private void requestPermission(){
        // Both branches make the same request, so the rationale check does not change what
        // happens.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this,ACCESS_FINE_LOCATION)){
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION},PERMISSION_REQUEST_CODE_LOCATION);
        }else{
            ActivityCompat.requestPermissions(this,new String[]{ACCESS_FINE_LOCATION},PERMISSION_REQUEST_CODE_LOCATION);
        }
    }

    // Permissions are requested in a chain: location, camera, storage read, storage write
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is checked for length before it is indexed, because an interrupted request
        // can return an empty array, and that case is handled as a denial.
        switch (requestCode){
            case PERMISSION_REQUEST_CODE_LOCATION:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    //request camera permission
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE_CAMERA);
                    }else{
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE_CAMERA);
                    }
                }else{
                    // This denial path is repeated in each case: the warning text travels in the
                    // "MESSAGE" extra, and this activity finishes so the licence screen is not
                    // left behind.
                    Intent intent = new Intent(this, PushNotificationActivity.class);
                    intent.putExtra("MESSAGE", getResources().getString(R.string.permission_warning));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                break;
            case PERMISSION_REQUEST_CODE_STORAGE_READ:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    //request storage write permission
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE_STORAGE_WRITE);
                    }else{
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE_STORAGE_WRITE);
                    }
                }else{
                    Intent intent = new Intent(EndUserLicenceActivity.this, PushNotificationActivity.class);
                    intent.putExtra("MESSAGE", getResources().getString(R.string.permission_warning));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                break;
            case PERMISSION_REQUEST_CODE_STORAGE_WRITE:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    // Storage write is the last step of the chain, so granting it only logs and
                    // leaves the user on the licence page.
                    Timber.d("All permissions are granted");
                }else{
                    Intent intent = new Intent(EndUserLicenceActivity.this, PushNotificationActivity.class);
                    intent.putExtra("MESSAGE", getResources().getString(R.string.permission_warning));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                break;
            // Camera comes last in the switch but is the second step of the chain; granting it
            // leads to the storage-read request, and as the final case it needs no break.
            case PERMISSION_REQUEST_CODE_CAMERA:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    //request storage read permission
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE_STORAGE_READ);
                    }else{
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE_STORAGE_READ);
                    }
                }else{
                    Intent intent = new Intent(EndUserLicenceActivity.this, PushNotificationActivity.class);
                    intent.putExtra("MESSAGE", getResources().getString(R.string.permission_warning));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
        }
    }
}
