/*
 * Gson target for the promo-code check reply, adding three fields to those of GeneralResponse.
 */
package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromoCode extends GeneralResponse {

    /**
     * A primitive boolean, so a reply without the valid key reads as false rather than null.
     */
    @SerializedName("valid")
    @Expose
    private boolean valid;

    @SerializedName("percentAmountIndicator")
    @Expose
    private String percentAmountIndicator;

    /**
     * Both this and percentAmountIndicator stay raw strings; any numeric parsing is left to the
     * caller.
     */
    @SerializedName("value")
    @Expose
    private String value;

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getPercentAmountIndicator() {
        return percentAmountIndicator;
    }

    public void setPercentAmountIndicator(String percentAmountIndicator) {
        this.percentAmountIndicator = percentAmountIndicator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
