/*
 * Gson target for the profile reply, holding a numeric message code and a nested UserProfile
 * object that Gson fills from the userProfile key; either field is null when its key is missing.
 */
package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetProfileResponse {

    @SerializedName("messageCode")
    @Expose
    private Integer messageCode;

    @SerializedName("userProfile")
    @Expose
    private UserProfile userProfile;

    public Integer getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(Integer messageCode) {
        this.messageCode = messageCode;
    }


    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }
}
