package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the calls that only report an outcome; 1 means success. PromoCode extends it.
 */
public class GeneralResponse {

    @SerializedName("messageCode")
    @Expose
    private Integer messageCode;

    /**
     * A boxed Integer, so null when the reply leaves messageCode out.
     */
    public Integer getMessageCode() {
        return messageCode;
    }

    @Override
    public String toString() {
        return "GeneralResponse{messageCode=" + messageCode + "}";
    }
}
