/*
 * Runs a foreground service that owns a Bluetooth LE link to a chair. It scans for named devices
 * whose addresses are saved in SQLite, connects through UartService, and starts a worker thread
 * that every 40 to 1000 ms writes either an idle keep-alive frame or the frame for the current
 * state number cmdint. Replies arrive as local broadcasts and become message 2 on mHandler, which
 * drives pairing, bitmap reads, usage counters and the acknowledgements that advance file
 * transfers. The worker, the handler and the public methods coordinate through plain shared flags.
 * setBtCmdHandler must precede initBtAdapter, and initUartService must precede any connect.
 */
package com.quaritec.massagechair.feature.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.bluetooth.BT_Details;
import com.quaritec.massagechair.bluetooth.UartIntentFilter;
import com.quaritec.massagechair.bluetooth.UartService;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.network.CognitoSession;
import com.quaritec.massagechair.feature.network.OsimApiHelper;
import com.quaritec.massagechair.feature.program.ProgramUsage;
import com.quaritec.massagechair.feature.repository.DataRepository;
import com.quaritec.massagechair.feature.storage.BLEEntry;
import com.quaritec.massagechair.feature.storage.SQLiteHelper;
import com.quaritec.massagechair.util.AppSetting;
import com.quaritec.massagechair.util.AppToken;
import com.quaritec.massagechair.util.InternetUtil;
import com.quaritec.massagechair.util.StringUtil;
import com.cyvaren.raynetlib.RLib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import timber.log.Timber;

/**
 * Callers that bind get this instance through LocalBinder. The static RLib action names, the
 * static download flags and the static disconnect flag can be read without a binding.
 */
public class CommandService extends Service {

    private static final String TAG = CommandService.class.getSimpleName();
    /**
     * Command numbers waiting for the worker thread, guarded by locking the queue itself. Message
     * 13 adds 19 and 20 two seconds after an automatic connect, and onPairingUnsuccessfulCancel
     * adds 22. The worker takes at most one per tick: 19 and 20 become cmdint, while 22 ends the
     * worker loop.
     */
    Queue<Integer> cmdQueue = new LinkedList<>();

    private final IBinder mBinder = new LocalBinder();

    /**
     * Length in milliseconds of one LE scan; scanLeDevice posts a stop on mHandler after this
     * delay.
     */
    private final static long SCAN_PERIOD = 2000;
    /**
     * Supplies the broadcast action and extra names that the receiver compares against. It is
     * static, so every instance sees the same object.
     */
    protected static final RLib rlib = new RLib();

    public boolean isUmagicPaired;
    /**
     * Flags shared by the worker thread and mHandler. sendbool means cmdint holds a command for
     * the worker. txsend means a frame went out and no reply or clearing message has come yet.
     * longerbool stretches the next wait to 200 or 1000 ms. downloadstatus suppresses keep-alive
     * frames during a transfer. pairstatus picks the second keep-alive byte. startpairing marks
     * that a one-byte answer to command 21 is awaited. btlebool records bit 0x20 of the last
     * status frame. parabool marks that open pairing was already scheduled.
     */
    protected boolean downloadstatus, parabool, btlebool, sendbool, startpairing, txsend, pairstatus, longerbool;
    protected BluetoothDevice mDevice = null;
    protected BluetoothAdapter mBtAdapter = null;
    protected List<BluetoothDevice> deviceList;
    protected List<BT_Details> lbt_details;
    protected boolean mScanning = false;
    protected String filename_dat, holdAddress = "";
    /**
     * programpage goes into byte 2 of transfer headers and of commands 2 and 15. dlloopcount
     * counts worker ticks spent waiting for a reply. cmdint is the state number the worker
     * switches on, with 0 meaning idle.
     */
    protected int programpage, dlloopcount, cmdint;
    /**
     * bool_0X13 and bool_0X14 say whether a 23-byte or a 37-byte usage reply is being collected
     * into usageReply; commands 19 and 20 set one and clear the other. clear_bool is set once the
     * cancel frame of command 22 goes out, so the next status frame with bit 0x20 clear deletes
     * the saved chair. getverion_boolean is set by command 26 and cleared by the next 4-byte
     * reply.
     */
    protected boolean bool_0X13 = false, bool_0X14 = false, clear_bool = false, getverion_boolean = false;
    /**
     * Public flags that UI code reads and sets. _bl_need_to_show_bt_disconnect gates the
     * pairing-failure callback. bl_status_read and bl_all_pg_status_read select how the next
     * command reply is parsed. bl_check_all_bmp_files picks which of the two bitmap lists that
     * reply fills.
     */
    public boolean _bl_need_to_show_bt_disconnect = true, bl_status_read =  false, bl_check_all_bmp_files = false,
            bl_all_pg_status_read = false, _bl_umagic_pairing_second_time = false, bl_old_chair_pairing = false;
    public boolean first_time_pairing_request = false;
    public boolean bt_dc_refreshed = false;
    boolean bl_first_time_pairing = false;

    /**
     * Packet counter used only by command 10: 0 means the next frame must carry the 5-byte header.
     * Every transfer entry point resets it to 0.
     */
    protected int stage = 0;
    /**
     * Milliseconds that the bulk loops of commands 11, 28, 40 and 45 sleep between 20-byte writes.
     * optimizeTransferRate raises it from 80 to 120 for one device model.
     */
    int rate = 80;
    /**
     * Frames sent without any reply since the last message 2. Message 1 raises it and message 2
     * resets it to 0.
     */
    private int unansweredFrameCount = 0;
    /**
     * Static, so both outlive a service instance. download_chair_successful_bool starts true at
     * each .dat transfer and is cleared by a negative acknowledgement or an acknowledgement
     * timeout. download_chair_trial_bool says the trial path, states 38 to 45, is running.
     */
    public static boolean download_chair_successful_bool = false, download_chair_trial_bool = false;
    protected String str_screen_name = "";

    protected boolean updatedisplay;
    protected boolean gattstatus = false;
    /**
     * Number of bytes of filename_dat already packed into frames. The transfer cases,
     * send_packet_0 and the acknowledgement logic of message 2 all compare it with the file
     * length, so it must be 0 before each new file, which is what the onTransfer methods set.
     */
    private long fileOffset;
    /**
     * Last RSSI seen per device address during the current scan. addDevice refills it, and the
     * scan callback and message 13 read it.
     */
    private Map<String, Integer> devRssiValues;
    protected String holdName = "";
    /**
     * Text state that initBtAdapter uses as a three-way toggle. "Connect" starts a scan,
     * "Scanning..." stops it, and any other value, such as "Disconnect" set on GATT connection,
     * disconnects.
     */
    private String btnConnectDisconnect = "Connect";
    /**
     * Log of received hex replies and usage parse errors; it is only ever appended to.
     */
    StringBuilder textrx = new StringBuilder();
    protected boolean bl_is_chair_on = false;
    private long bytesWritten = 0;
    public UartService mService;
    /**
     * Buffer for a usage reply. Command 19 allocates it at 23 bytes and command 20 at 37 bytes,
     * just before the request frame is written; message 2 fills it chunk by chunk.
     */
    byte[] usageReply = null;
    /**
     * Created on the thread that constructs the service, which is the main thread. endapp,
     * resendgetversion, saveBtToDb and send_packet_0 therefore run there after their delays.
     */
    Handler delayHandler = new Handler();

    private Spinner spinner, spinner0;

    boolean hide_dialog_device_to_chair = false;
    public boolean pg_not_sent_successfully = false;

    /**
     * True from onReadAllUiLoadStatus until the .dat bitmap has been delivered. While it is set,
     * any reply that is not a 0xC6 status frame is parsed as bitmap data.
     */
    private boolean isWaitingAllUiLoadStatus;
    private BtCmdHandler btCmdHandler;

    private String str_device_udid = "";

    /**
     * One '0' or '1' per program slot from the .dat bitmap reply, 24 entries after decoding. It is
     * handed to btCmdHandler together with the .bmp list.
     */
    ArrayList<Character> al_all_existing_pg_dat = new ArrayList<>();
    /**
     * The same per-slot flags for the .bmp bitmap, filled first from the reply to command 14.
     */
    ArrayList<Character> al_all_existing_pg_bmp = new ArrayList<>();

    /**
     * Collects counters from both usage replies. The 37-byte parse uploads it once
     * areAllDataObtained reports the data complete and a network connection exists.
     */
    private ProgramUsage programUsage = new ProgramUsage();

    /**
     * Set only when UartService initialised after binding, so onDestroy unbinds only a live
     * binding.
     */
    private boolean isUartServiceBounded = false;

