/*
 * Downloads a massage program's DAT and BMP files from their URLs to local paths, then asks
 * CommandService to send the DAT file to the chair while progress dialogs are shown. Two
 * AsyncTasks form a chain: the DAT task starts the BMP task only if it succeeds. After a
 * successful BMP download, the BMP task shows the chair dialog, starts the transfer and saves
 * every field to AppSetting, so resendProgram can rebuild the same transfer later. Subclasses fill
 * the public fields before calling sendProgram.
 */
package com.quaritec.massagechair.feature.common;

import android.os.AsyncTask;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.dialog.DownloadDeviceToChairDialog;
import com.quaritec.massagechair.feature.dialog.DownloadWebToDeviceDialog;
import com.quaritec.massagechair.feature.dialog.FailedGeneralDialog;
import com.quaritec.massagechair.feature.dialog.TransferSuccessfulDialog;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.util.Analytics;
import com.quaritec.massagechair.util.AppSetting;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import timber.log.Timber;

public abstract class TransferProgramActivity extends BaseActivity {
    /**
     * Selects the transfer mode. "Download" or "Buy" sends through onTransferDatFile, "Trial"
     * sends through onTransferTrialDatFile, and any other value sends nothing.
     */
    public String downloadTrialTransId;
    /**
     * Local path the DAT download writes to. FileOutputStream replaces any file already at this
     * path.
     */
    public String str_dat;
    public String str_bmp;
    public String datUrl;
    public String bmpUrl;
    public String programId;
    /**
     * Passed to Integer.parseInt in sendProgram, so it must hold a plain decimal number: "12"
     * gives 12. Anything else throws NumberFormatException before a download starts.
     */
    public String programIdWithoutPrefix;
    public String programName;
    public String programPrice;
    public boolean isPurchased;

    public DownloadWebToDeviceDialog downloadWebToDeviceDialog;
    public DownloadDeviceToChairDialog downloadDeviceToChairDialog;
    public TransferSuccessfulDialog transferSuccessfulDialog;

    /**
     * Tells the service which program page is being updated, then starts the download chain. The
     * chain runs asynchronously, so this method returns before any file is fetched.
     */
    public void sendProgram() {
        mService.onUpdateProgramPage(Integer.parseInt(programIdWithoutPrefix));
        new Download_DAT_Async().execute();

    }

    /**
     * Reloads every field saved by the last successful BMP step. The same files are downloaded
     * again and sent again in the same mode.
     */
    public void resendProgram() {
        downloadTrialTransId = AppSetting.getProgramStatus(this);
        str_dat = AppSetting.getProgramNotSendDatPath(this);
        str_bmp = AppSetting.getProgramNotSendBmpPath(this);
        datUrl = AppSetting.getProgramNotSendDatUrl(this);
        bmpUrl = AppSetting.getProgramNotSendBmpUrl(this);
        programId = AppSetting.getProgramId(this);
        programIdWithoutPrefix = AppSetting.getProgramIdWithoutPrefix(this);
        programName = AppSetting.getProgramName(this);
        programPrice = AppSetting.getProgramPrice(this);
        isPurchased = AppSetting.getIsPurchased(this);
        sendProgram();
    }

    /**
     * First link of the chain. onPostExecute runs on the main thread after doInBackground has
     * finished, and only then reads the failed flag.
     */
    public class Download_DAT_Async extends AsyncTask<Void, Void, Void> {
        private boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDownloadWebToDeviceDialog();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // An error is logged and marks the step failed, so onPostExecute stops the chain.
            try {
                URL url = new URL(datUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                conexion.getContentLength();

                // try-with-resources closes both streams even when a read or write throws; the
                // outer catch then marks the step failed.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(str_dat)) {

                    // Copies in chunks of up to 1024 bytes and writes only count bytes each time.
                    // A final short read of 300 bytes writes 300 bytes, not 1024.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            } catch (Exception e) {
                failed = true;
                Timber.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if (failed) {
                showDownloadFailed();
                return;
            }
            // The BMP download starts only here, so the two files are fetched one after the other,
            // never at the same time.
            new Download_BMP_Async().execute();
        }
    }

