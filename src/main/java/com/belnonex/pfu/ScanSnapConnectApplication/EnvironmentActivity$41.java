/*
 * Builds a lookup table that turns each CloudException.CloudError constant into a small positive
 * case number, so a switch over that enum can branch on a fixed int instead of on the ordinal,
 * which depends on declaration order. The table is filled once, when the class is first loaded,
 * and nothing here writes to it afterwards.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import com.belnonex.pfu.cloudapi.CloudException;

// Maps each CloudError constant to its case index for switch statements.
class EnvironmentActivity$41 {
    /**
     * Sized to the number of enum constants at run time and indexed by ordinal. Each slot holds 1
     * to 16 for the constants named below and 0 for any other constant, so a lookup for an
     * unlisted constant matches none of the case numbers.
     */
    static final int[] $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError = new int[CloudException.CloudError.values().length];

    static {
        // Each assignment sits in its own try, so if the enum in use at run time lacks a constant,
        // the NoSuchFieldError is swallowed, that slot stays 0, and the remaining entries are
        // still filled. For example, were NETWORK_ERROR's ordinal 3, slot 3 would get 1.
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.NETWORK_ERROR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.CLOUD_UNAVAILABLE_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.CLOUD_DATA_READ_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.CLOUD_DATA_CONVERT_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.INTERNAL_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.USER_CANCEL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.XML_WRITE_ERROR.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.FILE_WRITE_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.FILE_NOT_FOUND.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.ENCRYPTED_PDF.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.CLOUD_DATA_NOT_EXIST.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.DECRYPT_ERROR.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.EXCEEDED_MAX_SIZE.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            // MAX_VALUE is mapped like any other constant, to case 15, and is not treated as a
            // bound here.
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.MAX_VALUE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            // UNSUPPORT_FORMAT gets the last case number, 16. Case numbers follow the order listed
            // here, not the enum's ordinals, so reordering the enum leaves them unchanged.
            $SwitchMap$com$fujitsu$pfu$cloudapi$CloudException$CloudError[CloudException.CloudError.UNSUPPORT_FORMAT.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
    }
}
