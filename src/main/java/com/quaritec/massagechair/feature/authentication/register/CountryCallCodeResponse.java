package com.quaritec.massagechair.feature.authentication.register;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The country calling codes shipped in assets/country/country_code*.json, one file per language.
 */
public class CountryCallCodeResponse {
    /**
     * Null rather than empty when the file has no countryCityList, so callers must check before
     * iterating.
     */
    @SerializedName("countryCityList")
    @Expose
    private List<CountryCityModel> countryCityList = null;

    public List<CountryCityModel> getCountryCityList() {
        return countryCityList;
    }
}
