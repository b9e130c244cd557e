/*
 * Gson target for one entry of GetProductListResponse's productList array, pairing a product
 * serial number with a Bluetooth id; both are plain strings passed through unchanged, and each is
 * null when its key is absent.
 */
package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductList {
    @SerializedName("productSerialNumber")
    @Expose
    private String productSerialNumber;
    @SerializedName("bluetoothId")
    @Expose
    private String bluetoothId;

    public String getBluetoothId() {
        return bluetoothId;
    }

    public void setBluetoothId(String bluetoothId) {
        this.bluetoothId = bluetoothId;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public void setProductSerialNumber(String productSerialNumber) {
        this.productSerialNumber = productSerialNumber;
    }
}
