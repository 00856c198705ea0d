package com.belnonex.pfu.net;

import com.belnonex.pfu.util.MyLog;

import java.io.Serializable;

/**
 * Holds one error code. Only the codes listed in the constructor are kept; any other code becomes
 * APP_SCT_RET_UNEXPECTED_SW_ERROR, so getErrorCode always returns a listed value.
 */
public class SSDeviceWifiError implements Serializable {
    /**
     * The constructor always overwrites this initial value.
     */
    private int m_errorCode = APP_SCT_RET_SUCCESS;
    /**
     * Changing this breaks reading instances serialised with the current value.
     */
    private static final long serialVersionUID = -4750107158542082964L;

    public static final int APP_SCT_RET_SUCCESS = 0;
    public static final int APP_SCT_RET_ERROR = 16;

    /**
     * Hex literals above 0x7FFFFFFF are negative ints in Java; 0xA0000003 is below zero, so sign
     * checks or ordering treat these codes as negative.
     */
    public static final int APP_SCT_RET_DISCONNECTED                = 0xA0000003;
    public static final int APP_SCT_RET_INVALID_PARAM               = 0xA0000004;
    public static final int APP_SCT_RET_BAD_NETWORK_CONNECTION      = 0xA0000007;
    public static final int APP_SCT_RET_UNEXPECTED_SW_ERROR         = 0xA0000008;
    public static final int APP_SCT_RET_UNSUPPORT_VERSION           = 0xA0000009;
    public static final int APP_SCT_RET_FIRMUPDATE_FAIL             = 0xA000000A;
    public static final int APP_SCLOUD_ACCESS_TOKEN_PARAM_ERROR        = 0xf0000001;          // InvalidParameter error
    public static final int APP_SCLOUD_ACCESS_TOKEN_AUTH_ERROR         = 0xf0000002;          // Auth error
    public static final int APP_SCLOUD_ACCESS_TOKEN_COMMUNICATION_ERROR= 0xf0000003;          // Communication error
    public static final int APP_SCLOUD_ACCESS_TOKEN_UNEXPECTED_ERROR   = 0xf0000004;          // unexpected error
    public static final int APP_SCT_RET_SSID_NO_FIND                = 0xA000000C;      // Scanner not found.
    public static final int APP_SCT_RET_FIRMUPDATE_CANCEL           = 0xA000000D;     // Firmware update has been stopped.
    public static final int APP_SCT_RET_SERVICE_CONNECT_FAIL        = 0xA000000E;     // Failed to Connection Services class during firmware update
    public static final int APP_SCT_RET_INTERNAL_ERR                = 0xA000000F;
    public static final int APP_SCT_RET_UNSUPPORT_DEVICE            = 0xA0000010;
    public static final int APP_SCT_RET_RESET_SCANNER_INFO_SERVER_ERROR = 0xA0000011;
    // for SetProfileInfo
    public static final int APP_SET_PROF_INFO_ERR_UNKNOWN = -1;    // unknown error
    public static final int APP_SET_PROF_INFO_ERR_DISCONNECTED = 1;    // disconnected scanner
    public static final int APP_SET_PROF_INFO_ERR_NOT_EXIST = 2;    // not exist the specified profile
    public static final int APP_SET_PROF_INFO_ERR_LIMIT_OVER = 3;    // the number of profile is over limit


    /**
     * Of these, only -1 passes the constructor, because it equals APP_SET_PROF_INFO_ERR_UNKNOWN.
     * The codes -2 to -4 become APP_SCT_RET_UNEXPECTED_SW_ERROR.
     */
    public static final int APP_SET_START_MODE_FAIL_UNKNOWN = -1;    // Failed to set start mode (Unknown defect)
    public static final int APP_SET_START_MODE_FAIL_PARAMERR = -2;    // Failed to set start mode (Parameter error)
    public static final int APP_SET_START_MODE_FAIL_NOTREVERSE=-3;    // Failed to set start mode (You can not reverse enable / disable setting)
    public static final int APP_SET_START_MODE_FAIL_REVERSED = -4;    // Failed to set start mode (Reversal enabled / disabled settings)

    /**
     * SSDeviceWifiError Constructor.
     *
     * @param nError - the error code; unknown codes become APP_SCT_RET_UNEXPECTED_SW_ERROR
     */
    SSDeviceWifiError(int nError) {
        // A new constant must also be added here, or it is replaced by
        // APP_SCT_RET_UNEXPECTED_SW_ERROR.
        if(nError == APP_SCT_RET_SUCCESS
                || nError == APP_SCT_RET_ERROR
                || nError == APP_SCT_RET_DISCONNECTED
                || nError == APP_SCT_RET_INVALID_PARAM
                || nError == APP_SCT_RET_BAD_NETWORK_CONNECTION
                || nError == APP_SCT_RET_UNEXPECTED_SW_ERROR
                || nError == APP_SCT_RET_UNSUPPORT_VERSION
                || nError == APP_SCT_RET_FIRMUPDATE_FAIL
                || nError == APP_SCLOUD_ACCESS_TOKEN_PARAM_ERROR
                || nError == APP_SCLOUD_ACCESS_TOKEN_AUTH_ERROR
                || nError == APP_SCLOUD_ACCESS_TOKEN_COMMUNICATION_ERROR
                || nError == APP_SCLOUD_ACCESS_TOKEN_UNEXPECTED_ERROR
                || nError == APP_SCT_RET_SSID_NO_FIND
                || nError == APP_SCT_RET_FIRMUPDATE_CANCEL
                || nError == APP_SCT_RET_SERVICE_CONNECT_FAIL
                || nError == APP_SCT_RET_INTERNAL_ERR
                || nError == APP_SCT_RET_UNSUPPORT_DEVICE
                || nError == APP_SET_PROF_INFO_ERR_DISCONNECTED
                || nError == APP_SET_PROF_INFO_ERR_NOT_EXIST
                || nError == APP_SET_PROF_INFO_ERR_LIMIT_OVER
                || nError == APP_SCT_RET_RESET_SCANNER_INFO_SERVER_ERROR
                || nError == APP_SET_PROF_INFO_ERR_UNKNOWN)
        {
            m_errorCode = nError;
        }
        else
        {
            MyLog.addLog("", "Unknow WiFi Error happened! ErrorCode: " + nError, false);
            m_errorCode = APP_SCT_RET_UNEXPECTED_SW_ERROR;
        }
    }

    public int getErrorCode(){
        return m_errorCode;
    }

}
