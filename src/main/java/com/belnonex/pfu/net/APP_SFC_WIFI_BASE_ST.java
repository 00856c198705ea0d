/*
 * Fixed byte buffers for a network name, padding and a nested security block; 33 + 3 + 212 bytes
 * give structSize 248.
 */
package com.belnonex.pfu.net;

class APP_SFC_WIFI_BASE_ST
{
    final static int structSize = 248;

    byte[] ap_essid_cz;
    byte[] rsv1_cz;
    APP_SFC_WIFI_SEC_ST ap_wifi_sec_st;

    public APP_SFC_WIFI_BASE_ST()
    {
        ap_essid_cz = new byte[33];
        rsv1_cz = new byte[3];
        ap_wifi_sec_st = new APP_SFC_WIFI_SEC_ST();
    }
}
