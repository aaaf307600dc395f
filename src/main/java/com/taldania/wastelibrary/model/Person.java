/*
 * Holds a person's name parts, contact numbers and email; the initializer block sets every field
 * to an empty string, so none starts null.
 */
package com.taldania.wastelibrary.model;

public class Person {
    public String initials;
    public String insertion;
    public String lastname;
    public String gender;
    public String telephoneNumber;
    public String faxNumber;
    public String cellPhoneNumber;
    public String email;

    {
        initials = "";
        insertion = "";
        lastname = "";
        gender = "";
        telephoneNumber = "";
        faxNumber = "";
        cellPhoneNumber = "";
        email = "";
    }
}
