/*
 * Screen that fetches the user's programs from the server and, when a chair transfer is pending,
 * offers to resend it. onCreate builds the views, then starts one request chain: a token from
 * TokenAuth feeds the purchase-list call, and results come back on the main thread.
 * onGetPurchaseListSuccess splits the results into a purchased list and a trial list, each shown
 * by its own UserProgramAdapter. The Bluetooth handler from initBtCmdHandler reacts to transfer
 * outcomes: on success it hides the resend panel, clears the transfer setting and, for downloads,
 * reports to the server.
 */
package com.quaritec.massagechair.feature.program;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.common.TokenAuth;
import com.quaritec.massagechair.feature.common.BtCmdHandler;
import com.quaritec.massagechair.feature.common.TransferProgramActivity;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.OsimApiHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.response.Purchase;
import com.quaritec.massagechair.feature.network.response.PurchaseListResponse;
import com.quaritec.massagechair.feature.network.response.Token;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.StringUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class MassageProgramActivity extends TransferProgramActivity {

    /**
     * Created once when the class loads and shared by every instance of this screen, so each
     * request goes through the same Retrofit service.
     */
    private static OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    /**
     * Holds the purchase-list subscription started in getUserDownloadedProgram so onDestroy can
     * dispose it.
     */
    private Disposable disposable;
    /**
     * These three views are looked up only in initView's pending-transfer branch; when no transfer
     * is pending they stay null.
     */
    private TextView mp_tv_my_prog_detail;
    private FrameLayout mp_fl_my_prog_not_sent;
    private TextView mp_tv_my_prog_send_now;
    private RecyclerView mp_lv_my_prog_purchase;
    private RecyclerView mp_lv_my_prog_trial;

    /**
     * Plain explicit intent with no extras; the screen needs no input to start.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MassageProgramActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massage_program);
        // initView has to run first because the purchase-list result sets adapters on the
        // RecyclerViews found there.
        initView();
        getUserDownloadedProgram();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> {
            finish();
        });
        mp_lv_my_prog_purchase = findViewById(R.id.mp_lv_my_prog_purchase);
        mp_lv_my_prog_purchase.setLayoutManager(new LinearLayoutManager(this));

        View trialLinearLayout = findViewById(R.id.mp_ll_my_prog_trial);
        // The trial section is made visible unconditionally, so its heading shows even when the
        // trial list comes back empty.
        trialLinearLayout.setVisibility(View.VISIBLE);
        mp_lv_my_prog_trial = findViewById(R.id.mp_lv_my_prog_trial);
        mp_lv_my_prog_trial.setLayoutManager(new LinearLayoutManager(this));

        if (AppSetting.getIsTransfer(this)) {
            mp_fl_my_prog_not_sent = findViewById(R.id.mp_fl_my_prog_not_sent);
            mp_tv_my_prog_detail = findViewById(R.id.mp_tv_my_prog_detail);
            mp_tv_my_prog_send_now = findViewById(R.id.mp_tv_my_prog_send_now);

            mp_fl_my_prog_not_sent.setVisibility(View.VISIBLE);
            mp_tv_my_prog_send_now.setVisibility(View.VISIBLE);

            // Joins three parts; for a program named X the text is msg_sending_of, a space, X,
            // then msg_pg_sent_unsuccess with no space added before it.
            mp_tv_my_prog_detail.setText(getResources().getString(R.string.msg_sending_of) + " " + AppSetting.getProgramName(this) + getResources().getString(R.string.msg_pg_sent_unsuccess));

            mp_tv_my_prog_send_now.setOnClickListener(arg0 -> {
                resendProgram();
            });
        }
    }

    @Override
    public void initBtCmdHandler() {
        btCmdHandler = new BtCmdHandler() {
            @Override
            public void updateTrialStatus() {
                // programId and programPrice are inherited fields, passed through unchanged to the
                // trial report.
                OsimApiHelper.recordTrialStatus(MassageProgramActivity.this,
                        programId, programPrice);
            }

            @Override
            public void handleProgramTransferSuccessfully() {
                dismissDownloadDeviceToChairDialog();
                showTransferSuccessfulDialog();

                // Hides the resend panel so the user is no longer offered a resend for a transfer
                // that just succeeded.
                mp_fl_my_prog_not_sent.setVisibility(View.GONE);
                mp_tv_my_prog_send_now.setVisibility(View.GONE);

                // Writes an empty value to the transfer setting that initView checks through
                // getIsTransfer.
                AppSetting.setIsTransfer(MassageProgramActivity.this, "");

                //record the downloading status
                if (downloadTrialTransId.equals("Download")) {
                    // Only the "Download" mode reports to the server here; the comparison is exact
                    // and case-sensitive on the inherited field.
                    OsimApiHelper.recordDownloadStatus(MassageProgramActivity.this,
                            programId, isPurchased);
                } else if (downloadTrialTransId.equals("Trial")) {
                }
            }
        };
    }

    private void getUserDownloadedProgram() {

        final LoadingDialog loadingDialog = new LoadingDialog(this);
        // Gets a token first, then asks for the purchase list with that token.
        disposable = TokenAuth.auth(this)
                .flatMap(new Function<Token, Observable<PurchaseListResponse>>() {
                    @Override
                    public Observable<PurchaseListResponse> apply(Token token) {
                        // Fixed app id sent unchanged with every purchase-list request.
                        int appId = 4;
                        String languageCode = AppLanguage.getLanguageCode();
                        String loginType = Profile.getLoginType(MassageProgramActivity.this);
                        return osimApi.getPurchaseList(token.getIdToken()
                                , appId, languageCode, loginType).toObservable();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // doOnSubscribe fires when onCreate subscribes, so the dialog is up before the
                    // token request starts.
                    loadingDialog.show();
                })
                .doFinally(() -> {
                    // doFinally runs after success, error or disposal, so the dialog closes in
                    // every case.
                    loadingDialog.dismiss();
                })
                .subscribe(response -> {
                    // Runs on the main thread because of observeOn, which the adapter and view
                    // work that follows requires.
                    Integer messageCode = response.getMessageCode();
                    // Only message code 1 fills the lists; any other code leaves both
                    // RecyclerViews without adapters and shows no message.
                    if (messageCode == 1)
                        onGetPurchaseListSuccess(response.getPurchaseList());
                }, t -> {
                    // handle error
                    Timber.e(t);
                    // Failures from either the token step or the purchase-list call end up here.
                    Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                });

    }

    private void onGetPurchaseListSuccess(List<Purchase> purchaseList) {
        // A null list leaves both RecyclerViews without adapters, the same as a non-success code.
        if (purchaseList == null)
            return;

        List<Purchase> myPurchaseList = new ArrayList<>();
        List<Purchase> trialPurchaseList = new ArrayList<>();
        // Reverses the passed list in place, so the screen shows entries in the reverse of the
        // server's order; for a response [A, B, C] where B is a trial, the purchased list becomes
        // [C, A] and the trial list [B].
        Collections.reverse(purchaseList);
        for (int i = 0; i < purchaseList.size(); i++) {
            Purchase purchase = purchaseList.get(i);
            if (purchase.belongsToTrialCategory())
                trialPurchaseList.add(purchase);
            else
                myPurchaseList.add(purchase);
        }
        // Fresh adapters replace any previous ones, so calling this again rebuilds both lists
        // rather than appending.
        mp_lv_my_prog_purchase.setAdapter(new UserProgramAdapter(myPurchaseList));
        mp_lv_my_prog_trial.setAdapter(new UserProgramAdapter(trialPurchaseList));
    }

    /**
     * Keeps a reference to the given list without copying; later changes to that list are not
     * announced to the RecyclerView.
     */
    private class UserProgramAdapter extends RecyclerView.Adapter<UserProgramHolder> {
        private List<Purchase> purchaseList;

        public UserProgramAdapter(List<Purchase> purchaseList) {
            this.purchaseList = purchaseList;
        }

        @Override
        public UserProgramHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the enclosing activity's inflater, which this inner class can reach.
            return new UserProgramHolder(getLayoutInflater(), parent);
        }

        @Override
        public void onBindViewHolder(UserProgramHolder holder, int position) {
            holder.bind(purchaseList.get(position));
        }

        @Override
        public int getItemCount() {
            return purchaseList.size();
        }
    }

    private class UserProgramHolder extends RecyclerView.ViewHolder {
        private TextView txtItemName;
        private TextView txtPurchaseDate;

        public UserProgramHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_user_program, parent, false));
            txtItemName = itemView.findViewById(R.id.txtItemName);
            // The date is written into the view with id txtItemID.
            txtPurchaseDate = itemView.findViewById(R.id.txtItemID);
        }

        public void bind(Purchase purchase) {
            txtItemName.setText(purchase.getProgramName());
            // Date formatting is done by StringUtil.formatDate on the raw dateTime string from the
            // response.
            txtPurchaseDate.setText(StringUtil.formatDate(purchase.getDateTime()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The request starts only in onCreate, so it is cut off only when the screen is gone;
        // doFinally then closes the loading dialog.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }
}
