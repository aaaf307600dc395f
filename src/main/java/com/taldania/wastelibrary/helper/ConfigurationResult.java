package com.taldania.wastelibrary.helper;

/**
 * Outcome of a configuration download: a CommunicationResult error code and the raw JSON array of
 * Config entries, which stays null when nothing was parsed.
 */
public class ConfigurationResult {
    public int errorCode;
    public String config;
}
