/*
 * Allocates the fixed-length byte fields of a Wi-Fi security block, each followed by padding; the
 * six lengths add up to 212 bytes.
 */
package com.belnonex.pfu.net;

class APP_SFC_WIFI_SEC_ST
{
    byte[] ap_auth_cz;
    byte[] rsv1_cz;
    byte[] ap_ciphers_cz;
    byte[] rsv2_cz;
    byte[] ap_seckey_cz;
    byte[] rsv3_cz;

    public APP_SFC_WIFI_SEC_ST()
    {
        ap_auth_cz = new byte[7];
        rsv1_cz = new byte[1];
        ap_ciphers_cz = new byte[5];
        rsv2_cz = new byte[3];
        ap_seckey_cz = new byte[193];
        rsv3_cz = new byte[3];
    }
}
