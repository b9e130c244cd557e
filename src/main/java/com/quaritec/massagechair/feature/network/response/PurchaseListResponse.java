package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's purchase, trial and download records; purchaseList stays null when left out.
 */
public class PurchaseListResponse {

    @SerializedName("messageCode")
    @Expose
    private Integer messageCode;

    @SerializedName("purchaseList")
    @Expose
    private List<Purchase> purchaseList = null;

    /**
     * A boxed Integer, so it is null when the reply leaves messageCode out; check it before
     * comparing with a number.
     */
    public Integer getMessageCode() {
        return messageCode;
    }

    public List<Purchase> getPurchaseList() {
        return purchaseList;
    }
}