    /**
     * Registers the receiver before anything else so no UART broadcast is missed. It then loads
     * the saved chairs that message 13 matches against, picks the write rate for this device
     * model, and clears the static disconnect flag that an earlier instance may have left set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, UartIntentFilter.getIntentFilter());

        lbt_details = getAllBTDetails();

        optimizeTransferRate();
        isBtDisconnected = false;

        str_device_udid = AppSetting.getDeviceUdid(this);

    }

    /**
     * Promotes the service to the foreground with notification id 100 on every start.
     * START_NOT_STICKY means the system does not recreate the service after killing it, so the UI
     * must start and bind it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(100, createNotification());
        return START_NOT_STICKY;
    }

    /**
     * Builds the foreground notification. Tapping it reopens MainActivity, and CLEAR_TOP with
     * SINGLE_TOP reuse a running instance instead of stacking a new one. Below Android O the
     * channel id stays empty, and the compat builder does not use it there.
     */
    private Notification createNotification() {
        Intent notificationIntent = MainActivity.newIntent(this).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        String notificationChannelId = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel("my_channel_01", "Bluetooth connection");
        }
        return new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.app_icon)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Registers the channel that the notification needs on Android O and later, with the lowest
     * importance and private lockscreen visibility. It returns the id so the builder can use it.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Raises the per-frame sleep used by the bulk transfers to 120 ms when the device model string
     * contains a fixed marker; all other models keep 80 ms.
     */
    private void optimizeTransferRate() {
        if(Build.MODEL.contains("C6903")){
            rate = 120;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Gives binders in the same process a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        public CommandService getService() {
            return CommandService.this;
        }
    }

    /**
     * Tears down so that late work cannot reach a dead UI. btCmdHandler is swapped for an
     * implementation that overrides nothing, so callbacks from the worker thread or from queued
     * messages go nowhere. The scan then stops and the receiver is dropped. Every pending mHandler
     * callback and message is removed, including the scan timeout and the delayed queueing of
     * usage reads. Finally UartService is unbound and stopped.
     */
    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();
        btCmdHandler = new BtCmdHandler() {};

        isBtDisconnected = false;

        if(mBtAdapter!=null) {
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        mHandler.removeCallbacksAndMessages(null);
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // that exception is caught as a second guard.
            if(isUartServiceBounded) {
                unbindService(mServiceConnection);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(mService!=null) {
            mService.stopSelf();
            mService = null;
        }

    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, CommandService.class);
    }

    /**
     * Must be called before initBtAdapter or any connect, because the scan, receiver and handler
     * paths call btCmdHandler without a null check.
     */
    public void setBtCmdHandler(BtCmdHandler btCmdHandler) {
        this.btCmdHandler = btCmdHandler;
    }

    /**
     * Acts as a connect button. Without an adapter it only shows a toast, and with Bluetooth off
     * it hands over to btCmdHandler. Otherwise btnConnectDisconnect decides between starting a
     * scan, stopping it, or disconnecting the current device.
     */
    public void initBtAdapter() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            return;
        }
        if (!mBtAdapter.isEnabled()) {
            btCmdHandler.handleBtDisabled();
        }else {
            if (btnConnectDisconnect.equals("Connect")) {
                btnConnectDisconnect = "Scanning...";
                check_all_ble();
            } else if (btnConnectDisconnect.equals("Scanning...")) {
                btnConnectDisconnect = "Connect";
                scanLeDevice(false);
            } else {
                if (mDevice != null) {
                    // During first-time pairing, startpairing is cleared so keep-alive frames may
                    // resume, and the disconnect goes through endapp 500 ms later. Otherwise
                    // UartService disconnects at once.
                    if (startpairing) {
                        startpairing = false;
                        delayHandler.postDelayed(endapp, 500);
                    } else {
                        mService.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Starts UartService before binding so that it keeps running apart from this binding;
     * mServiceConnection receives the service once it is bound.
     */
    public void initUartService() {
        Intent bindIntent = new Intent(this, UartService.class);
        startService(bindIntent);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        // If UartService cannot initialise, this service stops itself, and the bound flag stays
        // false so onDestroy does not unbind.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                stopSelf();
                isUartServiceBounded = false;
            }else {
                isUartServiceBounded = true;
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            isUartServiceBounded = false;
        }
    };

    /**
     * Records the RSSI of every advertising device. It returns false only for a device whose name
     * contains the fixed model marker and whose address is not yet in deviceList, and it adds that
     * device to the list. Unnamed or non-matching devices and repeats return true, so the scan
     * callback ignores them. Example: the same chair advertising twice yields false, then true.
     */
    private boolean addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;
        devRssiValues.put(device.getAddress(), rssi);

        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        boolean isOs868Device = false;
        if(device.getName() != null && device.getName().contains("OS868")) {
            isOs868Device = true;
        }else {
            deviceFound = true;
        }

        if (!deviceFound && isOs868Device) {
            deviceList.add(device);
        }
        return deviceFound;
    }

    /**
     * Reports each newly listed chair as message 13 with its address and RSSI. dispatchMessage
     * runs handleMessage directly on the scan callback thread instead of queueing, so the
     * saved-chair match runs immediately.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> {
        if(!addDevice(device, rssi)) {
            Message msg = this.mHandler.obtainMessage();
            msg.what = 13;

            Bundle reb = new Bundle();
            reb.putString("addstring", device.getAddress());
            reb.putInt("RSSI", devRssiValues.get(device.getAddress()));
            msg.setData(reb);

            this.mHandler.dispatchMessage(msg);
        }
    };

    public void check_all_ble() {
        populateList();
    }

    /**
     * Clears the results of any earlier scan so that chairs seen before are reported again, then
     * starts a scan.
     */
    private void populateList() {
        /* Initialize device list container */if (deviceList == null)
            deviceList = new ArrayList<>();
        else
            deviceList.clear();

        if (devRssiValues == null)
            devRssiValues = new HashMap<>();
        else
            devRssiValues.clear();

        scanLeDevice(true);
    }

    /**
     * With enable, the stop is posted on mHandler before the scan starts, so the scan always ends
     * after SCAN_PERIOD. If mScanning is still true at that point, message 13 found no saved
     * chair, so the toggle text returns to "Connect" and handleDeviceScanning is called. With
     * enable false the scan stops at once, and the later timeout only stops it again without
     * notifying.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(() -> {
                if (mScanning) {
                    btnConnectDisconnect = "Connect";
                    btCmdHandler.handleDeviceScanning();
                }

                mScanning = false;
                mBtAdapter.stopLeScan(mLeScanCallback);

            }, SCAN_PERIOD);
            mScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Receives UartService broadcasts through LocalBroadcastManager on the main thread. Each
     * action is tested by its own if rather than else-if. A disconnect first reports pairing
     * failure. Then, if a named device is selected, it releases GATT, resets pairing and transfer
     * flags and broadcasts BT_DISCONNECTED.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A new GATT connection clears every pairing and download flag, so the worker starts
            // from idle keep-alive frames, and the disconnect flag, so screens stop bouncing.
            if (action.equals(rlib.read_action_gatt_connected())) {
                btlebool = false;
                parabool = false;

                startpairing = false;
                pairstatus = false;
                downloadstatus = false;
                isBtDisconnected = false;
                btnConnectDisconnect = "Disconnect";
            }

            // Pairing failure is reported on every disconnect, even when no device was selected.
            if (action.equals(rlib.read_action_gatt_disconnected())) {
                btCmdHandler.handlePairingUnsuccessful();
            }

            if ((mDevice != null) && (mDevice.getName() != null)) {
                if (action.equals(rlib.read_action_gatt_disconnected())) {
                    gattstatus = false;
                    btnConnectDisconnect = "Connect";

                    mService.close();

                    btlebool = false;
                    parabool = false;

                    startpairing = false;
                    pairstatus = false;
                    downloadstatus = false;
                    informBtDisconnection();
                }
            }
            // Once services are discovered, TX notifications are switched on so replies can
            // arrive. gattstatus then allows the bulk transfer loops and send_packet_0 to write,
            // which they refuse to do without it.
            if (mService != null) {
                if (action.equals(rlib.read_action_gatt_services_discovered())) {
                    mService.enableTXNotification();
                    gattstatus = true;
                }
            }
            // Each notification payload is queued to mHandler as message 2 under key RX, so
            // parsing happens in arrival order together with the handler's other state changes.
            if (action.equals(rlib.read_action_data_available())) {
                final byte[] txValue = intent.getByteArrayExtra(rlib.read_extra_data());

                try {
                    Message msg = mHandler.obtainMessage();

                    msg.what = 2;
                    Bundle reb = new Bundle();
                    reb.putByteArray("RX", txValue);
                    msg.setData(reb);

                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (action.equals("com.cyvaren.uMagic2.ACTION_DATA_CHECK")) {

            }

            // A device without the UART service is dropped; the disconnect broadcast that follows
            // runs the cleanup above.
            if (action.equals(rlib.read_device_does_not_support_uart())) {
                mService.disconnect();
            }

            if (action.equals("com.cyvaren.uMagic2.ACTION_RELIABLE_WRITE_DONE")) {
            }
            if (action.equals("com.cyvaren.uMagic2.ACTION_RELIABLE_WRITE_FAIL")) {

            }
        }
    };

    /**
     * Writes one frame of filename_dat per run, in the same 0xC1 format as command 28, and
     * advances fileOffset by the data bytes it packs. At offset 0 the frame holds 0xC1, 0x0B,
     * programpage, a little-endian 32-bit length equal to file length plus 8, and then 13 file
     * bytes. Later frames carry up to 20 file bytes. Once the whole file is consumed, a run does
     * nothing.
     */
    final Runnable send_packet_0 = new Runnable() {
        public void run() {
            synchronized(this) {
                byte[] value;

                File f = new File(filename_dat);
                if (fileOffset >= f.length())
                    return;

                int number = 20;
                int k = 0;
                byte checksum = 0;
                value = new byte[number];
                Arrays.fill(value, (byte) 0);

                // Example: a 1000-byte file gives length 1008, so positions 3 to 6 hold 0xF0 0x03
                // 0x00 0x00, and the header checksum is the XOR of the first seven bytes.
                if (fileOffset == 0) {
                    long datlen = f.length();
                    datlen += 8;

                    value[0] = (byte) 0xC1;
                    value[1] = 0x0B;
                    value[2] = (byte) programpage;

                    value[3] = (byte) (datlen & 0xFF);
                    value[4] = (byte) ((datlen >> 8) & 0xFF);
                    value[5] = (byte) ((datlen >> 16) & 0xFF);
                    value[6] = (byte) ((datlen >> 24) & 0xFF);

                    checksum = (byte) (value[0] ^ value[1] ^ value[2] ^ value[3] ^ value[4] ^ value[5] ^ value[6]);

                    k = 7;
                    number = 13;
                }

                // Without a ready GATT link nothing is read or written and fileOffset stays where
                // it was, so a later run builds the same frame again.
                if (!gattstatus)
                    return;

                int x = 0;
                if (x + number > 2048) {
                    number = 2048;
                    x = 2048;
                } else {
                    x = 20;
                }

                // k is 0 only for frames without a header. When the remaining bytes fit in this
                // frame and are fewer than 20, the array gets one extra byte so the checksum can
                // follow the data. Example: 7 bytes left gives an 8-byte frame of 7 data bytes
                // plus the checksum.
                if (k == 0) {
                    if (fileOffset + number >= f.length()) {
                        number = (int) (f.length() - fileOffset);
                        if (number < 20) {
                            value = new byte[number + 1];
                        } else {
                            value = new byte[number];
                        }
                        Arrays.fill(value, (byte) 0);
                        x = number;
                    } else {
                        value = new byte[number];
                        Arrays.fill(value, (byte) 0);
                    }
                }

                // Reads number bytes starting at fileOffset, reopening the file each time. An
                // IOException leaves the packet zero-filled.
                byte[] packet = new byte[number];
                Arrays.fill(packet, (byte) 0);

                try {
                    final BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f));
                    reader.skip(fileOffset);
                    reader.read(packet, 0, number);
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int m = 0;

                // Copies bytes into the frame from position k and XORs each one into checksum. The
                // loop stops early at the end of the file, leaving k on the last data byte.
                while (k < x) {
                    value[k] = packet[m];
                    checksum ^= value[k];
                    fileOffset++;

                    if (fileOffset >= f.length()) {
                        break;
                    }
                    k++;
                    m++;
                }

                // At the end of the file the checksum goes right after the last data byte. If that
                // byte filled position 19, the full frame is written first, and after 100 ms a
                // one-byte frame holding only the checksum follows.
                if (fileOffset >= f.length()) {
                    if (k == 19) {
                        mService.writeRXCharacteristic(value);
                        bytesWritten += 20;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        value = new byte[1];
                        Arrays.fill(value, (byte) 0);
                        value[0] = checksum;
                        bytesWritten += 1;
                    } else {
                        value[k + 1] = checksum;
                    }

                }

                mService.writeRXCharacteristic(value);
            }
        }
    };

    /**
     * Sets the static flag and sends the local BT_DISCONNECTED broadcast that other components can
     * listen for.
     */
    private void informBtDisconnection() {
        isBtDisconnected = true;
        Intent intent = new Intent("BT_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Static, so screens can ask through getIsBtDisconnected without binding. It is cleared on
     * create, on GATT connection and on destroy.
     */
    private static boolean isBtDisconnected = false;

    public static boolean getIsBtDisconnected() {
        return isBtDisconnected;
    }

    /**
     * Posted with a 500 ms delay wherever a disconnect should not happen at once. Message 9 then
     * disconnects if a device is set.
     */
    final Runnable endapp = new Runnable() {
        public void run() {
            synchronized(this) {
                mHandler.sendEmptyMessage(9);
            }
        }
    };

    /**
     * Retries message 18 later when the worker had another command pending.
     */
    final Runnable resendgetversion = new Runnable() {
        public void run() {
            synchronized(this) {
                mHandler.sendEmptyMessage(18);
            }
        }
    };

    /**
     * Runs 500 ms after the close-pairing frame of command 24. Every saved chair is deleted from
     * the table and from the list. The current chair is then inserted with RSSI 0, provided
     * parabool is still set, so the table ends holding at most the chair just paired.
     */
    final Runnable saveBtToDb = new Runnable() {
        public void run() {
            synchronized(this) {
                deleteAllBTDetail();
                checkforfirsttime(holdAddress, holdName, 0);
            }
        }
    };

    /**
     * Runs on the main thread and holds all reply parsing and UI notification. The worker thread
     * feeds it messages 1, 4, 7 and 17, the scan callback message 13, the receiver message 2, and
     * the pairing methods message 11.
     */
    public Handler mHandler = new Handler() {
        // Bytes collected so far into usageReply. At 23 or 37 the buffer is checked and
        // parsed.
        int usageReplyLength = 0;

        // True when the connected chair's address was not found among the saved chairs. The first
        // status frame with bit 0x20 after connecting uses it to choose first-time pairing,
        // command 21, instead of open pairing, command 23.
        boolean firsttimepair = false;
        // Limits that choice to one per connection; message 11 resets it before each connect.
        boolean onetime = false;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 follows each command frame the worker reports outside the download
                // list screen. The counter is compared with ==, so the failure is reported once,
                // on the fourth unanswered frame, and only while bl_is_chair_on is false.
                case 1: {

                    unansweredFrameCount++;
                    if (!bl_is_chair_on && unansweredFrameCount == 4) {   //no response from chair
                        if (_bl_need_to_show_bt_disconnect) {
                            btCmdHandler.handlePairingUnsuccessful();
                        }
                    }
                }
                break;

                // Message 2 carries a reply from the chair. Any reply clears the unanswered count
                // and sets bl_is_chair_on.
                case 2: {

                    unansweredFrameCount = 0;
                    bl_is_chair_on = true;

                    Bundle rb = msg.getData();
                    byte[] txdata = rb.getByteArray("RX");

                    // Usage replies may arrive split across notifications. Each chunk is appended
                    // while the total still fits the expected 23 or 37 bytes. A chunk that would
                    // overflow skips the copy and forces the length to the target, so parsing
                    // still happens. Example: chunks of 20 and then 3 bytes reach 23 and trigger
                    // the checksum check below.
                    if (usageReply != null && (bool_0X13 || bool_0X14)) {

                        if (bool_0X13) {
                            if (usageReplyLength + txdata.length <= 23) {
                                System.arraycopy(txdata, 0, usageReply, usageReplyLength, txdata.length);
                                usageReplyLength += txdata.length;
                            } else {
                                usageReplyLength = 23;
                            }
                        }
                        if (bool_0X14) {
                            if (usageReplyLength + txdata.length <= 37) {
                                System.arraycopy(txdata, 0, usageReply, usageReplyLength, txdata.length);
                                usageReplyLength += txdata.length;
                            } else {
                                usageReplyLength = 37;
                            }
                        }

                    }
                    // Builds the hex text of the reply; for example, bytes 0x01 0xA0 give 01A0. It
                    // is used for logging, the bitmap parse and the 01 check.
                    StringBuilder sb = new StringBuilder(txdata.length * 2);
                    for (byte b : txdata) {
                        sb.append(String.format("%02X", b));
                    }

                    // A 4-byte reply ends the wait that command 26 started.
                    if (txdata.length == 4) {    //firmware version response
                        if (getverion_boolean) {

                            if (mDevice.getName().contains("uMagic")) {
                            }

                            getverion_boolean = false;
                        }
                    }

                    // Frame-type checks run only while sendbool is clear. With a command pending,
                    // the same bytes go only to the status, usage and acknowledgement paths below.
                    if (!sendbool) {

                        synchronized (this) {
                            // A 0xC6 status frame is accepted when byte 10 equals the XOR of bytes
                            // 0 to 9. If bit 0x04 of byte 7 is clear, pairstatus is dropped. A
                            // frame shorter than 11 bytes throws inside the try and is ignored.
                            if (txdata[0] == (byte) 0xC6) {
                                byte C6cs = txdata[0];

                                try {
                                    for (int i = 1; i < 10; i++)
                                        C6cs ^= txdata[i];

                                    if (txdata[10] == (byte) (C6cs & 0xFF)) {

                                        if ((txdata[7] & 0x04) != 4) {
                                            pairstatus = false;
                                        }

                                        // With bit 0x20 set, only the first such frame per
                                        // connection acts. It schedules command 21 for an unsaved
                                        // chair, or command 23 when neither open pairing nor
                                        // first-time pairing is already under way. longerbool
                                        // stretches the wait that follows to 1000 ms.
                                        if ((txdata[7] & 0x20) == 32) {

                                            btlebool = true;
                                            if(!onetime) {
                                                onetime = true;
                                                if (firsttimepair) {
                                                    firsttimepair = false;

                                                    cmdint = 21;
                                                    sendbool = true;
                                                    longerbool = true;
                                                } else {

                                                    if (!parabool && !startpairing) {

                                                        cmdint = 23;
                                                        sendbool = true;
                                                        parabool = true;
                                                        longerbool = true;
                                                        pairstatus = true;


                                                    }
                                                }
                                            }

                                            firsttimepair = false;

                                        } else {

                                            btlebool = false;
                                            pairstatus = false;
                                            startpairing = false;

                                            if (firsttimepair) {
                                                firsttimepair = false;
                                            }

                                            if (clear_bool) {
                                                clear_bool = false;

                                                for (BT_Details bt : lbt_details) {
                                                    if (bt.getAddress().compareTo(holdAddress) == 0) {
                                                        deleteBTDetail(bt);
                                                        lbt_details.remove(bt);
                                                        break;
                                                    }
                                                }
                                            }

                                            delayHandler.postDelayed(endapp, 500);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (txdata[0] == (byte) 0xCB) {
                                byte CBcs = txdata[0];
                                if(txdata.length > 6) {
                                    // verify checksum
                                    for (int i = 1; i < 6; i++)
                                        CBcs ^= txdata[i];

                                    if (txdata[6] == (byte) (CBcs & 0xFF)) {

                                        mHandler.sendEmptyMessage(18);
                                    }

                                }
                            }
                        }
                    }
                    // Any reply frees the worker to send its next frame.
                    txsend = false;
                    // While a status or bitmap read is pending, a reply counts as its answer in
                    // three cases: the worker last sent a command (updatedisplay), the reply is a
                    // single byte, or, during the bitmap read, it is anything but a 0xC6 frame.
                    // Replies are skipped while a 37-byte usage reply is being collected.
                    if (bl_status_read || bl_all_pg_status_read) {
                        if (updatedisplay || (txdata.length ==1 ) || (isWaitingAllUiLoadStatus && txdata[0] != (byte) 0xC6)) {
                            if(!bool_0X14) {
                                textrx.append("\n");
                                textrx.append(sb);
                                log("=====", programpage + " _prog_read_status : " + sb.toString() + "\n bl_status_read : " + bl_status_read);

                                String str_response = sb.toString();//response from chair
                                if (bl_status_read) {
                                    if (str_response.equalsIgnoreCase("01")) {
                                    } else if (str_response.equalsIgnoreCase("00")) {
                                    }
                                    bl_status_read = false;
                                } else if (bl_all_pg_status_read) {
                                    // Turns the hex reply into a 24-slot flag string. The binary
                                    // text, taken as four bits per hex digit, is left-padded to 32
                                    // bits so the three 8-bit slices exist. The last byte is
                                    // dropped and each byte is reversed so its lowest bit comes
                                    // first. Example: reply 01800000 gives slices 00000001,
                                    // 10000000, 00000000, reversed to 10000000, 00000001,
                                    // 00000000, which sets slots 1 and 16.
                                    String str_binary = StringUtil.hexToBinary(str_response);//get binary string value from hexadecimal str
                                    if (str_binary.length() < 32) {
                                        int diff = 32 - str_binary.length();
                                        for (int i = 0; i < diff; i++) {
                                            str_binary = "0" + str_binary;
                                        }
                                    }

                                    log("str_hex", " str_hex : " + str_binary);

                                    String s = str_binary.substring(0, Math.min(str_binary.length(), 24));//remove last  byte
                                    String s1 = s.substring(0, Math.min(s.length(), 8));
                                    String s2 = s.substring(8, Math.min(s.length(), 16));
                                    String s3 = s.substring(16, Math.min(s.length(), 24));

                                    str_binary = StringUtil.reverseStr(s1) +
                                            StringUtil.reverseStr(s2) + StringUtil.reverseStr(s3);

                                    // The first pass fills the .bmp list from the reply to command
                                    // 14 and queues command 1 to read the .dat bitmap. A reply
                                    // longer than 8 bytes is treated as wrong, and the whole read
                                    // restarts.
                                    if (bl_check_all_bmp_files) {
                                        log("str_hex_files", "bmp_str_hex logic : " + str_binary);
                                        al_all_existing_pg_bmp.clear();
                                        for (int i = 0; i < str_binary.length(); i++) {
                                            char ch = str_binary.charAt(i);
                                            al_all_existing_pg_bmp.add(ch);
                                        }
                                        if (str_response.length() > 16) {
                                            onReadAllUiLoadStatus();
                                            log(TAG, "WRONG RESPONSE BMP");
                                        } else {
                                            cmdint = 1;
                                            sendbool = true;
                                            bl_all_pg_status_read = true;
                                            bl_status_read = false;
                                            bl_check_all_bmp_files = false;
                                        }
                                    } else {
                                        log("str_hex_files", "dat_str_hex logic : " + str_binary);
                                        al_all_existing_pg_dat.clear();
                                        for (int i = 0; i < str_binary.length(); i++) {
                                            char ch = str_binary.charAt(i);
                                            al_all_existing_pg_dat.add(ch);
                                        }
                                        if (str_response.length() > 16) {
                                            onReadAllUiLoadStatus();
                                            log(TAG, "WRONG RESPONSE DAT");
                                        } else {
                                            btCmdHandler.downloadMassageProgramList(al_all_existing_pg_bmp, al_all_existing_pg_dat);
                                            bl_all_pg_status_read = false;
                                            isWaitingAllUiLoadStatus = false;
                                        }
                                    }
                                }
                            }
                        }

                    } else if (sb.toString().equalsIgnoreCase("01")) {
                        first_time_pairing_request = false;
                        bt_dc_refreshed = false;
                        _bl_umagic_pairing_second_time = true;
                        onPairingSuccess();
                        bl_old_chair_pairing = true;
                    }

                    // A complete 23-byte usage reply is valid when byte 22 equals the XOR of bytes
                    // 0 to 21. Each counter is a little-endian 16-bit value from a byte pair; for
                    // example, bytes 0x2C 0x01 give 300. Bytes 4 and 5 are not read. The
                    // collection flags and length are reset first, so a failed checksum simply
                    // drops the reply.
                    if (usageReplyLength == 23) {
                        bool_0X13 = false;
                        bool_0X14 = false;
                        usageReplyLength = 0;

                        if (usageReply.length < 23) {
                            textrx.append("\nFailed: Length of array is incorrect!");
                            textrx.append(String.format("\nLength %d", usageReply.length));
                            log("*******", "\nFailed: Length of array is incorrect!");
                            log("*******", "" + String.format("\nLength %d", usageReply.length));
                        } else {

                            // pos counts from 1, so the first byte seeds the XOR and byte 23 is
                            // only compared. Sign extension affects both sides of the int
                            // comparison equally, so it gives the same result as comparing bytes.
                            int pos = 0;
                            int xor_result = 0;
                            boolean b_result = false;
                            for (byte b : usageReply) {
                                pos++;
                                if (pos == 1)
                                    xor_result = b;
                                else {
                                    if (pos == 23) {
                                        if (xor_result == b)
                                            b_result = true;
                                    } else
                                        xor_result ^= b;
                                }
                            }

                            if (b_result) {
                                int tp = (usageReply[0] & 0x00ff)
                                        | (usageReply[1] & 0x00ff) << 8;
                                programUsage.setTenderStretch(tp);

                                tp = (usageReply[18] & 0x00ff)
                                        | (usageReply[19] & 0x00ff) << 8;
                                programUsage.setBeautyIndulgenceProgram(tp);

                                tp = (usageReply[14] & 0x00ff)
                                        | (usageReply[15] & 0x00ff) << 8;
                                programUsage.setSweetDreamsProgram(tp);

                                tp = (usageReply[16] & 0x00ff)
                                        | (usageReply[17] & 0x00ff) << 8;
                                programUsage.setDeepComfortProgram(tp);

                                tp = (usageReply[6] & 0x00ff)
                                        | (usageReply[7] & 0x00ff) << 8;
                                programUsage.setSignatureProgram(tp);

                                tp = (usageReply[10] & 0x00ff)
                                        | (usageReply[11] & 0x00ff) << 8;
                                programUsage.setLumbarPamperProgram(tp);

                                tp = (usageReply[8] & 0x00ff)
                                        | (usageReply[9] & 0x00ff) << 8;
                                programUsage.setShoulderCaressProgram(tp);

                                tp = (usageReply[12] & 0x00ff)
                                        | (usageReply[13] & 0x00ff) << 8;
                                programUsage.setButtCuddleProgram(tp);

                                tp = (usageReply[2] & 0x00ff)
                                        | (usageReply[3] & 0x00ff) << 8;
                                programUsage.setManualProgram(tp);

                                tp = (usageReply[20] & 0x00ff)
                                        | (usageReply[21] & 0x00ff) << 8;
                                programUsage.setRelaxTimeProgram(tp);

                            } else {
                                textrx.append("\nChecksum Failed!");
                            }

                        }
                    }


                    // The 37-byte reply follows the same rule, with byte 36 as the checksum, and
                    // yields 18 counters from byte pairs 0 to 35. Message 13 queues command 19
                    // before 20, so this reply normally completes the usage set. It is uploaded
                    // when online and complete, and it also counts as pairing success with the
                    // old-chair flag cleared.
                    if (usageReplyLength == 37) {
                        bool_0X13 = false;
                        bool_0X14 = false;
                        usageReplyLength = 0;

                        if (usageReply.length < 37) {
                            textrx.append("\nFailed: Length of array is incorrect!");
                            textrx.append(String.format("\nLength %d", usageReply.length));
                            log("*******", "703 : " + textrx.toString());
                        } else {

                            int pos = 0;
                            int xor_result = 0;
                            boolean b_result = false;
                            for (byte b : usageReply) {
                                pos++;
                                if (pos == 1)
                                    xor_result = b;
                                else {
                                    if (pos == 37) {
                                        if (xor_result == b)
                                            b_result = true;
                                    } else
                                        xor_result ^= b;
                                }
                            }

                            if (b_result) {
                                int tp = 0;

                                tp = (usageReply[0] & 0x00ff)
                                        | (usageReply[1] & 0x00ff) << 8;
                                programUsage.setProgram1(tp);

                                tp = (usageReply[2] & 0x00ff)
                                        | (usageReply[3] & 0x00ff) << 8;
                                programUsage.setProgram2(tp);

                                tp = (usageReply[4] & 0x00ff)
                                        | (usageReply[5] & 0x00ff) << 8;
                                programUsage.setProgram3(tp);

                                tp = (usageReply[6] & 0x00ff)
                                        | (usageReply[7] & 0x00ff) << 8;
                                programUsage.setProgram4(tp);

                                tp = (usageReply[8] & 0x00ff)
                                        | (usageReply[9] & 0x00ff) << 8;
                                programUsage.setProgram5(tp);

                                tp = (usageReply[10] & 0x00ff)
                                        | (usageReply[11] & 0x00ff) << 8;
                                programUsage.setProgram6(tp);

                                tp = (usageReply[12] & 0x00ff)
                                        | (usageReply[13] & 0x00ff) << 8;
                                programUsage.setProgram7(tp);

                                tp = (usageReply[14] & 0x00ff)
                                        | (usageReply[15] & 0x00ff) << 8;
                                programUsage.setProgram8(tp);

                                tp = (usageReply[16] & 0x00ff)
                                        | (usageReply[17] & 0x00ff) << 8;
                                programUsage.setProgram9(tp);

                                tp = (usageReply[18] & 0x00ff)
                                        | (usageReply[19] & 0x00ff) << 8;
                                programUsage.setProgram10(tp);

                                tp = (usageReply[20] & 0x00ff)
                                        | (usageReply[21] & 0x00ff) << 8;
                                programUsage.setProgram11(tp);

                                tp = (usageReply[22] & 0x00ff)
                                        | (usageReply[23] & 0x00ff) << 8;
                                programUsage.setProgram12(tp);

                                tp = (usageReply[24] & 0x00ff)
                                        | (usageReply[25] & 0x00ff) << 8;
                                programUsage.setProgram13(tp);

                                tp = (usageReply[26] & 0x00ff)
                                        | (usageReply[27] & 0x00ff) << 8;
                                programUsage.setProgram14(tp);

                                tp = (usageReply[28] & 0x00ff)
                                        | (usageReply[29] & 0x00ff) << 8;
                                programUsage.setProgram15(tp);

                                tp = (usageReply[30] & 0x00ff)
                                        | (usageReply[31] & 0x00ff) << 8;
                                programUsage.setProgram16(tp);

                                tp = (usageReply[32] & 0x00ff)
                                        | (usageReply[33] & 0x00ff) << 8;
                                programUsage.setProgram17(tp);

                                tp = (usageReply[34] & 0x00ff)
                                        | (usageReply[35] & 0x00ff) << 8;
                                programUsage.setProgram18(tp);

                                if(InternetUtil.checkInternetConnection(CommandService.this)){
                                    if(programUsage.areAllDataObtained()) {
                                        OsimApiHelper.recordProgramUsage(programUsage);
                                    }
                                }

                                bl_old_chair_pairing = false;
                                first_time_pairing_request = false;

                                onPairingSuccess();
                            } else {
                                textrx.append("\nChecksum Failed!");
                            }

                        }

                    }

                    // This handles the answer to command 21 while startpairing is set. If bit 0 is
                    // set, open pairing (command 23) is scheduled unless it already was; otherwise
                    // the link is dropped after 500 ms. The break leaves message 2, so the
                    // acknowledgement checks below never see this byte.
                    if (txdata.length ==1) {    //first time set bt and pair to chair
                        if (startpairing) {
                            startpairing = false;

                            if ((txdata[0] & 0x01) == 1) {
                                if (!parabool) {
                                    cmdint = 23;
                                    sendbool = true;
                                    parabool = true;
                                    longerbool = true;
                                    pairstatus = true;
                                }
                            } else {
                                delayHandler.postDelayed(endapp, 500);
                            }

                            break;
                        }
                    }

                    // Other single-byte replies drive the transfer states. In a send or
                    // wait-for-ack state with the whole file consumed, 0x06 moves to the end
                    // command: 42 on the trial path, 32 otherwise. Any other byte only marks the
                    // download as failed and leaves the ack timeout to advance. In a waiting state
                    // any byte ends the wait early: 33 goes to idle, 34 to 11, 35 to 28, 39 to 40
                    // and 44 to 45.
                    if (txdata.length == 1) {

                        if (cmdint == 10 || cmdint == 31
                                || cmdint == 11
                                || cmdint == 37 || cmdint == 40 || cmdint == 41) {
                            File f = new File(filename_dat);
                            if (fileOffset >= f.length()) {
                                if (txdata[0] == 0x06) {
                                    if (cmdint == 41) {
                                        cmdint = 42;
                                    } else {
                                        cmdint = 32;
                                    }
                                    log("XFER", "OK " + String.valueOf(txdata[0]));
                                } else {
                                    download_chair_successful_bool = false;
                                    log("XFER", "FAIL " + String.valueOf(txdata[0]));
                                }
                            }

                        } else if (cmdint == 33) {
                            cmdint = 0;
                        } else if (cmdint == 34) {
                            cmdint = 11;
                        } else if (cmdint == 35) {
                            cmdint = 28;
                        } else if (cmdint == 39) {
                            cmdint = 40;
                        } else if (cmdint == 44) {
                            cmdint = 45;
                        }
                    }

                }
                break;

                // Messages 3, 6 and 7 only clear txsend. The worker posts 7 after a 0xC3 0xDD
                // frame so it does not wait for a reply to that frame.
                case 3: {
                    txsend = false;

                }
                break;

                // Message 4 is posted when the worker thread ends or loses UartService
                // mid-transfer. Every protocol flag returns to its idle value, programpage to 1
                // and cmdint to 0, so the next connection starts from idle, and the disconnect is
                // broadcast.
                case 4: {

                    txsend = false;
                    parabool = false;

                    downloadstatus = false;
                    cmdint = 0;
                    dlloopcount = 0;
                    programpage = 1;
                    updatedisplay = false;

                    sendbool = false;
                    btlebool = false;
                    startpairing = false;
                    pairstatus = false;
                    gattstatus = false;


                    txsend = false;
                    bool_0X13 = false;
                    bool_0X14 = false;
                    informBtDisconnection();

                }
                break;

                case 6: {
                    txsend = false;

                }
                break;

                case 7:
                    txsend = false;
                    break;

                case 8: {

                    Bundle rb = msg.getData();
                    byte[] txdata = rb.getByteArray("TX");
                    StringBuilder sb = new StringBuilder(txdata.length * 2);
                    for (byte b : txdata) {
                        sb.append(String.format("%02X", b));
                    }

                }
                break;

                // Message 9 disconnects only when both the UART service and a selected device
                // exist; the receiver then does the cleanup.
                case 9: {  //disconnect from the chair

                    synchronized (this) {
                        if (mService != null) {
                            if (mDevice != null)
                                mService.disconnect();
                        }

                    }

                }
                break;

                // Message 11 connects to a chair and starts the worker thread. The address is kept
                // for saveBtToDb and the cancel path. The database lookup with RSSI -1 only reads;
                // it sets firsttimepair when the address is unsaved. onetime is reset, so the
                // first status frame of this connection decides the pairing command.
                case 11: {
                    String str_address = msg.getData().getString("Address");
                    holdAddress = str_address;
                    String str_name = msg.getData().getString("Name");
                    holdName = str_name;

                    firsttimepair = checkforfirsttime(str_address, str_name, -1);
                    AppSetting.setChairBtName(CommandService.this,"uLove");
                    AppSetting.setChairBtAddress(CommandService.this,str_name);
                    log("pairing_progress", "1250 : ll_pairing_progress : visible");

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, 2000);

                    onetime = false;
                    // The device object is resolved from the address so that later disconnect and
                    // name checks have a device to use.
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(str_address);

                    log("*******" , " :828: ... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                    if (mService != null) {
                        // A worker thread is started only when connect returns true. It then runs
                        // for as long as UartService reports a positive state.
                        if (mService.connect(str_address)) {


                            new Thread(new Runnable() {
                                public void run() {
                                    long dlPeriod;
                                    byte[] value = null;
                                    // running checksum of the .dat transfer, kept across packets
                                    byte dataChecksum = 0;

                                    // One iteration per tick: choose a wait, wait it out, then
                                    // send at most one frame. Command 10 ticks every 40 ms, or 200
                                    // ms after longerbool; everything else ticks every 400 ms, or
                                    // 1000 ms after longerbool. Each longerbool is consumed by one
                                    // tick.
                                    threadLoop:
                                    while ((mService != null) && (mService.getState() > 0)) {
                                        if (cmdint == 10) {
                                            if (longerbool) {
                                                dlPeriod = 200;
                                                longerbool = false;
                                            } else
                                                dlPeriod = 40;
                                        } else {
                                            if (longerbool) {
                                                dlPeriod = 1000;
                                                longerbool = false;
                                            } else
                                                dlPeriod = 400;
                                        }
                                        long startTime = System.currentTimeMillis();

                                        // Spins on the clock, without sleeping, until the chosen
                                        // period has elapsed.
                                        while (true) {
                                            long estimatedTime = System.currentTimeMillis() - startTime;
                                            if (dlPeriod <= 1000 && dlPeriod >= 30) {
                                                if (estimatedTime < dlPeriod)
                                                    continue;
                                            } else
                                                cmdint = 0;
                                            break;
                                        }

                                        synchronized (this) {
                                            // A frame goes out only when no reply is outstanding
                                            // and UartService reports ready. Otherwise txsend is
                                            // cleared below, so a lost reply costs one tick and
                                            // the tick after that sends again.
                                            if ((!txsend) && (mService != null) && (mService.getStatus())) {

                                                // A queued read waits while a command is pending
                                                // (close pairing after open pairing, say); 22 does not.
                                                synchronized (cmdQueue) {
                                                    if (!cmdQueue.isEmpty() && (!sendbool || cmdQueue.peek() == 22)) {
                                                        int cmd = cmdQueue.poll();
                                                        if (cmd == 19 || cmd == 20) {
                                                            cmdint = cmd;
                                                            sendbool = true;
                                                        } else if (cmd == 22) {
                                                            //disconnect app
                                                            break;
                                                        }
                                                    }
                                                }

                                                // With no command pending, an idle 4-byte frame is
                                                // built: 0xC5, a second byte of 0xD7 while
                                                // pairstatus is set, its bitwise complement, and the
                                                // XOR of the three. Example: C5 D7 28 has checksum
                                                // 3A, and the idle C5 00 FF also has 3A. It is
                                                // written only when neither a transfer nor
                                                // first-time pairing is in progress.
                                                if (!sendbool) {
                                                    updatedisplay = false;
                                                    value = new byte[4];
                                                    Arrays.fill(value, (byte) 0);

                                                    value[0] = (byte) 0xC5;
                                                    if (pairstatus)
                                                        value[1] = (byte) 0xD7;
                                                    else {
                                                        if (startpairing)
                                                            value[1] = (byte) 0xD6;
                                                    }
                                                    value[2] = (byte) ~value[1];
                                                    value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                    if ((!downloadstatus) && (!startpairing)) {
                                                        mService.writeRXCharacteristic(value);
                                                    }
                                                } else {
                                                    // updatedisplay tells message 2 that the next reply
                                                    // answers a command. Most commands are 4-byte
                                                    // frames: 0xC3, a code, a parameter, and the XOR of
                                                    // the three. Example: command 2 with programpage 5
                                                    // sends C3 02 05 C4.
                                                    updatedisplay = true;
                                                    log("++++", "cmdint : " + cmdint);
                                                    switch (cmdint) {
                                                        // Queued by message 2 for the .dat bitmap read.
                                                        // During a transfer cmdint returns to idle here at
                                                        // once.
                                                        case 1:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x01;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            if (downloadstatus) {
                                                                cmdint = 0;
                                                            }
                                                            break;

                                                        // Commands 2, 5, 6, 9, 12, 13, 15, 17 and 18 then
                                                        // move to state 33, which waits up to six ticks for
                                                        // a one-byte reply.
                                                        case 2:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x02;
                                                            value[2] = (byte) programpage;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        case 3:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x03;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            longerbool = true;
                                                            break;

                                                        case 4:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x04;
                                                            // The parameter is the selected spinner position
                                                            // plus one, so the first item sends 1.
                                                            value[2] = (byte) (spinner0.getSelectedItemPosition() + 1);
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            break;
                                                        case 5:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x05;
                                                            value[2] = (byte) (spinner0.getSelectedItemPosition() + 1);
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        case 6:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x06;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        // Transfer start: code 0x11 for trial states 38 and
                                                        // 43, 0x07 otherwise, and downloadstatus silences
                                                        // keep-alives. The .dat starts (29, 38) also post
                                                        // message 1 and move to 34 or 39, which wait up to
                                                        // six ticks. The .bmp starts (30, 43) move to 35 or
                                                        // 44, which wait up to eleven. All four reset
                                                        // fileOffset and dlloopcount for the bulk send that
                                                        // follows.
                                                        case 7:
                                                        case 29:
                                                        case 30:
                                                        case 38:
                                                        case 43:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            if (cmdint == 38 || cmdint == 43) {
                                                                value[1] = 0x11;
                                                            } else {
                                                                value[1] = 0x07;
                                                            }
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            downloadstatus = true;

                                                            if ((cmdint == 29) || cmdint == 38) {
                                                                log("*******", "936");
                                                                Message msg1 = mHandler.obtainMessage();
                                                                msg1.what = 1;

                                                                Bundle reb = new Bundle();
                                                                reb.putByteArray("TX", value);
                                                                msg1.setData(reb);

                                                                mHandler.sendMessage(msg1);

                                                                longerbool = true;
                                                                fileOffset = 0;
                                                                dlloopcount = 0;
                                                                if (cmdint == 38) {
                                                                    cmdint = 39;
                                                                } else {
                                                                    cmdint = 34;
                                                                }
                                                            } else if (cmdint == 30 || cmdint == 43) {

                                                                log("*******", "955");

                                                                longerbool = true;
                                                                fileOffset = 0;
                                                                dlloopcount = 0;
                                                                if (cmdint == 43) {
                                                                    cmdint = 44;
                                                                } else {
                                                                    cmdint = 35;
                                                                }
                                                            }
                                                            longerbool = true;
                                                            break;

                                                        // End of a transfer: code 0x12 after a trial send,
                                                        // 0x08 otherwise. Keep-alives resume and cmdint goes
                                                        // idle. Message 17 then decides whether the .bmp
                                                        // part follows or the transfer is reported done.
                                                        case 8:
                                                        case 32:
                                                        case 42:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            if (cmdint == 42) {
                                                                value[1] = 0x12;
                                                            } else {
                                                                value[1] = 0x08;
                                                            }
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            downloadstatus = false;
                                                            longerbool = true;

                                                            cmdint = 0;
                                                            mHandler.sendEmptyMessage(17);
                                                            break;

                                                        case 9:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x09;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        // Frame-per-tick .dat sender paced at 40 ms. Stage 0
                                                        // sends 0xC4, 0x0A, programpage, a little-endian
                                                        // 16-bit length of file plus 6, and 15 file bytes.
                                                        // Later stages send up to 20 file bytes, and the
                                                        // running XOR follows the last data byte when there
                                                        // is room. Example: a 30-byte file gives a 20-byte
                                                        // header frame, then a 16-byte frame of 15 data
                                                        // bytes plus the checksum.
                                                        case 10://download .Dat
                                                        {
                                                            int k;
                                                            File f = new File(filename_dat);

                                                            // Once the file is consumed, each tick is counted;
                                                            // after 15 ticks without an acknowledgement the end
                                                            // command 32 is scheduled.
                                                            if (fileOffset >= f.length()) {
                                                                dlloopcount++;
                                                                if (dlloopcount > 15) {
                                                                    cmdint = 32;
                                                                }
                                                                longerbool = true;

                                                            } else {
                                                                long datlen = f.length() + 6;

                                                                if ((datlen - (fileOffset + 5)) < 20) {
                                                                    value = new byte[(int) (datlen - (fileOffset + 5))];
                                                                } else {
                                                                    value = new byte[20];
                                                                }

                                                                Arrays.fill(value, (byte) 0);

                                                                byte[] packet;

                                                                int x;

                                                                if (stage == 0) {
                                                                    value[0] = (byte) 0xC4;
                                                                    value[1] = 0x0A;
                                                                    value[2] = (byte) programpage;
                                                                    value[3] = (byte) (datlen & 0xFF);
                                                                    value[4] = (byte) ((datlen >> 8) & 0xFF);
                                                                    dataChecksum = (byte) (value[0] ^ value[1] ^ value[2] ^ value[3] ^ value[4]);

                                                                    fileOffset = 0;
                                                                    stage++;
                                                                    packet = new byte[15];
                                                                    k = 5;
                                                                } else {
                                                                    stage++;

                                                                    if ((f.length() - fileOffset) < 20) {
                                                                        if ((f.length() - fileOffset) == 0) {
                                                                            packet = new byte[1];
                                                                        } else {
                                                                            packet = new byte[(int) (f.length() - fileOffset)];
                                                                        }
                                                                    } else {
                                                                        packet = new byte[20];
                                                                    }
                                                                    k = 0;
                                                                }

                                                                Arrays.fill(packet, (byte) 0);
                                                                if (fileOffset < f.length()) {
                                                                    try {
                                                                        final BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f));
                                                                        reader.skip(fileOffset);
                                                                        try {
                                                                            reader.read(packet, 0, packet.length);
                                                                        } catch (IOException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        reader.close();
                                                                    } catch (IOException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    x = 0;
                                                                    while (k < 20) {
                                                                        value[k] = packet[x];
                                                                        dataChecksum ^= value[k];
                                                                        fileOffset++;

                                                                        if (fileOffset >= f.length()) {
                                                                            break;
                                                                        }
                                                                        k++;
                                                                        x++;
                                                                    }

                                                                    if (fileOffset >= f.length()) {
                                                                        // Only a frame with room left gets the checksum
                                                                        // appended, and dlloopcount restarts for the
                                                                        // acknowledgement wait.
                                                                        if (k < 19) {
                                                                            k++;
                                                                            value[k] = dataChecksum;
                                                                            dlloopcount = 0;
                                                                        }
                                                                    }


                                                                } else {
                                                                    value[k] = dataChecksum;
                                                                    dlloopcount = 0;
                                                                }

                                                                if (gattstatus)
                                                                    mService.writeRXCharacteristic(value);
                                                                longerbool = false;

                                                                mHandler.sendEmptyMessage(5);

                                                            }
                                                        }
                                                        break;

                                                        // Bulk .dat sender: the whole file goes out in this
                                                        // single tick, as 20-byte frames spaced by rate ms.
                                                        // The first frame is 0xC4, 0x0A, programpage, a
                                                        // little-endian 16-bit length of file plus 6, and 15
                                                        // file bytes. Example: a 42-byte file sends the
                                                        // header plus 15 bytes, then 20 bytes, then an
                                                        // 8-byte frame of 7 bytes plus the XOR checksum.
                                                        case 11://download .Dat
                                                        case 40: {
                                                            File f = new File(filename_dat);
                                                            byte checksum;
                                                            int m, k = 0;
                                                            int number;
                                                            int limit = 20;
                                                            byte[] packet;

                                                            long datlen;
                                                            value = new byte[20];
                                                            Arrays.fill(value, (byte) 0);

                                                            datlen = f.length() + 6;

                                                            value[0] = (byte) 0xC4;
                                                            value[1] = 0x0A;
                                                            value[2] = (byte) programpage;
                                                            value[3] = (byte) (datlen & 0xFF);
                                                            value[4] = (byte) ((datlen >> 8) & 0xFF);
                                                            checksum = (byte) (value[0] ^ value[1] ^ value[2] ^ value[3] ^ value[4]);

                                                            fileOffset = 0;
                                                            k = 5;
                                                            number = 15;

                                                            // The loop stops if GATT drops, and each pass packs
                                                            // one frame. When fewer than 20 bytes remain, the
                                                            // last frame gets one extra byte for the checksum.
                                                            // When exactly 20 remain, the full frame is written
                                                            // here and the checksum goes out alone afterwards.
                                                            while (gattstatus) {
                                                                if (k == 0) {
                                                                    if (fileOffset + number >= f.length()) {
                                                                        number = (int) (f.length() - fileOffset);
                                                                        if (number < 20) {
                                                                            value = new byte[number + 1];
                                                                        } else {
                                                                            value = new byte[number];
                                                                        }
                                                                        Arrays.fill(value, (byte) 0);
                                                                        limit = number;
                                                                    } else {
                                                                        value = new byte[number];
                                                                        Arrays.fill(value, (byte) 0);
                                                                    }
                                                                }

                                                                packet = new byte[number];
                                                                Arrays.fill(packet, (byte) 0);

                                                                try {
                                                                    final BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f));
                                                                    reader.skip(fileOffset);
                                                                    reader.read(packet, 0, number);
                                                                    reader.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                m = 0;

                                                                while (k < limit) {
                                                                    value[k] = packet[m];
                                                                    checksum ^= value[k];
                                                                    fileOffset++;

                                                                    if (fileOffset >= f.length()) {
                                                                        break;
                                                                    }
                                                                    k++;
                                                                    m++;
                                                                }

                                                                if (fileOffset < f.length()) {
                                                                    if (!gattstatus)
                                                                        break;
                                                                    mService.writeRXCharacteristic(value);
                                                                    try {
                                                                        Thread.sleep(rate);
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    number = 20;
                                                                    k = 0;
                                                                    continue;
                                                                } else {
                                                                    if (k == 19) {
                                                                        if (!gattstatus)
                                                                            break;
                                                                        mService.writeRXCharacteristic(value);
                                                                        try {
                                                                            Thread.sleep(rate);
                                                                        } catch (InterruptedException e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                        value = new byte[1];
                                                                        Arrays.fill(value, (byte) 0);
                                                                        value[0] = checksum;
                                                                    } else {
                                                                        k++;
                                                                        value[k] = checksum;
                                                                    }
                                                                }

                                                                break;
                                                            }


                                                            if (gattstatus)
                                                                mService.writeRXCharacteristic(value);

                                                            // Next comes the acknowledgement wait, 41 on the
                                                            // trial path and 31 otherwise, starting with a 1000
                                                            // ms wait.
                                                            longerbool = true;
                                                            if (cmdint == 40) {
                                                                cmdint = 41;
                                                            } else {
                                                                cmdint = 31;
                                                            }

                                                            break;
                                                        }

                                                        case 12:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x0C;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        case 13:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x0D;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        case 14:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x0E;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            break;

                                                        case 15:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x0F;
                                                            value[2] = (byte) programpage;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        // Commands 16 and 27 send 0xC3 0xDD 0x00, after
                                                        // which the worker posts message 7, so no reply is
                                                        // awaited.
                                                        case 16:
                                                        case 27:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = (byte) 0xDD;
                                                            value[2] = 0x00;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            longerbool = true;
                                                            cmdint = 0;
                                                            break;

                                                        case 17:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x11;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        case 18:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x12;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            dlloopcount = 0;
                                                            cmdint = 33;
                                                            break;

                                                        // Requests the 23-byte usage reply. The buffer is
                                                        // allocated and zeroed, and bool_0X13 set, before
                                                        // the frame goes out, so the first reply chunk
                                                        // already has somewhere to land.
                                                        case 19:
                                                            usageReply = new byte[23];
                                                            Arrays.fill(usageReply, (byte) 0);
                                                            bool_0X13 = true;
                                                            bool_0X14 = false;
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x13;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            longerbool = true;
                                                            break;

                                                        case 20:
                                                            if (bl_is_chair_on) {
                                                                bl_is_chair_on = true;
                                                            } else {
                                                                bl_is_chair_on = false;
                                                            }

                                                            // Requests the 37-byte usage reply the same way with
                                                            // bool_0X14; the literal 0x014 is simply 0x14.
                                                            usageReply = new byte[37];
                                                            Arrays.fill(usageReply, (byte) 0);
                                                            bool_0X13 = false;
                                                            bool_0X14 = true;
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x014;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            longerbool = true;
                                                            break;

                                                        case 21:       //first time set bt and need to pair
                                                            // Sent only while the last status frame had bit 0x20
                                                            // and no pairing is under way. startpairing then
                                                            // suppresses keep-alives until message 2 handles the
                                                            // one-byte answer.
                                                            if (btlebool) {

                                                                if (!startpairing) {
                                                                    if (!pairstatus) {

                                                                        value = new byte[4];
                                                                        Arrays.fill(value, (byte) 0);
                                                                        value[0] = (byte) 0xC3;
                                                                        value[1] = 0x15;
                                                                        value[2] = (byte) 0xFF;
                                                                        value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                                        mService.writeRXCharacteristic(value);
                                                                        startpairing = true;
                                                                    }
                                                                }
                                                            }
                                                            break;

                                                        case 22:       //cancel pairing
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x16;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            // Besides sending the frame, this sets clear_bool so
                                                            // the next status frame with bit 0x20 clear deletes
                                                            // the saved chair.
                                                            clear_bool = true;
                                                            break;

                                                        case 23:       //open pairing
                                                            bl_is_chair_on = true;
                                                            // Open pairing is a 7-byte frame whose last byte is
                                                            // the XOR of the first six. It chains directly into
                                                            // close pairing, command 24, on the next tick.
                                                            value = new byte[7];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC0;
                                                            value[1] = (byte) 0x00;
                                                            value[2] = (byte) 0x00;
                                                            value[3] = (byte) 0x00;
                                                            value[4] = (byte) 0x00;
                                                            value[5] = (byte) 0x10;
                                                            value[6] = (byte) ((value[0] ^ value[1] ^ value[2] ^ value[3] ^ value[4] ^ value[5]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            longerbool = true;
                                                            cmdint = 24;
                                                            break;

                                                        case 24:        //close pairing
                                                            value = new byte[7];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC2;
                                                            value[1] = (byte) 0x00;
                                                            value[2] = (byte) 0x00;
                                                            value[3] = (byte) 0x00;
                                                            value[4] = (byte) 0x00;
                                                            value[5] = (byte) 0x10;
                                                            value[6] = (byte) ((value[0] ^ value[1] ^ value[2] ^ value[3] ^ value[4] ^ value[5]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            longerbool = true;
                                                            // After close pairing the worker goes idle, and
                                                            // saveBtToDb stores this chair 500 ms later.
                                                            cmdint = 0;

                                                            sendbool = false;
                                                            delayHandler.postDelayed(saveBtToDb, 500);

                                                            break;

                                                        case 26:        //get firmware version
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = (byte) 0xCC;
                                                            value[2] = (byte) 0x00;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            longerbool = true;
                                                            cmdint = 0;
                                                            // Lets message 2 recognise the 4-byte answer to the
                                                            // version request.
                                                            getverion_boolean = true;
                                                            break;

                                                        // Bulk .bmp sender, sending the whole file in one
                                                        // tick. The first frame is 0xC1, 0x0B, programpage,
                                                        // a little-endian 32-bit length of file plus 8, and
                                                        // 13 file bytes. Then come 20-byte frames spaced by
                                                        // rate ms, with the checksum handled as in the .dat
                                                        // sender. File bytes are counted in blocks of 2048,
                                                        // with a 300 ms pause after each block.
                                                        case 28:
                                                        case 45: {    //download .BMP single file to chair
                                                            File f = new File(filename_dat);
                                                            byte checksum;
                                                            int m, k = 0;
                                                            int number, limit;
                                                            int sentInBlock = 0;
                                                            byte[] packet;

                                                            long datlen;
                                                            value = new byte[20];
                                                            Arrays.fill(value, (byte) 0);

                                                            datlen = f.length() + 8;

                                                            value[0] = (byte) 0xC1;
                                                            value[1] = 0x0B;
                                                            value[2] = (byte) programpage;

                                                            value[3] = (byte) (datlen & 0xFF);
                                                            value[4] = (byte) ((datlen >> 8) & 0xFF);
                                                            value[5] = (byte) ((datlen >> 16) & 0xFF);
                                                            value[6] = (byte) ((datlen >> 24) & 0xFF);

                                                            checksum = (byte) (value[0] ^ value[1] ^ value[2] ^ value[3] ^ value[4] ^ value[5] ^ value[6]);

                                                            fileOffset = 0;
                                                            k = 7;
                                                            number = 13;

                                                            while (gattstatus) {
                                                                // at most 2048 bytes per block
                                                                if ((sentInBlock + number) > (0x800)) {
                                                                    // A frame that would cross the block edge is
                                                                    // shortened to fit. Example: after the 13-byte
                                                                    // header frame and 101 frames of 20, the block holds
                                                                    // 2033 bytes, so the next frame carries 15 bytes to
                                                                    // reach 2048 and the pause follows.
                                                                    limit = (2048 - sentInBlock);
                                                                    number = limit;
                                                                } else {
                                                                    limit = 20;
                                                                }

                                                                if (k == 0) {
                                                                    if (fileOffset + number >= f.length()) {
                                                                        limit = (int) (f.length() - fileOffset);
                                                                        if (limit < 20) {
                                                                            value = new byte[limit + 1];
                                                                        } else {
                                                                            value = new byte[limit];
                                                                        }
                                                                        Arrays.fill(value, (byte) 0);
                                                                        number = limit;
                                                                    } else {
                                                                        value = new byte[number];
                                                                        Arrays.fill(value, (byte) 0);
                                                                    }
                                                                }

                                                                packet = new byte[number];
                                                                Arrays.fill(packet, (byte) 0);

                                                                try {
                                                                    final BufferedInputStream reader = new BufferedInputStream(new FileInputStream(f));
                                                                    reader.skip(fileOffset);
                                                                    reader.read(packet, 0, number);
                                                                    reader.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                m = 0;

                                                                while (k < limit) {
                                                                    value[k] = packet[m];
                                                                    checksum ^= value[k];
                                                                    fileOffset++;

                                                                    if (fileOffset >= f.length()) {
                                                                        break;
                                                                    }
                                                                    k++;
                                                                    m++;
                                                                }

                                                                if (fileOffset < f.length()) {
                                                                    if (!gattstatus)
                                                                        break;
                                                                    if (mService != null) {
                                                                        mService.writeRXCharacteristic(value);
                                                                        try {
                                                                            Thread.sleep(rate);
                                                                        } catch (InterruptedException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        sentInBlock += number;
                                                                        if (sentInBlock >= 2048) {
                                                                            try {
                                                                                Thread.sleep(300);
                                                                            } catch (InterruptedException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            sentInBlock = 0;
                                                                        }
                                                                        number = 20;
                                                                        k = 0;
                                                                        continue;
                                                                    } else {
                                                                        // Losing UartService mid-file resets all flags
                                                                        // through message 4 and ends the worker thread
                                                                        // entirely.
                                                                        Timber.e("case 28: mService is null");
                                                                        mHandler.sendEmptyMessage(4);

                                                                        break threadLoop;
                                                                    }
                                                                } else {
                                                                    if (k == 19) {
                                                                        if (!gattstatus)
                                                                            break;
                                                                        mService.writeRXCharacteristic(value);
                                                                        try {
                                                                            Thread.sleep(rate);
                                                                        } catch (InterruptedException e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                        value = new byte[1];
                                                                        Arrays.fill(value, (byte) 0);
                                                                        value[0] = checksum;
                                                                    } else {
                                                                        k++;
                                                                        value[k] = checksum;
                                                                    }
                                                                }

                                                                break;
                                                            }

                                                            // Writes the final frame, then waits 100 ms before
                                                            // entering acknowledgement state 41 or 31.
                                                            if (gattstatus)
                                                                mService.writeRXCharacteristic(value);
                                                            try {
                                                                Thread.sleep(100);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            longerbool = true;

                                                            if (cmdint == 45) {
                                                                cmdint = 41;
                                                            } else {
                                                                cmdint = 31;
                                                            }
                                                            break;
                                                        }

                                                        // Waits for the 0x06 acknowledgement that message 2
                                                        // handles. Once the file is consumed, each tick
                                                        // counts. After 10 ticks the download is marked
                                                        // failed and the end command, 42 or 32, is
                                                        // scheduled; with 1000 ms waits that takes about 11
                                                        // seconds.
                                                        case 31:
                                                        case 41: {
                                                            File f1 = new File(filename_dat);

                                                            if (fileOffset >= f1.length()) {
                                                                dlloopcount++;
                                                                if (dlloopcount > 10) {
                                                                    download_chair_successful_bool = false;
                                                                    if (cmdint == 41) {
                                                                        cmdint = 42;
                                                                    } else {
                                                                        cmdint = 32;
                                                                    }
                                                                }
                                                                longerbool = true;

                                                            }
                                                        }
                                                        break;

                                                        // Generic reply wait: after six ticks with no
                                                        // one-byte reply, the state returns to idle.
                                                        case 33:
                                                            dlloopcount++;
                                                            if (dlloopcount > 5) {
                                                                cmdint = 0;
                                                            }
                                                            longerbool = true;
                                                            break;

                                                        // Wait after a .dat transfer start; after six ticks
                                                        // the bulk .dat send begins anyway.
                                                        case 34:
                                                        case 39:
                                                            dlloopcount++;
                                                            if (dlloopcount > 5) {
                                                                if (cmdint == 39) {
                                                                    cmdint = 40;
                                                                } else {
                                                                    cmdint = 11;
                                                                }
                                                            }
                                                            longerbool = true;
                                                            break;

                                                        // Wait after a .bmp transfer start; after eleven
                                                        // ticks the bulk .bmp send begins anyway.
                                                        case 35:
                                                        case 44:
                                                            dlloopcount++;
                                                            if (dlloopcount > 10) {
                                                                if (cmdint == 44) {
                                                                    cmdint = 45;
                                                                } else {
                                                                    cmdint = 28;
                                                                }
                                                            }
                                                            longerbool = true;
                                                            break;

                                                        // Frame-per-run .bmp sender. send_packet_0 is posted
                                                        // once to the main thread, and this worker thread
                                                        // polls fileOffset every 100 ms until the file is
                                                        // consumed. The acknowledgement state 31 follows.
                                                        case 36://download .BMP
                                                        {
                                                            File f = new File(filename_dat);

                                                            fileOffset = 0;
                                                            bytesWritten = 0;

                                                            delayHandler.postDelayed(send_packet_0, 100);
                                                            while (fileOffset < f.length()) {
                                                                mHandler.sendEmptyMessage(5);
                                                                try {
                                                                    Thread.sleep(100);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            try {
                                                                Thread.sleep(100);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }

                                                            longerbool = true;
                                                            cmdint = 31;
                                                        }
                                                        break;

                                                        case 37:
                                                        {
                                                            File f = new File(filename_dat);

                                                            // An acknowledgement wait like 31, except that it
                                                            // allows 20 ticks and does not mark a failure.
                                                            if (fileOffset >= f.length()) {
                                                                dlloopcount++;
                                                                if (dlloopcount > 20) {
                                                                    cmdint = 32;
                                                                }
                                                                longerbool = true;

                                                            }
                                                        }
                                                        break;

                                                        // Commands 50 and 51 send the trial start and end
                                                        // codes without the state chain; 51 also triggers
                                                        // message 17.
                                                        case 50:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x11;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            downloadstatus = true;
                                                            longerbool = true;
                                                            break;

                                                        case 51:
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            value[1] = 0x12;
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            downloadstatus = false;
                                                            longerbool = true;
                                                            cmdint = 0;
                                                            mHandler.sendEmptyMessage(17);
                                                            break;
                                                    }
                                                    // One-shot commands return to idle here. The listed
                                                    // states keep cmdint because they chain, wait, or
                                                    // have just been set up. Example: after command 19
                                                    // cmdint is 0, so sendbool clears below and
                                                    // keep-alives resume.
                                                    if (cmdint != 10 && cmdint != 11 && cmdint != 28 && cmdint != 32 && cmdint != 33 && cmdint != 34 && cmdint != 35 && cmdint != 29 && cmdint != 30 && cmdint != 31 && cmdint != 23 && cmdint != 24 && cmdint != 16 && cmdint != 38 && cmdint != 39 && cmdint != 40 && cmdint != 41 && cmdint != 42 && cmdint != 43 && cmdint != 44 && cmdint != 45) {
                                                        cmdint = 0;
                                                    }
                                                }
                                                // The echo to mHandler and txsend are set in two
                                                // cases: after a keep-alive outside a transfer, or
                                                // after a command frame during a transfer. The
                                                // second case is skipped while waiting for the final
                                                // ack or already counting ticks. Neither case
                                                // applies during first-time pairing.
                                                if (((!downloadstatus) || (downloadstatus && sendbool && cmdint != 31 && cmdint != 41 && dlloopcount == 0)) && !startpairing) {
                                                    // A 0xC3 0xDD 0x00 frame gets message 7, which
                                                    // clears txsend, so the worker does not wait on it.
                                                    if (value != null && value[0] == (byte) 0xC3 && value[1] == (byte) 0xDD && value[2] == 0x00) {
                                                        mHandler.sendEmptyMessage(7);
                                                    } else if (cmdint != 33 && cmdint != 34 && cmdint != 35 && cmdint != 39 && cmdint != 44) {
                                                        if (!str_screen_name.equalsIgnoreCase("programs_download_list")) {
                                                            Message msg1 = mHandler.obtainMessage();
                                                            msg1.what = 1;
                                                            Bundle reb = new Bundle();
                                                            reb.putByteArray("TX", value);
                                                            msg1.setData(reb);
                                                            mHandler.sendMessage(msg1);
                                                        } else {    //programs_download_list
                                                            value = new byte[4];
                                                            Arrays.fill(value, (byte) 0);
                                                            value[0] = (byte) 0xC3;
                                                            if (cmdint == 38 || cmdint == 43) {
                                                                value[1] = 0x11;
                                                            } else {
                                                                value[1] = 0x07;
                                                            }
                                                            value[2] = (byte) 0xFF;
                                                            value[3] = (byte) ((value[0] ^ value[1] ^ value[2]) & 0xFF);
                                                            mService.writeRXCharacteristic(value);
                                                            downloadstatus = true;

                                                            if ((cmdint == 29) || cmdint == 38) {
                                                                log("*******", "936");
                                                                Message msg1 = mHandler.obtainMessage();
                                                                msg1.what = 1;

                                                                Bundle reb = new Bundle();
                                                                reb.putByteArray("TX", value);
                                                                msg1.setData(reb);

                                                                mHandler.sendMessage(msg1);

                                                                longerbool = true;
                                                                fileOffset = 0;
                                                                dlloopcount = 0;
                                                                if (cmdint == 38) {
                                                                    cmdint = 39;
                                                                } else {
                                                                    cmdint = 34;
                                                                }
                                                            } else if (cmdint == 30 || cmdint == 43) {

                                                                log("*******", "955");

                                                                longerbool = true;
                                                                fileOffset = 0;
                                                                dlloopcount = 0;
                                                                if (cmdint == 43) {
                                                                    cmdint = 44;
                                                                } else {
                                                                    cmdint = 35;
                                                                }
                                                            }
                                                            longerbool = true;
                                                        }
                                                    }

                                                    // Blocks the next send until message 2, 3, 6 or 7,
                                                    // or the following tick, clears it.
                                                    txsend = true;

                                                    // With nothing pending, sendbool clears so
                                                    // keep-alives and status-frame parsing resume.
                                                    if (cmdint == 0)
                                                        sendbool = false;
                                                }

                                            } else {
                                                txsend = false;
                                                if (mService != null)
                                                    mService.getStatus();
                                            }

                                        }

                                    }
                                    // The worker ends in three cases: UartService is gone, its
                                    // state drops to 0 or below, or queued command 22 breaks the
                                    // loop. Message 4 then resets all state.
                                    mHandler.sendEmptyMessage(4);
                                }


                            }).start();
                        }

                    }


                }

                break;

                // Message 13 comes from the scan callback. It connects automatically when the
                // advertised address matches a saved chair and the scan is still running; clearing
                // mScanning here also stops the scan timeout from reporting. Two seconds after the
                // connect request, commands 19 and then 20 are queued to read usage.
                case 13: {
                    Bundle reb = msg.getData();
                    String str_address = reb.getString("addstring");

                    for (BT_Details bt : lbt_details) {
                        if (bt.getAddress().compareTo(str_address) == 0) {

                            if (mScanning) {
                                mScanning = false;
                                mBtAdapter.stopLeScan(mLeScanCallback);

                                int _rssi = devRssiValues.get(bt.getAddress());
                                //connect device
                                Message msg11 = mHandler.obtainMessage();

                                msg11.what = 11;

                                Bundle reb23 = new Bundle();
                                reb23.putString("Address", bt.getAddress());
                                reb23.putString("Name", bt.getName());
                                reb23.putInt("RSSI", _rssi);

                                msg11.setData(reb23);
                                mHandler.sendMessage(msg11);

                                log("*******" , " " + String.format("RSSI::%d", _rssi));
                                first_time_pairing_request = false;
                                btCmdHandler.handlePairingProgress();
                                AppSetting.setChairBtName(CommandService.this,"uLove");
                                AppSetting.setChairBtAddress(CommandService.this,bt.getName());
                                log("pairing_progress", "2251 : ll_pairing_progress : visible");
                                bt_dc_refreshed = false;
                                mHandler.postDelayed(()-> {
                                    synchronized (cmdQueue) {
                                        cmdQueue.add(19);
                                        cmdQueue.add(20);
                                    }
                                }, 2000);

                                bl_first_time_pairing = true;
                            }
                            break;
                        }
                    }
                }
                break;

                case 14: {
                    Bundle reb = msg.getData();
                    byte[] VRdata = reb.getByteArray("VR");

                    byte[] CmdVR = Arrays.copyOf(VRdata, VRdata.length);

                    StringBuilder sb = new StringBuilder(VRdata.length * 2);
                    for (byte b : VRdata) {
                        sb.append(String.format("%02X", b));
                    }

                }
                break;

                // Message 17 follows an end command and links the two halves of a program
                // transfer. After the .dat part hide_dialog_device_to_chair is false, so the .bmp
                // file stored in AppSetting is sent next on the same trial or normal path. After
                // the .bmp part it is true, so handleProgramTransferSuccessfully is called and the
                // stored transfer setting is cleared. The trial status is updated only when a
                // trial download kept its success flag.
                case 17: {
                    log("device_to_chair", "hide_dialog_device_to_chair : "+ hide_dialog_device_to_chair);
                    if(!download_chair_successful_bool){
                        log("DOWNLOAD", "Download to chair unsuccessful! ");
                    }
                    if(hide_dialog_device_to_chair){
                        if(download_chair_successful_bool && download_chair_trial_bool){
                            btCmdHandler.updateTrialStatus();
                        }
                        btCmdHandler.handleProgramTransferSuccessfully();
                        pg_not_sent_successfully = false;
                        AppSetting.setIsTransfer(CommandService.this,"");
                    }else{
                        String str_filepath = AppSetting.getProgramNotSendBmpPath(CommandService.this);
                        if(download_chair_trial_bool) {
                            onTransferTrialBmpFile(str_filepath);
                        }else {
                            onTransferBmpFile(str_filepath);
                        }
                    }
                }
                break;

                // Message 18 schedules the version request, command 26. While another command is
                // pending, it retries every 500 ms through resendgetversion.
                case 18: {
                    if (sendbool) {
                        delayHandler.postDelayed(resendgetversion, 500);
                    } else {
                        cmdint = 26;
                        sendbool = true;
                    }
                }
                break;
            }

        }
    };

    /**
     * Debug-level log without a tag.
     */
    public void log(String message){
        Timber.d(message);
    }
    
    /**
     * Logs at error level under the given tag, whatever the message's actual severity.
     */
    public void log(String tag, String message){
        Timber.tag(tag).e(message);
    }

    /**
     * Starts first-time pairing with a chosen chair: it records the chair's name in AppSetting,
     * marks the request as first-time, and queues message 11 to connect. cmdint is set to 21 but
     * sendbool is not, so nothing is sent until a status frame with bit 0x20 chooses the command.
     */
    public void onPairingProgress(String str_address, int rssipercentage) {

        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(str_address);
        String str_name = mDevice.getName();

        cmdint = 21;

        Message msg = mHandler.obtainMessage();
        msg.what = 11;

        Bundle reb = new Bundle();
        reb.putString("Address", str_address);
        reb.putString("Name", str_name);
        reb.putInt("RSSI", rssipercentage);

        msg.setData(reb);

        AppSetting.setChairBtName(CommandService.this,"uLove");
        AppSetting.setChairBtAddress(CommandService.this,str_name);
        bl_old_chair_pairing = false;
        first_time_pairing_request = true;

        mHandler.sendMessage(msg);

    }

    /**
     * Begins the two-step bitmap read. Command 14 asks for the .bmp bitmap; message 2 then queues
     * command 1 for the .dat bitmap and finally hands both lists to btCmdHandler.
     */
    public void onReadAllUiLoadStatus(){
        bl_check_all_bmp_files = true;
        cmdint = 14;
        sendbool = true;
        bl_all_pg_status_read = true;
        bl_status_read = false;
        isWaitingAllUiLoadStatus = true;
    }

    /**
     * Ends a pairing attempt. It drops the link, through endapp if first-time pairing had started,
     * and reports failure unless that report is suppressed.
     */
    public void onTimerFinish() {
        bt_dc_refreshed = true;
        if (mDevice != null) {
            if (mService != null) {
                if (startpairing) {
                    startpairing = false;
                    delayHandler.postDelayed(endapp, 500);
                } else {
                    mService.disconnect();
                }
            }

        }
        if (_bl_need_to_show_bt_disconnect) {
            btCmdHandler.handlePairingUnsuccessful();
        }
    }

    /**
     * Cancels by queueing 22, which the worker accepts even with a command pending. The next tick
     * that may send ends the worker loop, and message 4 resets state. Setting sendbool stops
     * keep-alives in the meantime.
     */
    public void onPairingUnsuccessfulCancel() {
        synchronized (cmdQueue) {
            cmdQueue.add(22);
        }
        sendbool = true;
    }

    public void onPairingUnsuccessfulTryAgain() {
        onTryAgain();
    }

    /**
     * Clears the second-time flag and disconnects so pairing can start again. During first-time
     * pairing the disconnect goes through endapp after 500 ms.
     */
    private void onTryAgain(){
        _bl_umagic_pairing_second_time = false;
        if (mDevice != null) {
            if (startpairing) {
                startpairing = false;
                delayHandler.postDelayed(endapp, 500);
            } else {
                if(mService!=null) {
                    mService.disconnect();
                }
            }
        }
    }

    /**
     * Hides the disconnect prompt and sends the cancel-pairing frame once. clear_bool then makes
     * the next status frame with bit 0x20 clear remove the saved chair.
     */
    public void onPairingLater() {
        _bl_need_to_show_bt_disconnect = false;
        cmdint = 22;
        sendbool = true;
    }

    /**
     * Starts the normal .dat transfer at state 29. The success flag starts true, and only failures
     * clear it. hide_dialog_device_to_chair false makes message 17 continue with the .bmp part.
     * filename_dat and fileOffset are set here because every transfer state reads them.
     */
    public void onTransferDatFile(String str_dat_file_path) {
        hide_dialog_device_to_chair = false;
        download_chair_successful_bool = true;
        download_chair_trial_bool = false;
        filename_dat = str_dat_file_path;
        synchronized (this) {
            synchronized (this) {
                stage = 0;
                cmdint = 29;
                sendbool = true;
                dlloopcount = 0;
                fileOffset = 0;
            }
        }
    }

    /**
     * Same as onTransferDatFile but on the trial path, state 38. It ends with a different end
     * command, and its success updates the trial status in message 17.
     */
    public void onTransferTrialDatFile(String str_dat_file_path) {
        hide_dialog_device_to_chair = false;
        download_chair_successful_bool = true;
        download_chair_trial_bool = true;
        filename_dat = str_dat_file_path;
        synchronized (this) {
            synchronized (this) {
                stage = 0;
                cmdint = 38;
                sendbool = true;
                dlloopcount = 0;
                fileOffset = 0;
            }
        }
    }

    /**
     * Starts the .bmp part at state 30. hide_dialog_device_to_chair true makes message 17 report
     * completion afterwards. The success flag is left as the .dat part set it.
     */
    public void onTransferBmpFile(String str_bmp_file_path) {
        hide_dialog_device_to_chair = true;
        filename_dat = str_bmp_file_path;
        synchronized (this) {
            synchronized (this) {
                stage = 0;
                cmdint = 30;
                sendbool = true;
                dlloopcount = 0;
                fileOffset = 0;
            }
        }
    }

    /**
     * Starts the trial .bmp part at state 43; it ends through state 42.
     */
    public void onTransferTrialBmpFile(String str_bmp_file_path) {
        hide_dialog_device_to_chair = true;
        filename_dat = str_bmp_file_path;
        synchronized (this) {
            synchronized (this) {
                stage = 0;
                cmdint = 43;
                sendbool = true;
                dlloopcount = 0;
                fileOffset = 0;
            }
        }
    }

    /**
     * The page goes into byte 2 of transfer headers and of commands 2 and 15, so it must be set
     * before a transfer starts.
     */
    public void onUpdateProgramPage(int pid){
        programpage = pid;
    }

    /**
     * Returns true when no saved row's address contains sAddr, using a substring match on column
     * 2. With rssi -1 it only reads. Otherwise a missing address is inserted with name and RSSI
     * while parabool is set, and the new row is read back by id and appended to lbt_details, so
     * the list mirrors the table.
     */
    public boolean checkforfirsttime(String sAddr, String sName, int rssi) {

        boolean first = true;
        String savedAddress = "";

        SQLiteHelper dbhelper = new SQLiteHelper(this);
        SQLiteDatabase database = dbhelper.getWritableDatabase();
        Cursor c;

        c = database.query(BLEEntry.TABLE_NAME, BLEEntry.allColumns, null, null, null, null, null);

        c.moveToFirst();
        while (!c.isAfterLast()) {

            savedAddress = ((c.getString(2)));

            if (savedAddress.contains(sAddr)) {
                first = false;
                break;

            }
            c.moveToNext();

        }

        c.close();
        c = null;

        if (rssi == -1) {
            database.close();
            return first;
        }

        if (first && parabool) {

            ContentValues values = new ContentValues();
            values.put(BLEEntry.COLUMN_NAME_GIVEN_ID, sName);
            values.put(BLEEntry.COLUMN_NAME_ADDRESS, sAddr);
            values.put(BLEEntry.COLUMN_NAME_RSSI, rssi);

            long insertId = database.insert(BLEEntry.TABLE_NAME, null, values);
            Cursor cursor = database.query(BLEEntry.TABLE_NAME, BLEEntry.allColumns, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            lbt_details.add(cursorToBTDetail(cursor));
            cursor.close();
        }

        database.close();
        return first;

    }



    /**
     * Maps a row by position as id, name, address and RSSI, which relies on BLEEntry.allColumns
     * listing the columns in that order.
     */
    private BT_Details cursorToBTDetail(Cursor cursor) {
        BT_Details det = new BT_Details();
        det.setId(cursor.getLong(0));
        det.setName(cursor.getString(1));
        det.setAddress(cursor.getString(2));
        det.setRssi(cursor.getInt(3));
        return det;
    }

    /**
     * Deletes the row by id only; callers remove the entry from lbt_details themselves.
     */
    public void deleteBTDetail(BT_Details detail) {
        long id = detail.getId();
        SQLiteHelper dbhelper = new SQLiteHelper(this);
        SQLiteDatabase database = dbhelper.getWritableDatabase();
        database.delete(BLEEntry.TABLE_NAME, "_id = " + id, null);
        database.close();
    }

    /**
     * Removes entries through the iterator so the list can shrink while it is being walked; each
     * row is deleted from the table first.
     */
    public void deleteAllBTDetail() {

        Iterator<BT_Details> iterator = lbt_details.iterator();
        while (iterator.hasNext()) {
            BT_Details bt = iterator.next();

            deleteBTDetail(bt);
            iterator.remove();
        }

    }

    /**
     * Reads every saved chair into a new list; an empty table gives an empty list.
     */
    public List<BT_Details> getAllBTDetails() {
        List<BT_Details> ls = new ArrayList<>();

        SQLiteHelper dbhelper = new SQLiteHelper(this);
        SQLiteDatabase database = dbhelper.getWritableDatabase();
        Cursor cursor = database.query(BLEEntry.TABLE_NAME, BLEEntry.allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BT_Details bt = cursorToBTDetail(cursor);
            ls.add(bt);
            cursor.moveToNext();
        }

        cursor.close();
        database.close();

        return ls;
    }

    /**
     * After a pairing success the UI either continues as a logged-in user or is asked to
     * authenticate first.
     */
    private void onPairingSuccess() {
        if(isAuthenticated()){
            btCmdHandler.handleLoggedInUser();
        }else {
            btCmdHandler.authenticate();
        }
    }

    /**
     * Counts as authenticated only with a session that exists and is valid for its threshold, and
     * a loaded user profile.
     */
    private boolean isAuthenticated(){
        CognitoSession cognitoSession = AppToken.getInstance();
        if (cognitoSession == null || !cognitoSession.isValidForThreshold() ||
                DataRepository.getUserProfile() == null) {
            return false;
        }
        return true;
    }
}
