/*
 * Plain holder for a textile order: owner contacts, address ids and parts, order type, pickup date
 * and coordinates, all as strings with no defaults.
 */
package com.taldania.wastelibrary.model;

public class TextileOrder {
    /**
     * Static nested, so an owner can be created without a TextileOrder instance.
     */
    public static class Owner {
        public String name;
        public String phoneNumber;
        public String email;
    }

    public Owner owner;
    public String addressUniqueID;
    public String workOrderID;

    public String orderType;
    public String pickupDate;

    public String street;
    public String houseNumber;
    public String houseNumberAddition;
    public String houseNumberIndication;
    public String community;
    public String zipCode;
    public String city;
    public String houseLetter;
    public String longitude;
    public String latitude;
}
