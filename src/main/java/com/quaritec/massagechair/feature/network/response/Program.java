/*
 * Describes one program offered to the user, filled by Gson from the program-list reply and also
 * storable through Java serialization. Gson maps the annotated fields by their JSON keys, while
 * isInChair carries no annotation and is set by the app through setInChair. Java serialization
 * does not use the default field layout: writeObject and readObject write and read every field by
 * hand in one fixed order, so the two methods form a pair that must change together.
 */
package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Program implements Serializable {

    /**
     * Set only through setInChair and kept across serialization by writeBoolean and readBoolean;
     * as a primitive it defaults to false.
     */
    private boolean isInChair;

    @SerializedName("programId")
    @Expose
    private String programId;

    @SerializedName("programName")
    @Expose
    private String programName;

    @SerializedName("price")
    @Expose
    private String price;

    @SerializedName("productType")
    @Expose
    private Integer productType;

    /**
     * The Java name differs from the JSON key: trialAvailable fills isTrialProgram, and
     * trialAvailed below fills isTrialUsed, so renaming the field does not affect parsing while
     * changing the annotation does.
     */
    @SerializedName("trialAvailable")
    @Expose
    private Boolean isTrialProgram;

    @SerializedName("trialAvailed")
    @Expose
    private Boolean isTrialUsed;

    @SerializedName("shortDescription")
    @Expose
    private String shortDescription;

    @SerializedName("longDescription")
    @Expose
    private String longDescription;

    @SerializedName("programDatFile")
    @Expose
    private String programDatFile;

    @SerializedName("programDatBmp")
    @Expose
    private String programDatBmp;

    @SerializedName("programDatBanner")
    @Expose
    private String programDatBanner;

    @SerializedName("programDatBanner2")
    @Expose
    private String programDatBanner2;

    @SerializedName("isPurchased")
    @Expose
    private Boolean isPurchased;

    public boolean isInChair() {
        return isInChair;
    }

    public void setInChair(boolean isInChair) {
        this.isInChair = isInChair;
    }

    public String getProgramId() {
        return programId;
    }

    /**
     * Drops everything up to and including the first hyphen, e.g. "ab-12-x" gives "12-x"; with no
     * hyphen indexOf returns -1, so substring(0) returns the whole id, and a null programId throws
     * NullPointerException.
     */
    public String getProgramIdWithoutPrefix() {
        return programId.substring(programId.indexOf('-') + 1);
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public Boolean getIsTrialProgram() {
        return isTrialProgram;
    }

    public void setIsTrialProgram(Boolean isTrialProgram) {
        this.isTrialProgram = isTrialProgram;
    }

    public Boolean getIsTrialUsed() {
        return isTrialUsed;
    }

    public void setIsTrialUsed(Boolean isTrialUsed) {
        this.isTrialUsed = isTrialUsed;
    }

    public Boolean getIsPurchased() {
        return isPurchased;
    }

    public void setIsPurchased(Boolean isPurchased) {
        this.isPurchased = isPurchased;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getProgramDatFile() {
        return programDatFile;
    }

    public void setProgramDatFile(String programDatFile) {
        this.programDatFile = programDatFile;
    }

    public String getProgramDatBmp() {
        return programDatBmp;
    }

    public void setProgramDatBmp(String programDatBmp) {
        this.programDatBmp = programDatBmp;
    }

    public String getProgramDatBanner() {
        return programDatBanner;
    }

    public void setProgramDatBanner(String programDatBanner) {
        this.programDatBanner = programDatBanner;
    }

    public String getProgramDatBanner2() {
        return programDatBanner2;
    }

    public void setProgramDatBanner2(String programDatBanner2) {
        this.programDatBanner2 = programDatBanner2;
    }

    /**
     * ObjectOutputStream calls this private hook instead of writing fields by default; the
     * thirteen reference fields go out with writeObject, so null values are written as null, and
     * isInChair goes last as a raw boolean.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(programId);
        out.writeObject(programName);
        out.writeObject(price);
        out.writeObject(productType);
        out.writeObject(isTrialProgram);
        out.writeObject(isTrialUsed);
        out.writeObject(shortDescription);
        out.writeObject(longDescription);
        out.writeObject(programDatFile);
        out.writeObject(programDatBmp);
        out.writeObject(programDatBanner);
        out.writeObject(programDatBanner2);
        out.writeObject(isPurchased);
        out.writeBoolean(isInChair);
    }

    /**
     * The order which this properties are read must match the order on writeObject
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Each read takes the next object in the stream and casts it, so a field inserted or moved
        // in only one of the two methods shifts every later value and either fails with
        // ClassCastException or lands in the wrong field of the same type, e.g. swapping
        // shortDescription and longDescription would silently exchange them.
        programId = (String) in.readObject();
        programName = (String) in.readObject();
        price = (String) in.readObject();
        productType = (Integer) in.readObject();
        isTrialProgram = (Boolean) in.readObject();
        isTrialUsed = (Boolean) in.readObject();
        shortDescription = (String) in.readObject();
        longDescription = (String) in.readObject();
        programDatFile = (String) in.readObject();
        programDatBmp = (String) in.readObject();
        programDatBanner = (String) in.readObject();
        programDatBanner2 = (String) in.readObject();
        isPurchased = (Boolean) in.readObject();
        // readBoolean has to stay last to match writeBoolean being last in writeObject; reading
        // this value with readObject would fail.
        isInChair = in.readBoolean();
    }
}
