package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Tokens from the sign-in reply (camelCase with messageCode) and from the OAuth2 token endpoint
 * (snake_case), so each token name has the other spelling as an alternate.
 */
public class Token {

    /**
     * Only the sign-in reply carries messageCode; from the token endpoint or the three-argument
     * constructor it stays null.
     */
    @SerializedName("messageCode")
    @Expose
    private Integer messageCode;

    @SerializedName(value = "idToken", alternate = {"id_token"})
    @Expose
    private String idToken;

    @SerializedName(value = "accessToken", alternate = {"access_token"})
    @Expose
    private String accessToken;

    @SerializedName(value = "refreshToken", alternate = {"refresh_token"})
    @Expose
    private String refreshToken;

    /**
     * Used by Gson; any token the reply leaves out stays null.
     */
    public Token() {
    }

    /**
     * For a token set rebuilt from the stored session or joined from a refresh reply.
     */
    public Token(String idToken, String accessToken, String refreshToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public Integer getMessageCode() {
        return messageCode;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
