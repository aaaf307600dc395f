/*
 * Declares the string keys under which stored settings are filed, and holds one setting as a key
 * and a value string.
 */
package com.taldania.wastelibrary.model;

/**
 * Key/value pair used to store application specific information.
 */
public class Setting extends AbstractDTO {

    public final static String CONFIGURATION       = "configuration";
    public final static String CONATINER_LOCATIONS = "container_locations";
    public final static String TEMP_EMAIL          = "tempEmail";
    public final static String REQUIRE_REGISTER_TO_SN = "require_register_to_sn";
    public final static String INFORMATION_SCREEN_INFO = "information_screen_info";

    public final static String REREGISTER_DONE = "reregisterdone";
    public final static String REGISTERSNDONE_DONE = "registerSNdone";
    public final static String UNREGISTERSN_DONE   = "unregisterSNdone";
    public final static String RECALCULATETIME     = "recalculatetime";
    public final static String ASSURESNREGISTRATION = "assureSNRegistration";
    public final static String LOCAL_FILENAME = "localfilename";
    public final static String FILE_HASH           = "filehash";
    public final static String ADDRESS_FIX_APPLIED = "addressfix";
    public final static String SN_FIX_APPLIED      = "sn_fix_applied";
    public final static String TIME_FIX            = "timefix";

    /**
     * Neither field has a default, so both start null; nothing here ties key to the constants
     * above.
     */
    public String key;
    public String value;


}
