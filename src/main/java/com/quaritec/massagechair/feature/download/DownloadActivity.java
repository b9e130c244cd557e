/*
 * Lists the massage programs fetched from the server, marks each as in the chair or not from
 * per-slot status lists that arrive through the Bluetooth command handler, and lets the user
 * download, restore, buy or trial a program and send it to the chair. When the service connects, a
 * status read is requested. Its reply reaches downloadMassageProgramList, and populateProgramList
 * then fetches, sorts and flags the list and attaches the adapter. Tapping a row opens a detail
 * panel whose button labels decide what each button does. Each action stores a flow name in
 * downloadTrialTransId and an index in indexProgramToTransfer, and initTransfer copies that
 * program into the inherited fields before sendProgram runs. When the transfer succeeds, the
 * handler marks the program as in the chair and, for the Download flow, records the download on
 * the server.
 */
package com.quaritec.massagechair.feature.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.authentication.common.Profile;
import com.quaritec.massagechair.feature.authentication.common.TokenAuth;
import com.quaritec.massagechair.feature.common.BtCmdHandler;
import com.quaritec.massagechair.feature.common.TransferProgramActivity;
import com.quaritec.massagechair.feature.dialog.ConfirmTrialDialog;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.dialog.LoadingDialog;
import com.quaritec.massagechair.feature.dialog.ResendProgramDialog;
import com.quaritec.massagechair.feature.network.OsimApi;
import com.quaritec.massagechair.feature.network.OsimApiHelper;
import com.quaritec.massagechair.feature.network.RetrofitInstance;
import com.quaritec.massagechair.feature.network.response.Program;
import com.quaritec.massagechair.feature.payment.PaymentActivity;
import com.quaritec.massagechair.util.AppLanguage;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.FileUtil;
import com.quaritec.massagechair.util.ImageUtil;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class DownloadActivity extends TransferProgramActivity {

    /**
     * Adapter position of the row whose detail was last opened, or -1 before any tap. A later tap
     * on another row uses it to unselect this one.
     */
    private int indexItemSelected = -1;
    /**
     * Position in programList, read from the tapped detail button's tag. initTransfer reads the
     * program at this index.
     */
    private int indexProgramToTransfer;
    private TextView tv_chair_pair_act_cancel_btn;
    private TextView tv_chair_pair_act_download_btn;
    private TextView tv_dl_adap_img_pg_name;
    private ImageView imgchairbanner;
    private TextView txtTitle;
    private TextView txtshortdesc;
    private TextView txtlongdesc;
    private RecyclerView programListView;
    /**
     * Sorted by numeric id. It is the same list object the adapter holds, so an index here is also
     * an adapter position.
     */
    private List<Program> programList;
    private LoadingDialog loadingDialog;
    private ConstraintLayout ll_download_list_adapter_detail_lout;
    private ConfirmTrialDialog confirmTrialDialog;
    private ResendProgramDialog resendProgramDialog;
    /**
     * Holds the network subscriptions. They are disposed in onDestroy so that no response callback
     * touches this activity after it is gone.
     */
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Created once when the class is loaded and shared by every instance.
     */
    protected static OsimApi osimApi = RetrofitInstance.getRetrofitInstance().create(OsimApi.class);
    /**
     * True once a chair status read has been requested. handleServiceConnected requests no further
     * read while it stays true.
     */
    private static boolean isInit;
    private SwipeRefreshLayout programListRl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        initView();
        // A transfer flag left set in AppSetting brings up the resend prompt, which names the
        // program stored there.
        if (AppSetting.getIsTransfer(this)) {
            showResendProgramDialog();
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        ll_download_list_adapter_detail_lout = findViewById(R.id.ll_download_list_adapter_detail_lout);
        imgchairbanner = findViewById(R.id.imgchairbanner);
        tv_dl_adap_img_pg_name = findViewById(R.id.tv_dl_adap_img_pg_name);
        txtTitle = findViewById(R.id.txtTitle);
        txtshortdesc = findViewById(R.id.txtshortdesc);
        txtlongdesc = findViewById(R.id.txtlongdesc);
        tv_chair_pair_act_cancel_btn = findViewById(R.id.tv_chair_pair_act_cancel_btn);
        tv_chair_pair_act_download_btn = findViewById(R.id.tv_chair_pair_act_download_btn);
        // The cancel button also serves as the trial button; which one it is depends on the label
        // set by updateMassageProgramDetail. A Cancel label closes the panel and unselects the
        // row. Any other label, which can only be Trial, starts the trial flow after a
        // confirmation.
        View.OnClickListener cancelBtnClickListener = v1 -> {
            if (tv_chair_pair_act_cancel_btn.getText().toString().equals(getString(R.string.cancel))) {
                ll_download_list_adapter_detail_lout.setVisibility(View.INVISIBLE);
                // The selected row has no view holder once it is scrolled off screen.
                MassageProgramHolder selectedHolder = (MassageProgramHolder) programListView.findViewHolderForAdapterPosition((int) v1.getTag());
                if (selectedHolder != null) {
                    selectedHolder.unselect();
                }
                // Pull-to-refresh was turned off while the detail panel was open.
                programListRl.setEnabled(true);
            } else {
                indexProgramToTransfer = (int) v1.getTag();
                // downloadTrialTransId is inherited. handleProgramTransferSuccessfully reads it to
                // tell which flow finished.
                downloadTrialTransId = "Trial";
                showConfirmTrialDialog();
            }
        };
        // A Download or Restore label sends the program straight away. A "Buy $price" label opens
        // the payment screen with request code 200, which onActivityResult checks for.
        View.OnClickListener downloadBtnClickListener = v1 -> {
            indexProgramToTransfer = (int) v1.getTag();
            if (tv_chair_pair_act_download_btn.getText().toString().equals(getString(R.string.download)) || tv_chair_pair_act_download_btn.getText().toString().equals(getString(R.string.restore))) {
                downloadTrialTransId = "Download";
                transferProgram();
            } else {
                downloadTrialTransId = "Buy";
                startActivityForResult(PaymentActivity.newIntent(this, programList.get(indexProgramToTransfer)), 200);
            }
        };
        tv_chair_pair_act_cancel_btn.setOnClickListener(cancelBtnClickListener);
        tv_chair_pair_act_download_btn.setOnClickListener(downloadBtnClickListener);
        programListView = findViewById(R.id.udeluxe_massage_program_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The divider follows the layout manager's orientation, which is vertical by default, and
        // is drawn with the app's own row divider drawable.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(programListView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.udeluxe_prog_list_row_divider_two));
        programListView.setLayoutManager(layoutManager);
        programListView.addItemDecoration(dividerItemDecoration);

        programListRl = findViewById(R.id.program_list_rl);
        // Clearing the adapter removes the old rows at once. The new status read comes back
        // through downloadMassageProgramList, and populateProgramList attaches a fresh adapter.
        // The pull indicator stops right away, and the loading dialog shows progress instead.
        programListRl.setOnRefreshListener(() -> {
            // isInit is static, so it is shared by every instance and reset in onDestroy; a
            // refresh before the service has connected only stops the indicator.
            if (isInit) {
                showLoadingDialog();
                programListView.setAdapter(null);
                mService.onReadAllUiLoadStatus();
            }
            programListRl.setRefreshing(false);
        });
    }

    @Override
    public void handleServiceConnected(IBinder service) {
        super.handleServiceConnected(service);
        // The first connection triggers a status read. Later connections skip it until onDestroy
        // resets the flag.
        if (!isInit) {
            mService.onReadAllUiLoadStatus();
            isInit = true;
        }
    }

    @Override
    public void initBtCmdHandler() {
        // Turns the service's chair replies into UI updates. Each callback runs in response to a
        // command the activity or its base class sent.
        btCmdHandler = new BtCmdHandler() {

            @Override
            public void downloadMassageProgramList(ArrayList<Character> bmpStatusList, ArrayList<Character> datStatusList) {
                // Each list holds one character per program slot, one for the image file and one
                // for the data file.
                populateProgramList(bmpStatusList, datStatusList);
            }

            @Override
            public void updateTrialStatus() {
                // Uses the programId and programPrice that initTransfer copied before the transfer
                // began.
                OsimApiHelper.recordTrialStatus(DownloadActivity.this, programId, programPrice);
            }

            @Override
            public void handleProgramTransferSuccessfully() {
                // The program is now in the chair, so both buttons are hidden, the same way
                // updateMassageProgramDetail hides them for an in-chair program.
                tv_chair_pair_act_cancel_btn.setVisibility(View.INVISIBLE);
                tv_chair_pair_act_download_btn.setVisibility(View.INVISIBLE);
                // i is declared outside the loop so the match's position can be used below; when
                // nothing matches, it ends equal to the list size.
                int i;
                for (i = 0; i < programList.size(); i++) {
                    Program p = programList.get(i);
                    if (p.getProgramIdWithoutPrefix().equals(programIdWithoutPrefix)) {
                        p.setInChair(true);
                        break;
                    }
                }
                // A row off screen, or a program not in the list, has no view holder; an off-screen
                // row is bound again from the program's chair status.
                MassageProgramHolder transferredHolder = (MassageProgramHolder) programListView.findViewHolderForAdapterPosition(i);
                if (transferredHolder != null) {
                    transferredHolder.hideDownloadIcon();
                } else if (i < programList.size()) {
                    programListView.getAdapter().notifyItemChanged(i);
                }
                dismissDownloadDeviceToChairDialog();
                showTransferSuccessfulDialog();
                // The Download flow records the download on the server, using programId and the
                // purchase flag captured by initTransfer.
                if (downloadTrialTransId.equals("Download")) {
                    OsimApiHelper.recordDownloadStatus(DownloadActivity.this, programId, isPurchased);
                } else if (downloadTrialTransId.equals("Buy")) {
                } else if (downloadTrialTransId.equals("Trial")) {
                }
            }
        };
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadActivity.class);
    }

    /**
     * Copies the chosen program's local file paths (named after the program, with .dat and .bmp),
     * its download URLs, ids, name, price and purchase flag into inherited fields. sendProgram and
     * the handler callbacks read these fields.
     */
    public void initTransfer() {
        Program program = programList.get(indexProgramToTransfer);
        str_dat = FileUtil.getDatFilePath(this, program.getProgramName() + ".dat");
        str_bmp = FileUtil.getBmpFilePath(this, program.getProgramName() + ".bmp");
        datUrl = program.getProgramDatFile();
        bmpUrl = program.getProgramDatBmp();
        programId = program.getProgramId();
        programIdWithoutPrefix = program.getProgramIdWithoutPrefix();
        programName = program.getProgramName();
        programPrice = program.getPrice();
        isPurchased = program.getIsPurchased();
    }

    public void transferProgram() {
        // These fields must be filled before sendProgram runs, or it would send the program chosen
        // earlier.
        initTransfer();
        super.sendProgram();
    }

    private void populateProgramList(ArrayList<Character> bmpStatusList, ArrayList<Character> datStatusList) {
        Timber.i("program bmp load status: " + bmpStatusList);
        Timber.i("program dat load status: " + datStatusList);

        showLoadingDialog();
        // An auth token is obtained first, then the program list is requested with it. The result
        // is delivered on the main thread, and the loading dialog closes when the stream ends,
        // whether it succeeds or fails.
        compositeDisposable.add(TokenAuth.auth(this)
                .flatMap(idToken -> osimApi.getProgramList(idToken.getIdToken(), 4, 1,
                        "uLove".toLowerCase(), Profile.getLoginType(this), AppLanguage.getLanguageCode()).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(this::dismissLoadingDialog)
                .subscribe(response -> {
                    // Only message code 1 is acted on. Any other response leaves the current list
                    // and adapter as they are.
                    if (response.getMessageCode() == 1) {
                        programList = response.getProgramList();
                        // Ids are compared as numbers, not as text: "02", "10" and "9" sort as 2,
                        // 9, 10, where a text sort would put "10" before "9".
                        Collections.sort(programList, (p1, p2) -> {
                            int p1Int = Integer.parseInt(p1.getProgramIdWithoutPrefix());
                            int p2Int = Integer.parseInt(p2.getProgramIdWithoutPrefix());
                            return p1Int - p2Int;
                        });
                        // The adapter wraps this same list object, so the in-chair flags set below
                        // are seen when rows are bound again.
                        MassageProgramAdapter massageProgramAdapter = new MassageProgramAdapter(programList);
                        programListView.setAdapter(massageProgramAdapter);

                        int bmpStatus, datStatus, idWithoutPrefixInt;
                        for (int i = 0; i < programList.size(); i++) {
                            Program p = programList.get(i);
                            idWithoutPrefixInt = Integer.parseInt(p.getProgramIdWithoutPrefix()) - 1; // Imagine programIdWithoutPrefix = 03, the characters are stored in a list from index 0 so 03 is really stored at index 2
                            bmpStatus = bmpStatusList.get(idWithoutPrefixInt);
                            datStatus = datStatusList.get(idWithoutPrefixInt);
                            // A program counts as in the chair only when both its image and data
                            // status are '1'. For example, '1' with '0' leaves it off the chair,
                            // and its download icon shows.
                            if (bmpStatus == '1' && datStatus == '1') {
                                p.setInChair(true);
                            } else {
                                p.setInChair(false);
                            }
                        }
                        // The adapter was attached before the flags were set, so every row is
                        // bound again to pick them up.
                        massageProgramAdapter.notifyDataSetChanged();
                    }
                }, error -> {
                    Timber.e(error);
                    // The failure dialog appears when no programs are shown: no list yet, or an empty one.
                    if (programList == null || programList.isEmpty()) {
                        FailedGeneralDialog failedGeneralDialog = new FailedGeneralDialog(this);
                        failedGeneralDialog.show(getString(R.string.request_failed), getString(R.string.ensure_network_conn));
                    }
                    dismissLoadingDialog();
                }));
    }

    private void showLoadingDialog() {
        // A single LoadingDialog is created on first use and reused for every later show.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showConfirmTrialDialog() {
        if (confirmTrialDialog == null) {
            confirmTrialDialog = new ConfirmTrialDialog(this);
        }
        // The listener is set again on each show. OK starts the transfer for
        // indexProgramToTransfer and then closes the dialog.
        confirmTrialDialog.setOkBtnOnClickListener(v -> {
            transferProgram();
            dismissConfirmTrialDialog();
        });
        confirmTrialDialog.show();
    }

    private void dismissConfirmTrialDialog() {
        if (confirmTrialDialog != null) {
            confirmTrialDialog.dismiss();
        }
    }

    private void showResendProgramDialog() {
        // Listeners are attached only when the dialog is first created. Back clears the AppSetting
        // transfer flag by storing an empty string, and Send calls the inherited resendProgram
        // before closing.
        if (resendProgramDialog == null) {
            resendProgramDialog = new ResendProgramDialog(this);
            resendProgramDialog.setBackBtnOnClickListener(v -> {
                AppSetting.setIsTransfer(this, "");
                dismissResendProgramDialog();
            });
            resendProgramDialog.setSendBtnOnClickListener(v -> {
                resendProgram();
                dismissResendProgramDialog();
            });
        }

        resendProgramDialog.show(AppSetting.getProgramName(this) + getString(R.string.prog_not_sent_successfully));
    }

    private void dismissResendProgramDialog() {
        if (resendProgramDialog != null) {
            resendProgramDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared flag so the next instance requests chair status when its service
        // connects. Disposing cancels any request still pending.
        isInit = false;
        compositeDisposable.dispose();
        dismissDownloadWebToDeviceDialog();
        dismissDownloadDeviceToChairDialog();
        dismissTransferSuccessfulDialog();
        dismissResendProgramDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the request code used when the payment screen was opened. Only RESULT_OK goes on
        // to the transfer.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                onPaymentSuccess();
            }
        }
    }

    /**
     * Fetches the list again so the bought program carries the purchase state returned by the
     * server, then transfers the program at indexProgramToTransfer.
     */
    private void onPaymentSuccess() {
        compositeDisposable.add(TokenAuth.auth(this)
                .flatMap(idToken -> osimApi.getProgramList(idToken.getIdToken(), 4, 1,
                        "uLove".toLowerCase(), Profile.getLoginType(this), AppLanguage.getLanguageCode()).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(this::dismissLoadingDialog)
                .subscribe(response -> {
                    if (response.getMessageCode() == 1) {
                        List<Program> shownList = programList;
                        programList = response.getProgramList();
                        Collections.sort(programList, (p1, p2) -> {
                            int p1Int = Integer.parseInt(p1.getProgramIdWithoutPrefix());
                            int p2Int = Integer.parseInt(p2.getProgramIdWithoutPrefix());
                            return p1Int - p2Int;
                        });
                        // The new list carries no chair status; the shown one, in the same order, does.
                        for (int i = 0; i < programList.size(); i++) {
                            programList.get(i).setInChair(shownList.get(i).isInChair());
                        }
                        // The adapter holds the shown list, so that list takes the fetched programs.
                        shownList.clear();
                        shownList.addAll(programList);
                        programList = shownList;
                        // transferProgram reads the refreshed program at the same index, so the
                        // download is sent with the updated purchase flag.
                        transferProgram();
                    }
                }, error -> {
                    Timber.e(error);
                    FailedGeneralDialog failedGeneralDialog = new FailedGeneralDialog(this);
                    failedGeneralDialog.show(getString(R.string.request_failed), getString(R.string.ensure_network_conn));
                }));
    }

    /**
     * Fills the detail panel for the tapped row and sets the button labels that the click
     * listeners compare against. Price "0.00" gives Cancel / Download. Price "4.99" gives Cancel /
     * Restore once purchased. When it is not purchased, it gives "Buy $4.99" beside Trial if the
     * trial is unused, or beside Cancel if it is used or there is no trial.
     */
    private void updateMassageProgramDetail(int position) {
        ll_download_list_adapter_detail_lout.setVisibility(View.VISIBLE);
        Program program = programList.get(position);
        Picasso.get().load(program.getProgramDatBanner()).placeholder(R.drawable.img_place_placeholder)
                .error(R.drawable.img_place_placeholder).into(imgchairbanner);
        tv_dl_adap_img_pg_name.setText(program.getProgramName());
        txtTitle.setText(program.getProgramName());
        txtshortdesc.setText(program.getShortDescription());
        txtlongdesc.setText(program.getLongDescription());

        // An in-chair program shows no action buttons, and their tags are left untouched.
        if (program.isInChair()) {
            tv_chair_pair_act_cancel_btn.setVisibility(View.INVISIBLE);
            tv_chair_pair_act_download_btn.setVisibility(View.INVISIBLE);
        } else {
            // The tags carry the row position to both button listeners.
            tv_chair_pair_act_cancel_btn.setTag(position);
            tv_chair_pair_act_download_btn.setTag(position);
            tv_chair_pair_act_cancel_btn.setVisibility(View.VISIBLE);
            tv_chair_pair_act_download_btn.setVisibility(View.VISIBLE);

            // Only the exact text "0.00" counts as free. Any other price is parsed as a float, and
            // only a positive value sets labels.
            if (program.getPrice().equals("0.00")) {
                tv_chair_pair_act_cancel_btn.setText(getResources().getString(R.string.cancel));
                tv_chair_pair_act_download_btn.setText(getResources().getString(R.string.download));
            } else if (Float.valueOf(program.getPrice()) > 0) {
                if (program.getIsPurchased()) {
                    tv_chair_pair_act_cancel_btn.setText(getResources().getString(R.string.cancel));
                    tv_chair_pair_act_download_btn.setText(getResources().getString(R.string.restore));
                } else {
                    tv_chair_pair_act_download_btn.setText(getResources().getString(R.string.buy) + " $" + program.getPrice());
                    if (program.getIsTrialProgram()) {
                        if (program.getIsTrialUsed()) {
                            tv_chair_pair_act_cancel_btn.setText(getResources().getString(R.string.cancel));
                        } else {
                            tv_chair_pair_act_cancel_btn.setText(getResources().getString(R.string.trial));
                        }
                    } else {
                        tv_chair_pair_act_cancel_btn.setText(getResources().getString(R.string.cancel));
                    }
                }
            }
        }
    }

    /**
     * Row view. isShown records whether this row's detail panel is open, so a second tap on the
     * same row closes it.
     */
    private class MassageProgramHolder extends RecyclerView.ViewHolder {

        private ImageView iv_download_list_ic_on_off;
        private ImageView iv_pg_in_chair_dl;
        private ImageView shadow_wht;
        private TextView txtname;
        private boolean isShown;

        public MassageProgramHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.item_massage_program, parent, false));
            iv_download_list_ic_on_off = itemView.findViewById(R.id.iv_download_list_ic_on_off);
            shadow_wht = itemView.findViewById(R.id.shadow_wht);
            iv_pg_in_chair_dl = itemView.findViewById(R.id.iv_pg_in_chair_dl);
            txtname = itemView.findViewById(R.id.txtname);
            // Opening the detail greys the row image, shows its shadow, fills the panel and turns
            // off pull-to-refresh. Closing it undoes each of these steps.
            itemView.setOnClickListener(v -> {
                if (isShown) {
                    ImageUtil.removeGrayscale(iv_download_list_ic_on_off);
                    shadow_wht.setVisibility(View.INVISIBLE);
                    ll_download_list_adapter_detail_lout.setVisibility(View.INVISIBLE);
                    isShown = false;
                    programListRl.setEnabled(true);
                } else {
                    ImageUtil.applyGrayscale(iv_download_list_ic_on_off);
                    shadow_wht.setVisibility(View.VISIBLE);
                    updateMassageProgramDetail(getAdapterPosition());
                    isShown = true;
                    programListRl.setEnabled(false);
                }

                // A different row that was selected before is unselected, but only if its view
                // holder is still on screen.
                if (indexItemSelected != -1 && indexItemSelected != getAdapterPosition()) {
                    MassageProgramHolder massageProgramHolder = (MassageProgramHolder) programListView.findViewHolderForAdapterPosition(indexItemSelected);
                    if (massageProgramHolder != null) {
                        massageProgramHolder.unselect();
                    }
                }
                indexItemSelected = getAdapterPosition();
            });
        }

        public void bind(Program program) {
            txtname.setText(program.getProgramName());
            Picasso.get().load(program.getProgramDatBanner2()).into(iv_download_list_ic_on_off);
            if (program.isInChair()) {
                // In-chair programs hide the download badge with GONE, which also frees its space.
                iv_pg_in_chair_dl.setVisibility(View.GONE);
            } else {
                iv_pg_in_chair_dl.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Resets only this row's visuals and flag. The caller handles the panel and the refresh
         * state.
         */
        public void unselect() {
            ImageUtil.removeGrayscale(iv_download_list_ic_on_off);
            shadow_wht.setVisibility(View.GONE);
            isShown = false;
        }

        public void hideDownloadIcon() {
            // INVISIBLE keeps the badge's space, unlike the GONE used in bind.
            iv_pg_in_chair_dl.setVisibility(View.INVISIBLE);
        }
    }

    private class MassageProgramAdapter extends RecyclerView.Adapter<MassageProgramHolder> {

        /**
         * The activity's own list object, so adapter positions and activity indexes refer to the
         * same programs.
         */
        private List<Program> programList;

        public MassageProgramAdapter(List<Program> programList) {
            this.programList = programList;
        }

        @Override
        public MassageProgramHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = getLayoutInflater();
            return new MassageProgramHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(MassageProgramHolder holder, int position) {
            Program program = programList.get(position);
            holder.bind(program);
        }

        @Override
        public int getItemCount() {
            return programList.size();
        }
    }
}
