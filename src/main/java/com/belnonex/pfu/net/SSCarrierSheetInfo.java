package com.belnonex.pfu.net;

/**
 * Carrier Sheet Settings.
 */
class SSCarrierSheetInfo {
    /**
     * All three flags start false until set.
     */
    boolean bRCSD_EN = false;    // RCSD enable
    boolean bCSD = false;        // CSD mode
    boolean bEICD = false;       // EICD mode

    public SSCarrierSheetInfo() {}
}
