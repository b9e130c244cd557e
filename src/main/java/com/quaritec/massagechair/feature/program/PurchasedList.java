/*
 * Gson data holder for one purchase record, with every JSON value kept as a String and exposed
 * through a plain getter and setter. The JSON keys mix casing styles (Chair, dateTime, chair_id),
 * and Gson matches each SerializedName exactly, so the response must use these spellings.
 * Numeric-looking values such as Price and ProgramID stay as text, and a caller must parse them
 * itself.
 */
package com.quaritec.massagechair.feature.program;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchasedList {

    @SerializedName("Chair")
    @Expose
    private String chair;
    @SerializedName("ProductName")
    @Expose
    private String productName;
    /**
     * Price is kept as the server's text; no parsing or currency handling is done here.
     */
    @SerializedName("Price")
    @Expose
    private String price;

    @SerializedName("dateTime")
    @Expose
    private String dateTime;
    @SerializedName("ProgramID")
    @Expose
    private String programID;
    @SerializedName("chair_id")
    @Expose
    private String chairId;
    @SerializedName("product_serial_no")
    @Expose
    private String productSerialNo;
    @SerializedName("PurchaseProgramId")
    @Expose
    private String purchaseProgramId;
    @SerializedName("ProgramStatus")
    @Expose
    private String programStatus;
    /**
     * Trial is a String, not a boolean, so callers compare its text themselves.
     */
    @SerializedName("Trial")
    @Expose
    private String trial;

    public String getProgramID() {
        return programID;
    }

    public void setProgramID(String programID) {
        this.programID = programID;
    }

    /**
     * PurchaseProgramId and ProgramID come from separate JSON keys and are stored independently.
     */
    public String getPurchaseProgramId() {
        return purchaseProgramId;
    }

    public void setPurchaseProgramId(String purchaseProgramId) {
        this.purchaseProgramId = purchaseProgramId;
    }

    public String getProductSerialNo() {
        return productSerialNo;
    }

    public void setProductSerialNo(String productSerialNo) {
        this.productSerialNo = productSerialNo;
    }

    public String getChairId() {
        return chairId;
    }

    public void setChairId(String chairId) {
        this.chairId = chairId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getProgramStatus() {
        return programStatus;
    }

    public void setProgramStatus(String programStatus) {
        this.programStatus = programStatus;
    }

    public String getTrial() {
        return trial;
    }

    public void setTrial(String trial) {
        this.trial = trial;
    }

    public String getChair() {
        return chair;
    }

    public void setChair(String chair) {
        this.chair = chair;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
