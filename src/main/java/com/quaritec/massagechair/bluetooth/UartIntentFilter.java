/*
 * Builds a filter for the five chair-link broadcasts: connection, disconnection, service
 * discovery, incoming data and missing UART.
 */
package com.quaritec.massagechair.bluetooth;

import android.content.IntentFilter;

import com.cyvaren.raynetlib.RLib;

/**
 * The broadcasts UartService sends, built from the same RLib strings the receiver compares with.
 */
public class UartIntentFilter {

    public static IntentFilter getIntentFilter() {
        // The filter keeps only the strings RLib returns, so a receiver matches only actions
        // spelled the same way by the sender.
        RLib rlib = new RLib();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(rlib.read_action_gatt_connected());
        intentFilter.addAction(rlib.read_action_gatt_disconnected());
        intentFilter.addAction(rlib.read_action_gatt_services_discovered());
        intentFilter.addAction(rlib.read_action_data_available());
        intentFilter.addAction(rlib.read_device_does_not_support_uart());
        // Each call returns a new filter, so every receiver registers its own.
        return intentFilter;
    }
}
