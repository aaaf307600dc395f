/*
 * Gson-mapped address whose annotated fields take capitalised JSON keys and default to empty
 * strings; toAddressText formats it as one line.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class Address{
    @SerializedName("UniqueId")
    public String unique = "";
    @SerializedName("Street")
    public String street = "";
    @SerializedName("City")
    public String city = "";
    @SerializedName("HouseNumber")
    public String houseNumber = "";
    @SerializedName("HouseLetter")
    public String houseLetter = "";
    @SerializedName("HouseNumberIndication")
    public String houseNumberIndication = "";
    @SerializedName("HouseNumberAddition")
    public String houseNumberAddition = "";
    @SerializedName("ZipCode")
    public String zipCode = "";
    @SerializedName("Community")
    public String community = "";
    @SerializedName("AddressType")
    public String addressType = "";
    /**
     * These three have no annotation, so Gson matches them by their Java names.
     */
    public String type = "";
    public String numberToday = "";
    public String info = "";

    public Address() {
    }

    public Address(String city, String street, String houseNumber, String zipCode){
        this.city = city;
        this.street = street;
        this.houseNumber = houseNumber;
        this.zipCode = zipCode;
    }

    /**
     * zipCode needs six or more characters or substring throws; street "Main", houseNumber "12",
     * houseLetter "a", zipCode "1234AB", city "Town" give "Main 12 a, 1234 AB Town". Only the ends
     * are trimmed, so an empty middle part leaves a double space.
     */
    public String toAddressText(){
        String houseNumber = this.houseNumber + " " + this.houseLetter + " " + this.houseNumberAddition + " " + this.houseNumberIndication;
        String text = " " + this.street + " " + houseNumber.trim() + ", " + this.zipCode.substring(0,4) + " " + this.zipCode.substring(4,6) + " " + this.city;
        return text.trim();
    }

}
