package com.quaritec.massagechair.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvaren.raynetlib.RLib;

import timber.log.Timber;

/**
 * GATT client for the chair's UART service: the app writes frames to the RX characteristic and
 * the chair answers through notifications on TX. Every event goes out as a local broadcast,
 * the only place CommandService listens.
 */
public class UartService extends Service {

    /**
     * Longest wait for the previous write to be confirmed before the next frame goes out anyway.
     */
    private static final long WRITE_TIMEOUT_MS = 1000;

    /**
     * Supplies the UUIDs, state codes and action strings, so they match what the receivers compare
     * with.
     */
    private final RLib rlib = new RLib();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Guards writePending; the writer waits on it and onCharacteristicWrite wakes it.
     */
    private final Object writeLock = new Object();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * RLib state code. CommandService's worker thread polls it and stops at 0.
     */
    private volatile int mConnectionState;
    /**
     * True once notifications on TX are on, so frames written from then on can be answered.
     */
    private volatile boolean mReady;
    /**
     * Written on the Bluetooth callback thread and read by the writer thread, hence volatile.
     */
    private volatile boolean mServicesDiscovered;
    /**
     * True from a write's start until its confirmation; read and written only under writeLock.
     */
    private boolean writePending;

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Releases the GATT client so the connection does not outlive the service.
        close();
        super.onDestroy();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // RLib's codes equal BluetoothProfile's; the callback state is stored as RLib's code.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = rlib.read_state_connected();
                broadcastUpdate(rlib.read_action_gatt_connected());
                // Discovery has to finish before the RX and TX characteristics can be found.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = rlib.read_state_disconnected();
                // Both flags are cleared so writes stop until a new discovery and notification
                // setup.
                mReady = false;
                mServicesDiscovered = false;
                broadcastUpdate(rlib.read_action_gatt_disconnected());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mServicesDiscovered = true;
                broadcastUpdate(rlib.read_action_gatt_services_discovered());
            } else {
                Timber.e("onServicesDiscovered status %d", status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the notification descriptor counts; another descriptor write leaves mReady as
            // it is.
            if (status == BluetoothGatt.GATT_SUCCESS && rlib.read_cccd().equals(descriptor.getUuid())) {
                mReady = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs whatever the status, so a failed write still frees the next frame.
            synchronized (writeLock) {
                writePending = false;
                writeLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // CommandService reads the first byte without a length check, so nothing empty goes
            // out; the copy keeps a later notification from changing bytes still queued.
            if (rlib.read_tx_char_uuid().equals(characteristic.getUuid()) && value != null && value.length > 0) {
                Intent intent = new Intent(rlib.read_action_data_available());
                intent.putExtra(rlib.read_extra_data(), value.clone());
                LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
            }
        }
    };

    /**
     * Local broadcasts reach only receivers in this app's process.
     */
    private void broadcastUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * False when the device has no Bluetooth service or adapter; connect then always fails.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Timber.e("Unable to initialize BluetoothManager.");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a new GATT connection. The state is "connecting" before this returns true, because
     * the caller's worker thread starts at once and runs only while the state is above 0.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Timber.e("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Only one GATT client exists at a time; any earlier one is closed before the new one
        // opens.
        close();
        mConnectionState = rlib.read_state_connecting();
        // autoConnect false asks for a direct connection now rather than waiting for the chair to
        // appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) {
            // Put back to disconnected so the caller's worker thread does not run for a link that
            // never opened.
            mConnectionState = rlib.read_state_disconnected();
            return false;
        }
        return true;
    }

    public int getState() {
        return mConnectionState;
    }

    /**
     * Ready to write: services found and notifications on.
     */
    public boolean getStatus() {
        return mReady;
    }

    public void disconnect() {
        // Only asks the stack to disconnect; the state changes when the callback reports it, and
        // close() still has to release the client.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        // Set disconnected first, so the polling worker thread stops even when no client is open.
        mConnectionState = rlib.read_state_disconnected();
        mReady = false;
        mServicesDiscovered = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void enableTXNotification() {
        // A missing TX characteristic is told to receivers as a device without UART.
        BluetoothGattCharacteristic txChar = getCharacteristic(rlib.read_tx_char_uuid());
        if (txChar == null) {
            broadcastUpdate(rlib.read_device_does_not_support_uart());
            return;
        }
        // This only turns on local delivery; the chair starts sending after the descriptor write
        // below.
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(rlib.read_cccd());
        // With no descriptor nothing is written, so mReady never becomes true.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Called from CommandService's worker thread, often back to back. A frame waits for the
     * previous write to be confirmed, since the stack refuses a write while one is outstanding.
     */
    public void writeRXCharacteristic(byte[] value) {
        synchronized (writeLock) {
            BluetoothGatt gatt = mBluetoothGatt;
            // Before discovery (or after close) a frame has nowhere to go; that is not a
            // missing UART, which would make CommandService drop the link.
            if (gatt == null || !mServicesDiscovered) {
                return;
            }
            BluetoothGattCharacteristic rxChar = getCharacteristic(rlib.read_rx_char_uuid());
            if (rxChar == null) {
                broadcastUpdate(rlib.read_device_does_not_support_uart());
                return;
            }
            // Worked example: a frame arriving while the previous write is unconfirmed waits up to
            // 1000 ms, checking every 20 ms, then goes out anyway.
            long deadline = System.currentTimeMillis() + WRITE_TIMEOUT_MS;
            while (writePending && System.currentTimeMillis() < deadline) {
                try {
                    // wait releases writeLock, so onCharacteristicWrite can take it and clear
                    // writePending.
                    writeLock.wait(20);
                } catch (InterruptedException e) {
                    // The interrupt flag is kept and this frame is dropped.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Set before the write is started, so a second frame cannot slip through before the
            // confirmation.
            writePending = true;
            rxChar.setValue(value);
            if (!gatt.writeCharacteristic(rxChar)) {
                // No callback follows a refused write, so the flag is cleared here or the next
                // frame would wait the full timeout.
                writePending = false;
                Timber.e("writeRXCharacteristic failed");
            }
        }
    }

    /**
     * RX and TX are both looked up in the one service named by read_rx_service_uuid.
     */
    private BluetoothGattCharacteristic getCharacteristic(java.util.UUID uuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(rlib.read_rx_service_uuid());
        return service == null ? null : service.getCharacteristic(uuid);
    }
}
