/*
 * Holds the fixed identifiers a Bluetooth LE UART-style link uses: one service UUID, two
 * characteristic UUIDs, the descriptor UUID, three connection state codes, and action and extra
 * key strings. Each is handed out through an instance getter. The class has no mutable state, so
 * every instance returns the same values and callers may create one wherever a constant is needed.
 */
package com.cyvaren.raynetlib;

import java.util.UUID;

public class RLib {

    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor; a GATT client writes
     * it on a characteristic to turn notifications on or off.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The service and both characteristics share one base UUID and differ only in the last digits
     * of the first group: 0001, 0002 and 0003.
     */
    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e800001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e800002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e800003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * State codes 0, 1 and 2 equal BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING and
     * STATE_CONNECTED, so they can be compared directly with GATT callback states.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.

    private static final String ACTION_GATT_CONNECTED = "com.cyvaren.uMagic2.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.cyvaren.uMagic2.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.cyvaren.uMagic2.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.cyvaren.uMagic2.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.cyvaren.uMagic2.EXTRA_DATA";
    private static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.cyvaren.uMagic2.DEVICE_DOES_NOT_SUPPORT_UART";
    private static final String RETURN_ADDRESS_WITH_STRONG_RSSI = "com.cyvaren.uMagic2.RETURN_ADDRESS_WITH_STRONG_RSSI";

    /**
     * A UUID is immutable, so returning the shared static instance cannot let a caller alter it.
     */
    public UUID read_rx_service_uuid() {
        return RX_SERVICE_UUID;
    }

    public UUID read_rx_char_uuid() {
        return RX_CHAR_UUID;
    }

    public UUID read_tx_char_uuid() {
        return TX_CHAR_UUID;
    }

    public UUID read_cccd() {
        return CCCD;
    }

    /**
     * The returned int can be compared directly with the connection state reported by a GATT
     * callback.
     */
    public int read_state_disconnected() { return STATE_DISCONNECTED; }

    public int read_state_connecting() {
        return STATE_CONNECTING;
    }

    public int read_state_connected() {
        return STATE_CONNECTED;
    }

    public String read_action_gatt_connected() {
        return ACTION_GATT_CONNECTED;
    }

    public String read_action_gatt_disconnected() {
        return ACTION_GATT_DISCONNECTED;
    }

    public String read_action_gatt_services_discovered() {
        return ACTION_GATT_SERVICES_DISCOVERED;
    }

    public String read_action_data_available() {
        return ACTION_DATA_AVAILABLE;
    }

    public String read_extra_data() {
        return EXTRA_DATA;
    }

    public String read_device_does_not_support_uart() {
        return DEVICE_DOES_NOT_SUPPORT_UART;
    }

    /**
     * Like every getter here, this only returns a fixed string; the class itself never sends or
     * receives anything with it.
     */
    public String read_return_address_with_strong_rssi() {
        return RETURN_ADDRESS_WITH_STRONG_RSSI;
    }

}
