package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The program catalogue; programList stays null when the response leaves it out.
 */
public class GetProgramListResponse {

    @SerializedName("messageCode")
    @Expose
    private Integer messageCode;

    @SerializedName("programList")
    @Expose
    private List<Program> programList = null;

    /**
     * Null when the reply leaves messageCode out, as it is boxed; programList can be null on its
     * own.
     */
    public Integer getMessageCode() {
        return messageCode;
    }

    public List<Program> getProgramList() {
        return programList;
    }
}
