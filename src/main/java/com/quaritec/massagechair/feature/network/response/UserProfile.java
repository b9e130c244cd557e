/*
 * Plain Gson model in which each field maps to the JSON key of the same name. All fields have a
 * getter and a setter except secondaryEmail, which only has a getter, so app code can read it but
 * only deserialization fills it.
 */
package com.quaritec.massagechair.feature.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's profile as the server sends it and the app stores it; Serializable because it is
 * passed to UpdateProfileActivity in an Intent. The password is only set for sign-in and sign-up
 * requests.
 */
public class UserProfile implements Serializable {

    /**
     * The account key that the OTP requests send as "email".
     */
    @SerializedName("email")
    @Expose
    private String email;

    /**
     * A plain field like the others, so once set it goes into both the JSON and the Java
     * serialization of the object.
     */
    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("firstName")
    @Expose
    private String firstName;

    @SerializedName("lastName")
    @Expose
    private String lastName;

    /**
     * An Integer, so a profile without a code holds null rather than 0, and callers must check it
     * before unboxing.
     */
    @SerializedName("phoneCode")
    @Expose
    private Integer phoneCode;

    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;

    /**
     * Kept as the string the server sends; no date format is parsed here.
     */
    @SerializedName("dateOfBirth")
    @Expose
    private String dateOfBirth;

    @SerializedName("gender")
    @Expose
    private String gender;

    @SerializedName("secondaryEmail")
    @Expose
    private String secondaryEmail;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Integer getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(Integer phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSecondaryEmail() {
        return secondaryEmail;
    }
}
