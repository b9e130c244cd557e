/*
 * Gson data holder for usage figures, one boxed Integer per JSON key: ten named modes plus the
 * numbered keys program1 to program18. Each field has a plain getter and setter, and
 * areAllDataObtained is the only logic. Because the fields are Integer rather than int, a key
 * missing from the JSON leaves its field null, and the completeness check relies on that.
 */
package com.quaritec.massagechair.feature.program;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProgramUsage {

    @SerializedName("manual")
    @Expose
    private Integer manualProgram;
    @SerializedName("signature")
    @Expose
    private Integer signatureProgram;
    @SerializedName("shoulder_caress")
    @Expose
    private Integer shoulderCaressProgram;
    @SerializedName("lumbar_pamper")
    @Expose
    private Integer lumbarPamperProgram;
    @SerializedName("butt_cuddle")
    @Expose
    private Integer buttCuddleProgram;
    @SerializedName("sweet_dreams")
    @Expose
    private Integer sweetDreamsProgram;
    @SerializedName("deep_comfort")
    @Expose
    private Integer deepComfortProgram;
    @SerializedName("beauty_indulgence")
    @Expose
    private Integer beautyIndulgenceProgram;
    @SerializedName("relax_time")
    @Expose
    private Integer relaxTimeProgram;
    /**
     * Reads the key tender_stretch; unlike its neighbours the name has no Program suffix, so its
     * accessors are getTenderStretch and setTenderStretch.
     */
    @SerializedName("tender_stretch")
    @Expose
    private Integer tenderStretch;

    /**
     * Numbered keys program1 through program17 follow, each bound to the exact key name, so a
     * response spelling them differently leaves them null.
     */
    @SerializedName("program1")
    @Expose
    private Integer program1;
    @SerializedName("program2")
    @Expose
    private Integer program2;
    @SerializedName("program3")
    @Expose
    private Integer program3;
    @SerializedName("program4")
    @Expose
    private Integer program4;
    @SerializedName("program5")
    @Expose
    private Integer program5;
    @SerializedName("program6")
    @Expose
    private Integer program6;
    @SerializedName("program7")
    @Expose
    private Integer program7;
    @SerializedName("program8")
    @Expose
    private Integer program8;
    @SerializedName("program9")
    @Expose
    private Integer program9;
    @SerializedName("program10")
    @Expose
    private Integer program10;
    @SerializedName("program11")
    @Expose
    private Integer program11;
    @SerializedName("program12")
    @Expose
    private Integer program12;
    @SerializedName("program13")
    @Expose
    private Integer program13;
    @SerializedName("program14")
    @Expose
    private Integer program14;
    @SerializedName("program15")
    @Expose
    private Integer program15;
    @SerializedName("program16")
    @Expose
    private Integer program16;
    @SerializedName("program17")
    @Expose
    private Integer program17;

    /**
     * program18 is mapped the same way as the other numbered keys.
     */
    @SerializedName("program18")
    @Expose
    private Integer program18;

    /**
     * Getters return the parsed value as is, so a caller that unboxes to int must first handle
     * null for keys the response did not carry.
     */
    public Integer getManualProgram() {
        return manualProgram;
    }

    /**
     * Setters accept null; setting manualProgram or program1 to null makes areAllDataObtained
     * return false.
     */
    public void setManualProgram(Integer manualProgram) {
        this.manualProgram = manualProgram;
    }

    public Integer getSignatureProgram() {
        return signatureProgram;
    }

    public void setSignatureProgram(Integer signatureProgram) {
        this.signatureProgram = signatureProgram;
    }

    public Integer getShoulderCaressProgram() {
        return shoulderCaressProgram;
    }

    public void setShoulderCaressProgram(Integer shoulderCaressProgram) {
        this.shoulderCaressProgram = shoulderCaressProgram;
    }

    public Integer getLumbarPamperProgram() {
        return lumbarPamperProgram;
    }

    public void setLumbarPamperProgram(Integer lumbarPamperProgram) {
        this.lumbarPamperProgram = lumbarPamperProgram;
    }

    public Integer getButtCuddleProgram() {
        return buttCuddleProgram;
    }

    public void setButtCuddleProgram(Integer buttCuddleProgram) {
        this.buttCuddleProgram = buttCuddleProgram;
    }

    public Integer getSweetDreamsProgram() {
        return sweetDreamsProgram;
    }

    public void setSweetDreamsProgram(Integer sweetDreamsProgram) {
        this.sweetDreamsProgram = sweetDreamsProgram;
    }

    public Integer getDeepComfortProgram() {
        return deepComfortProgram;
    }

    public void setDeepComfortProgram(Integer deepComfortProgram) {
        this.deepComfortProgram = deepComfortProgram;
    }

    public Integer getBeautyIndulgenceProgram() {
        return beautyIndulgenceProgram;
    }

    public void setBeautyIndulgenceProgram(Integer beautyIndulgenceProgram) {
        this.beautyIndulgenceProgram = beautyIndulgenceProgram;
    }

    public Integer getRelaxTimeProgram() {
        return relaxTimeProgram;
    }

    public void setRelaxTimeProgram(Integer relaxTimeProgram) {
        this.relaxTimeProgram = relaxTimeProgram;
    }

    public Integer getTenderStretch() {
        return tenderStretch;
    }

    public void setTenderStretch(Integer tenderStretch) {
        this.tenderStretch = tenderStretch;
    }

    /**
     * Like every getter here, null means the key was absent, while 0 is a real value the server
     * sent.
     */
    public Integer getProgram1() {
        return program1;
    }

    public void setProgram1(Integer program1) {
        this.program1 = program1;
    }

    public Integer getProgram2() {
        return program2;
    }

    public void setProgram2(Integer program2) {
        this.program2 = program2;
    }

    public Integer getProgram3() {
        return program3;
    }

    public void setProgram3(Integer program3) {
        this.program3 = program3;
    }

    public Integer getProgram4() {
        return program4;
    }

    public void setProgram4(Integer program4) {
        this.program4 = program4;
    }

    public Integer getProgram5() {
        return program5;
    }

    public void setProgram5(Integer program5) {
        this.program5 = program5;
    }

    public Integer getProgram6() {
        return program6;
    }

    public void setProgram6(Integer program6) {
        this.program6 = program6;
    }

    public Integer getProgram7() {
        return program7;
    }

    public void setProgram7(Integer program7) {
        this.program7 = program7;
    }

    public Integer getProgram8() {
        return program8;
    }

    public void setProgram8(Integer program8) {
        this.program8 = program8;
    }

    public Integer getProgram9() {
        return program9;
    }

    public void setProgram9(Integer program9) {
        this.program9 = program9;
    }

    public Integer getProgram10() {
        return program10;
    }

    public void setProgram10(Integer program10) {
        this.program10 = program10;
    }

    public Integer getProgram11() {
        return program11;
    }

    public void setProgram11(Integer program11) {
        this.program11 = program11;
    }

    public Integer getProgram12() {
        return program12;
    }

    public void setProgram12(Integer program12) {
        this.program12 = program12;
    }

    public Integer getProgram13() {
        return program13;
    }

    public void setProgram13(Integer program13) {
        this.program13 = program13;
    }

    public Integer getProgram14() {
        return program14;
    }

    public void setProgram14(Integer program14) {
        this.program14 = program14;
    }

    public Integer getProgram15() {
        return program15;
    }

    public void setProgram15(Integer program15) {
        this.program15 = program15;
    }

    public Integer getProgram16() {
        return program16;
    }

    public void setProgram16(Integer program16) {
        this.program16 = program16;
    }

    public Integer getProgram17() {
        return program17;
    }

    public void setProgram17(Integer program17) {
        this.program17 = program17;
    }


    public Integer getProgram18() {
        return program18;
    }

    public void setProgram18(Integer program18) {
        this.program18 = program18;
    }

    /**
     * True only when both manual and program1 were filled; the other 26 fields are not checked.
     * For {"manual":0,"program1":5} it returns true even with every other key missing, since 0 is
     * non-null, while {"manual":2} alone gives false.
     */
    public boolean areAllDataObtained() {
        return manualProgram != null
                &&
                program1 != null;
    }
}
