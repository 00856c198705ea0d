/*
 * Size limits for Wi-Fi and network setting fields, held as compile-time int constants in a
 * package-private class with no methods. Because they are static final primitives with constant
 * values, Java inlines them into the classes that use them, so changing one requires recompiling
 * every class that uses it.
 */
package com.belnonex.pfu.net;

class SetWifiDef {
	public static final int  APP_SFC_SIZE_SERIAL_NO 			= 10;
	
	public static final int  APP_SFC_SIZE_AUTH_ID			= 64;
	public static final int  APP_SFC_SIZE_AUTH_PWD			= 64;
	public static final int  APP_SFC_SIZE_PROXY_USERNAME		= 16;
	public static final int  APP_SFC_SIZE_PROXY_PASSWORD		= 16;
	public static final int  APP_SFC_SIZE_HTTP_PROXY_ADDR	= 255;		
	
	public static final int  APP_SFC_SIZE_MAC_ADDR			= 17;
	public static final int  APP_SFC_SIZE_AP_ESSID			= 32;	
	public static final int  APP_SFC_SIZE_AP_FREQ			= 10;	
	public static final int  APP_SFC_SIZE_AP_QUALITY			= 7;	
	public static final int  APP_SFC_SIZE_AP_BITRATE			= 16;	
	public static final int  APP_SFC_SIZE_AP_PROTO			= 16;	
	public static final int  APP_SFC_SIZE_AP_MODE			= 7;	
	public static final int  APP_SFC_SIZE_AP_CIPHERS			= 4;	
	public static final int  APP_SFC_SIZE_AP_AUTH			= 6;
	public static final int  APP_SFC_SIZE_EAP_KIND			= 4;	
	public static final int  APP_SFC_SIZE_PHASE2			= 8;	
	public static final int  APP_SFC_SIZE_PAIRWISE			= 7;	
	public static final int  APP_SFC_SIZE_IPV4_ADDR			= 15;
	/**
	 * The IPv4 netmask and gateway below use the same size as the IPv4 address (15), and the IPv6
	 * gateway uses the same size as the IPv6 address (39).
	 */
	public static final int  APP_SFC_SIZE_IPV6_ADDR			= 39;	
	public static final int  APP_SFC_SIZE_IPV4_NETMASK		= 15;	
	public static final int  APP_SFC_SIZE_IPV4_GATEWAY		= 15;	
	public static final int  APP_SFC_SIZE_IPV6_GATEWAY		= 39;	
	public static final int  APP_SFC_SIZE_ALGORITHM			= 32;	
	public static final int  APP_SFC_SIZE_AP_SECKEY			= 64;
	/**
	 * Each encoded size here is three times its plain counterpart: 192 = 3 × 64 for the security
	 * key, and 48 = 3 × 16 for the password key below. The same ratio holds for AUTH_PWD_ENC,
	 * PROXY_PASSWORD_ENC and PRVKEY_PWD_ENC further down.
	 */
	public static final int  APP_SFC_SIZE_AP_SECKEY_ENC		= 192;	
	public static final int  APP_SFC_SIZE_PWD_INIT_VAL		= 4;	
	public static final int  APP_SFC_SIZE_PWD_KEY			= 16;	
	public static final int  APP_SFC_SIZE_PWD_KEY_ENC		= 48;
	/**
	 * A PSK is either 64 hex digits or a string of 8 to 63 characters, so a length check needs the
	 * hex case separate from the string range.
	 */
	public static final int  APP_SFC_SIZE_AP_PSK_HEX			= 64;
	public static final int  APP_SFC_SIZE_AP_PSK_STR_MAX		= 63;
	public static final int  APP_SFC_SIZE_AP_PSK_STR_MIN		= 8;	
	/**
	 * Each hex size is twice its string size, two hex digits per character: 26 = 2 × 13 and 10 = 2
	 * × 5.
	 */
	public static final int  APP_SFC_SIZE_AP_WEP104_HEX		= 26;	
	public static final int  APP_SFC_SIZE_AP_WEP104_STR		= 13;
	public static final int  APP_SFC_SIZE_AP_WEP40_HEX		= 10;	
	public static final int  APP_SFC_SIZE_AP_WEP40_STR		= 5;	
	public static final int  APP_SFC_SIZE_APLIST_LIMIT		= 32;
	public static final int  APP_SFC_SIZE_ADDR_MIN			= 7;
	
	public static final int  APP_SFC_SIZE_CLIENTLIST_LIMIT	= 10;	
	public static final int  APP_SFC_SIZE_AUTH_PWD_ENC		= 192;	
	public static final int  APP_SFC_SIZE_PROXY_PASSWORD_ENC	= 48;	
	public static final int  APP_SFC_SIZE_SIG_THRESHOLD		= 4;	
	public static final int  APP_SFC_SIZE_SUBJECT_NAME		= 128;
	public static final int  APP_SFC_SIZE_VALIDITY			= 19;	
	public static final int  APP_SFC_SIZE_PRVKEY_PWD			= 64;
	public static final int  APP_SFC_SIZE_PRVKEY_PWD_ENC		= 192;
	public static final int  APP_SFC_SIZE_ISSUER_NAME		= 128;
	public static final int  APP_SFC_SIZE_CLRT_LST_NUM		= 10;
	/**
	 * Evaluates to 4000 at compile time.
	 */
	public static final int  APP_SFC_SIZE_CLRT_FILE_SZ		= 400*10;
	public static final int  APP_SFC_SIZE_SCANNER_VL			= 32;
	public static final int  APP_SFC_SIZE_SOFTWARE_VL		= 32;
	public static final int  APP_SFC_SIZE_CLRT_FILE_NAME		= 32;
	/**
	 * Two PIN lengths are allowed: 8 for the full form and 4 for the short form.
	 */
	public static final int  APP_SFC_SIZE_WPS_PIN			= 8;
	public static final int  APP_SFC_SIZE_WPS_PIN_SHORT		= 4;
	public static final int  APP_SFC_SIZE_PROFILE_MAX_NUM	= 5;
	public static final int  APP_SFC_SIZE_WIFI_IF			= 6;	
	public static final int  APP_SFC_SIZE_CLRT_SERIAL		= 59;
	
	/**
	 * These proxy limits are 256, far larger than the 16 allowed for PROXY_USERNAME and
	 * PROXY_PASSWORD above, so the two sets of limits must not be mixed up.
	 */
	public static final int  APP_SFC_SIZE_PROXYINF3_USERNAME	= 256;	
	public static final int  APP_SFC_SIZE_PROXYINF3_PASSWORD	= 256;	
	public static final int  APP_SFC_SIZE_SCAN_NAME			= 64;	
	public static final int  APP_SFC_SIZE_USE_ST_DATE		= 32;	

	public static final int  APP_SFC_SIZE_FUNCTIONAL_VL		= 5;
}
