/*
 * Scans for Bluetooth LE devices and lets the user pick one, returning its address and signal
 * strength to the activity that started this one. onResume first requires the GPS provider to be
 * on; once it is, and no scan is running, populateList resets the list, adapter and RSSI map and
 * starts a scan that stops itself after SCAN_PERIOD. Each scan result goes through addDevice,
 * which records the RSSI for every address but appends only new devices whose name contains OS868.
 * Tapping a row stops the scan and finishes with RESULT_OK. onPause cancels the timed stop and
 * halts scanning.
 */
package com.quaritec.massagechair.feature.pairing;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.frontend.home.WelcomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListActivity extends AppCompatActivity {

    /**
     * Set from the tapped device's name just before the activity finishes.
     */
    public String deviceName = "";
    /**
     * True from scan start until the timed stop or onPause; onResume checks it so that returning
     * to the screen mid-scan does not wipe the list.
     */
    private  boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;
    private DeviceAdapter deviceAdapter;
    private SwipeRefreshLayout deviceListRl;
    private int device_list_item_click_pos;
    /**
     * Latest RSSI per MAC address, overwritten on every advertisement and kept even for devices
     * that are not listed, so the row-tap lookup always finds an entry for a listed device.
     */
    private Map<String, Integer> devRssiValues;
    /**
     * Backs the adapter, so list index equals row position; replaced wholesale by populateList.
     */
    List<BluetoothDevice> deviceList;

    /**
     * Scan length in milliseconds: 20000 ms is 20 seconds.
     */
    private static final long SCAN_PERIOD = 20000;
    /**
     * Runs the delayed scan stop; scanLeDevice(false) clears everything queued on it.
     */
    private Handler handler = new Handler();


    //device list
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Every advertisement, including repeats from the same device, is passed on
                    // with its RSSI so the stored value stays current.
                    addDevice(device, rssi);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        initView();

        // Devices without Bluetooth LE get a toast and the activity is closed.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan is only started once location is on. The dialog cannot be dismissed by tapping
        // outside it, so the user must either open settings or go back to the welcome screen.
        // Coming back from settings triggers onResume again, which re-checks.
        if (!isGpsEnabled()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.enable_gps)
                    .setPositiveButton(R.string.open_gps_settings, (dialog, which) -> {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                        backToWelcomeActivity();
                    })
                    .setCancelable(false)
                    .show();
        } else if (!mScanning) {
            populateList();
        }
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A missing location service counts as GPS being off.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, DeviceListActivity.class);
    }

    private void backToWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so the welcome screen becomes the only
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> backToWelcomeActivity());

        deviceListRl = findViewById(R.id.device_list_rl);
        // Pull-to-refresh discards earlier results and starts a new scan; the spinner is hidden at
        // once rather than when the scan ends.
        deviceListRl.setOnRefreshListener(() -> {
            populateList();
            deviceListRl.setRefreshing(false);
        });
    }

    private void populateList() {
        // Fresh list, adapter and map on every call, so devices from a previous scan never carry
        // over.
        deviceList = new ArrayList<>();
        deviceAdapter = new DeviceAdapter();
        devRssiValues = new HashMap<>();

        ListView newDevicesListView = findViewById(R.id.device_list_lv);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long l) -> {
            device_list_item_click_pos = position;

            // Stopping the scan first means no callback can change deviceList while the selection
            // is being read.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            //Get deviceName of chair
            deviceName = deviceList.get(position).getName();

            //Return the selected device to the caller
            Bundle bundle = new Bundle();
            bundle.putString(BluetoothDevice.EXTRA_DEVICE, deviceList.get(
                    device_list_item_click_pos).getAddress());
            // Sends the last RSSI seen for that address, not the value from first discovery.
            bundle.putInt("RSSI", devRssiValues.get(deviceList.get(
                    device_list_item_click_pos).getAddress()));
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        scanLeDevice(true);
    }

    private void scanLeDevice(boolean enable) {
        if (enable) {

            // The stop is posted before the scan starts and fires 20 s later, clearing mScanning
            // so the next onResume may scan again. Each call posts its own stop.
            handler.postDelayed(() -> {
                mScanning = false;
                if (mBluetoothAdapter != null && mLeScanCallback != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            // Drops any pending timed stop so it cannot fire after the activity has paused.
            handler.removeCallbacksAndMessages(null);
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;
        // Stored before the name filter and duplicate check, so RSSI is updated for every address
        // seen.
        devRssiValues.put(device.getAddress(), rssi);

        // Duplicates are detected by MAC address, so a device advertising repeatedly appears once.
        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        // Only OS868 chairs are listed; anything else is treated as already present
        if (device.getName() != null && device.getName().contains("OS868")){

        }
        else{
            deviceFound = true;
        }

        // Only reached for a new device whose name is non-null and contains OS868; e.g. a second
        // advertisement from the same chair updates the RSSI but adds no row.
        if (!deviceFound) {
            deviceList.add(device);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground, so a resumed screen restarts
        // it through onResume.
        scanLeDevice(false);
    }

    /**
     * Reads deviceList directly; item IDs are simply the row positions.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int i) {
            return deviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            ViewGroup vg;

            // Reuses a recycled row when the list offers one, else inflates item_device.
            if (view != null) {
                vg = (ViewGroup) view;
            } else {
                vg = (ViewGroup) LayoutInflater.from(DeviceListActivity.this).inflate(R.layout.item_device, null);
            }

            BluetoothDevice device = deviceList.get(i);
            final TextView tvadd = vg.findViewById(R.id.address);
            final TextView tvname = vg.findViewById(R.id.name);
            String str = device.getName();

            // Names reaching the list are non-null, because addDevice admits only names containing
            // OS868. Names starting with uLove or OS868 show "uLove" in the name view, while the
            // raw device name goes into the view with id address.
            if (str.startsWith("uLove") || str.startsWith("OS868")) {
                tvname.setText("uLove");
            }

            tvadd.setText(str);
            return vg;
        }
    }
}
