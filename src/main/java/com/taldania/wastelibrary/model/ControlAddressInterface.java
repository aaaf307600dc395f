/*
 * Contract for something that stores and returns an Address and answers mustSet.
 */
package com.taldania.wastelibrary.model;

public interface ControlAddressInterface {
    void setAddress(Address addr);
    Address getAddress();
    boolean mustSet();
}