    /**
     * Second link of the chain. On failure it sets failed and logs a failed-download analytics
     * event; on success it starts the chair transfer.
     */
    public class Download_BMP_Async extends AsyncTask<Void, Void, Void> {
        private boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                URL url = new URL(bmpUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                conexion.getContentLength();
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(str_bmp)) {

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            } catch (Exception e) {
                failed = true;
                Analytics.logEvent(Analytics.EVENT_FAILED_PROGRAM_DOWNLOAD, null);
                Timber.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if (failed) {
                showDownloadFailed();
                return;
            }
            // Swaps the web-download dialog for the chair dialog before the service call. The
            // chair dialog is not dismissed here: it stays until
            // dismissDownloadDeviceToChairDialog runs or the activity is destroyed.
            dismissDownloadWebToDeviceDialog();
            showDownloadDeviceToChairDialog();
            if (downloadTrialTransId.equals("Download") || downloadTrialTransId.equals("Buy")) {
                mService.onTransferDatFile(str_dat);
            } else if (downloadTrialTransId.equals("Trial")) {
                mService.onTransferTrialDatFile(str_dat);
            }
            // State is saved only after the transfer call, so a failed download leaves the
            // previously saved program for resendProgram. The user key joins first and last name
            // with no separator: "A" and "B" give "AB".
            AppSetting.setIsTransfer(TransferProgramActivity.this, DataRepository.getUserProfile().getFirstName() + DataRepository.getUserProfile().getLastName());
            AppSetting.setProgramNotSendDatPath(TransferProgramActivity.this, str_dat);
            AppSetting.setProgramNotSendBmpPath(TransferProgramActivity.this, str_bmp);
            AppSetting.setProgramNotSendDatUrl(TransferProgramActivity.this, datUrl);
            AppSetting.setProgramNotSendBmpUrl(TransferProgramActivity.this, bmpUrl);
            AppSetting.setProgramId(TransferProgramActivity.this, programId);
            AppSetting.setProgramIdWithoutPrefix(TransferProgramActivity.this, programIdWithoutPrefix);
            AppSetting.setProgramName(TransferProgramActivity.this, programName);
            AppSetting.setProgramStatus(TransferProgramActivity.this, downloadTrialTransId);
            AppSetting.setProgramPrice(TransferProgramActivity.this, programPrice);
            AppSetting.setIsPurchased(TransferProgramActivity.this, isPurchased);
        }
    }

    /**
     * Builds the dialog once and reuses it for later transfers.
     */
    public void showDownloadWebToDeviceDialog() {
        if (downloadWebToDeviceDialog == null) {
            downloadWebToDeviceDialog = new DownloadWebToDeviceDialog(this);
        }
        downloadWebToDeviceDialog.show();
    }

    public void dismissDownloadWebToDeviceDialog() {
        if (downloadWebToDeviceDialog != null) {
            downloadWebToDeviceDialog.dismiss();
        }
    }

    /**
     * A file that did not download is neither sent to the chair nor saved for a resend.
     */
    private void showDownloadFailed() {
        dismissDownloadWebToDeviceDialog();
        // Skips the dialog when the activity is finishing, because its window is going away.
        if (!isFinishing()) {
            new FailedGeneralDialog(this).show(getString(R.string.request_failed), getString(R.string.ensure_network_conn));
        }
    }

    /**
     * Built once and reused. The message puts the program name in single quotes, then a line
     * break, then the second string.
     */
    public void showDownloadDeviceToChairDialog() {
        if (downloadDeviceToChairDialog == null) {
            downloadDeviceToChairDialog = new DownloadDeviceToChairDialog(this);
        }
            if (!isFinishing()) {
                downloadDeviceToChairDialog.show(getResources().getString(R.string.sending_the)
                        + " '" + programName + "'\n" + getResources().getString(R.string.prog_to_msg_chair));
            }

    }

    public void dismissDownloadDeviceToChairDialog() {
        if (downloadDeviceToChairDialog != null) {
            downloadDeviceToChairDialog.dismiss();
        }
    }

    public void showTransferSuccessfulDialog() {
        if(transferSuccessfulDialog == null) {
            transferSuccessfulDialog = new TransferSuccessfulDialog(this);
        }
        // Joins the program name directly between the two strings with no added spaces, so any
        // spacing must come from the string resources.
        transferSuccessfulDialog.show(getResources().getString(R.string.you_can_enjoy) + programName + getResources().getString(R.string.prog_on_chair));
    }

    public void dismissTransferSuccessfulDialog() {
        if(transferSuccessfulDialog != null) {
            transferSuccessfulDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses each dialog so that none stays attached to the destroyed activity's window.
        dismissDownloadWebToDeviceDialog();
        dismissDownloadDeviceToChairDialog();
        dismissTransferSuccessfulDialog();
    }

}
