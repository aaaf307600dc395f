/*
 * Groups an address, a person and a cell phone number, all without defaults.
 */
package com.taldania.wastelibrary.model;

public class Reporter {
    public Address address;
    public Person person;
    public String cellPhone;
}
