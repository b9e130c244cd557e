/*
 * Holds fixed app-wide constants: a messaging app id, a product bar code label and a device token
 * string.
 */
package com.quaritec.massagechair.util;

/**
 * Global configuration.
 */
public class AppConfig {

    public final static String GCM_APP_ID = "YOUR_GCM_APP_ID";


    public final static String UMAGIC_BAR_CODE = "M001 - uMagic";


    /**
     * Device token.
     */
    public final static String DEVICE_TOKEN = "abcd1234efgh5678ijkl";

}
