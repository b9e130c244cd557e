/*
 * Gson target for one purchase record, mapping each annotated field to the JSON key of the same
 * name and exposing it through a plain getter and setter. Besides the identifier, receipt and
 * price data, it carries three Boolean flags, two of which belongsToTrialCategory combines to
 * classify the record. All fields are references, so any key missing from the reply leaves its
 * field null.
 */
package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Purchase {
    @SerializedName("programId")
    @Expose
    private String programId;

    @SerializedName("productType")
    @Expose
    private Integer productType;

    @SerializedName("programName")
    @Expose
    private String programName;

    @SerializedName("productSerialNumber")
    @Expose
    private String productSerialNumber;

    @SerializedName("promoCode")
    @Expose
    private String promoCode;

    @SerializedName("receiptNumber")
    @Expose
    private String receiptNumber;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("paymentGatewayType")
    @Expose
    private String paymentGatewayType;

    /**
     * dateTime and price are kept as the strings the server sends; no parsing or validation
     * happens here.
     */
    @SerializedName("dateTime")
    @Expose
    private String dateTime;

    @SerializedName("price")
    @Expose
    private String price;

    /**
     * trialStarted, freeDownloaded and purchased are Boolean wrappers, so each can be null as well
     * as true or false, which matters when they are unboxed in belongsToTrialCategory.
     */
    @SerializedName("trialStarted")
    @Expose
    private Boolean trialStarted;

    @SerializedName("freeDownloaded")
    @Expose
    private Boolean freeDownloaded;

    @SerializedName("purchased")
    @Expose
    private Boolean purchased;

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public void setProductSerialNumber(String productSerialNumber) {
        this.productSerialNumber = productSerialNumber;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPaymentGatewayType() {
        return paymentGatewayType;
    }

    public void setPaymentGatewayType(String paymentGatewayType) {
        this.paymentGatewayType = paymentGatewayType;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Boolean getTrialStarted() {
        return trialStarted;
    }

    public void setTrialStarted(Boolean trialStarted) {
        this.trialStarted = trialStarted;
    }

    public Boolean getFreeDownloaded() {
        return freeDownloaded;
    }

    public void setFreeDownloaded(Boolean freeDownloaded) {
        this.freeDownloaded = freeDownloaded;
    }

    public Boolean getPurchased() {
        return purchased;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * True only when a trial has started and the program is not purchased, e.g. trialStarted=true
     * with purchased=false gives true, while trialStarted=true with purchased=true gives false;
     * freeDownloaded plays no part.
     */
    public boolean belongsToTrialCategory() {
        // Both getters return Boolean and are unboxed: a null trialStarted throws
        // NullPointerException, and because && short-circuits, purchased is read, and can throw,
        // only when trialStarted is true.
        return getTrialStarted() && !getPurchased();
    }
}
