/*
 * Collects one Wi-Fi network's settings as strings for other classes in the package, which read
 * the fields directly. Each setter stores its argument without checking it, including null, so the
 * constants only list the tokens defined for auth, cipher, EAP and phase-2 types.
 */
package com.belnonex.pfu.net;

public class SSDeviceWifiSetting {
    public final static String PFU_WIFI_AUTH_TYPE_OPEN = "OPEN";
    public final static String PFU_WIFI_AUTH_TYPE_SHARED = "SHARED";
    public final static String PFU_WIFI_AUTH_TYPE_WPA = "WPA";
    public final static String PFU_WIFI_AUTH_TYPE_WPA2 = "WPA2";
    public final static String PFU_WIFI_AUTH_TYPE_MIX = "MIX";
    public final static String PFU_WIFI_AUTH_TYPE_8021X= "802.1X";
    public final static String PFU_WIFI_AUTH_TYPE_WPAEAP="WPA-E";
    public final static String PFU_WIFI_AUTH_TYPE_WPA2AP="WPA2-E";
    public final static String PFU_WIFI_AUTH_TYPE_MIXEAP="MIX-E";

    public final static String PFU_WIFI_CIPHER_TYPE_NONE = "NONE";
    public final static String PFU_WIFI_CIPHER_TYPE_AUTO = "AUTO";
    public final static String PFU_WIFI_CIPHER_TYPE_AES = "AES";
    public final static String PFU_WIFI_CIPHER_TYPE_TKIP = "TKIP";
    public final static String PFU_WIFI_CIPHER_TYPE_WEP = "WEP";

    public final static String PFU_WIFI_EAP_TYPE_MD5 = "MD5";
    public final static String PFU_WIFI_EAP_TYPE_TLS = "TLS";
    public final static String PFU_WIFI_EAP_TYPE_LEAP = "LEAP";
    public final static String PFU_WIFI_EAP_TYPE_TTLS = "TTLS";
    public final static String PFU_WIFI_EAP_TYPE_PEAP= "PEAP";
    public final static String PFU_WIFI_EAP_TYPE_FAST= "FAST";

    public final static String PFU_WIFI_PHASE2_TYPE_PAP = "PAP";
    public final static String PFU_WIFI_PHASE2_TYPE_CHAP = "CHAP";
    public final static String PFU_WIFI_PHASE2_TYPE_MSCHAP= "MSCHAPV2";

    /**
     * Every field starts as an empty string, so a reader sees "" rather than null until a setter
     * runs.
     */
    String m_ssid = "";
    String m_securityKey = "";
    String m_authType = "";
    String m_cipherType = "";
    String m_eapType = "";
    String m_phase2Type = "";
    String m_userName = "";
    String m_password = "";

    public void setSSID(String ssid) {
        m_ssid = ssid;
    }

    public void setSecurityKey(String key) {
        m_securityKey = key;
    }

    public void setAuthType(String authType) {
        m_authType = authType;
    }

    /**
     * Stores the cipher type as given; no check is made that it matches one of the
     * PFU_WIFI_CIPHER_TYPE_ constants.
     */
    public void seCipherType(String cipherType) {
        m_cipherType = cipherType;
    }

    public void setEapType(String eapType) {
        m_eapType = eapType;
    }

    public void setPhase2Type(String phaseType) {
        m_phase2Type = phaseType;
    }

    public void setUserName(String name) {
        m_userName = name;
    }
    public void setPassword(String pwd) {
        m_password = pwd;
    }

}
