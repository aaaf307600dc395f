/*
 * Request model for an order, with customer and address fields, location, an image string and a
 * list of order lines, plus string constants naming request kinds.
 */
package com.taldania.wastelibrary.model;

import java.util.ArrayList;
import java.util.List;

public class BulkLitterOrder {
    /**
     * Two values differ from their constant names, such as CARD_DISTRICT_REQUEST holding
     * "CARD_DISTRICT_CONT", so compare against the value.
     */
    public static final String CARD_BRINGPOINT = "CARD_BRINGPOINT";
    public static final String CARD_REQUEST = "CARD_REQUEST";
    public static final String CARD_DISTRICT_REQUEST = "CARD_DISTRICT_CONT";
    public static final String CONTAINER_CHANGE_REQUEST = "CHANGE_CONTAINER_REQUEST";
    public static final String BULKLITTER_REPORTS = "BULKLITTER_REPORTS";

    public static class Prices{
        public double BLPrice;
    }

    public String remark;
    public String pickupDate;
    public String name;
    public String houseNumber;
    public String houseLetter;
    public String houseNumberAddition;
    public String houseNumberIndication;
    public String zipCode;
    public String street;
    public String city;
    public String community;
    public String addressUniqueID;
    public String workOrderID;
    public String phoneNumber;
    public String email;
    /**
     * totalQuantity and totalPrice are plain fields; nothing here derives them from orders, so
     * callers must keep them in step.
     */
    public int totalQuantity;
    public double totalPrice;
    public String base64ImageFile;
    public String latitude;
    public String longitude;

    public List<OrderLine> orders = new ArrayList<>();

    public static class OrderLine {

        public int quantity;
        public String categoryName;
        public String categoryDescription;

    }
}
