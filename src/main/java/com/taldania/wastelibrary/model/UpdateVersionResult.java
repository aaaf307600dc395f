/*
 * Result of a version check: four version parts as strings, a mandatory flag, a message and a url.
 */
package com.taldania.wastelibrary.model;

public class UpdateVersionResult {
    public String major;
    public String minor;
    public String patch;
    public String build;
    public boolean    mandatory;
    public String     textToShow;
    public String     url;
}
