/*
 * Theme names. string() returns the constant's name as written, so lky gives "lky".
 */
package com.dropbox.mfsdk.enums;

public enum MFTheme {
    lky, hms, emt;

    public String string() {
        return name();
    }
}
