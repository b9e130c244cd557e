package com.quaritec.massagechair.feature.authentication.register;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One calling code: the id ("+" and digits only, e.g. "+65") is what the form keeps and parses,
 * the full code (e.g. "Singapore +65") is the dropdown label.
 */
public class CountryCityModel {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("fullCode")
    @Expose
    private String fullCode;

    /**
     * Both fields come only from Gson reading the asset file; there are no setters.
     */
    public String getId() {
        return id;
    }

    public String getFullCode() {
        return fullCode;
    }
}
