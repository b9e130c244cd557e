/*
 * Shows a screen inside MainActivity where the user confirms or cancels signing out. Cancel swaps
 * in the download fragment and clears the title. Confirm shows a loading dialog, turns off the
 * push endpoint, and sends the current access token to the logout endpoint on an io thread.
 * Whether that call succeeds or fails, the local token and stored profile are cleared,
 * AuthenticationActivity is started and the host activity is finished. The pending call is held in
 * a CompositeDisposable that is cleared in onDestroy.
 */
package com.quaritec.massagechair.feature.authentication.signout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.authentication.AuthenticationActivity;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.download.DownloadFragment;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.RequestHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.notification.PushNotificationManager;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.AppToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class SignOutFragment extends Fragment {

    public static final String TAG = "SignOut";

    /**
     * Holds the logout subscription so that onDestroy can cancel it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_out, container, false);
        view.findViewById(R.id.tv_sign_out_cancel).setOnClickListener(v -> {
            launchHomeFragment();
        });
        view.findViewById(R.id.tv_sign_out_ok).setOnClickListener(v -> {
            callLogoutApi();
        });
        return view;
    }

    private void callLogoutApi() {
        LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();
        // The push endpoint is disabled before the request is sent, so this happens whatever the
        // request's outcome.
        PushNotificationManager.disableSnsEndpoint();
        // The request body is built here, before logout() clears AppToken, so it still carries the
        // live access token. Results are observed on the main thread because logout() starts an
        // activity. doAfterTerminate dismisses the dialog once either callback has run.
        compositeDisposable.add(osimApi.logout(RequestHelper.create(createLogoutRequest()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(loadingDialog::dismiss)
                .subscribe(generalResponse -> {
                    logout();
                }, throwable -> {
                    // A failed call still signs out locally, so a network error never leaves the
                    // user signed in on the device.
                    logout();
                }));
    }

    /**
     * Finishing the host activity takes it off the back stack, so Back from the sign-in screen
     * does not return to the signed-in screens.
     */
    private void logout() {
        AppToken.clear();
        DataRepository.clear(DataRepository.KEY_PROFILE);
        startActivity(AuthenticationActivity.newIntent(getActivity(), false));
        getActivity().finish();
    }

    private JsonObject createLogoutRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("accessToken", AppToken.getInstance().getAccessToken());
        return request;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A logout reply that comes after the screen is gone is dropped, as it has no activity to
     * leave; the sign-out can be confirmed again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeDisposable.clear();
    }

    /**
     * If the fragment is detached, getActivity() is null and the cast call throws. That
     * NullPointerException is caught and printed instead of crashing.
     */
    private void launchHomeFragment() {
        try {
            ((MainActivity) getActivity()).replaceFragment(new DownloadFragment(), DownloadFragment.TAG);
            ((MainActivity) getActivity()).setTitleText(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
