/*
 * Checked exception that carries a CloudError code, so callers can branch on the kind of failure
 * instead of parsing messages. Both constructors store the code, and the second also keeps the
 * underlying cause.
 */
package com.belnonex.pfu.cloudapi;

public class CloudException extends Exception {
    private static final long serialVersionUID = 1;
    private CloudError mErrorCode;

    /**
     * Constants keep their declaration order, so moving one changes any value derived from
     * ordinal().
     */
    public enum CloudError {
        NETWORK_ERROR,
        FILE_WRITE_ERROR,
        FILE_NOT_FOUND,
        ENCRYPTED_PDF,
        CLOUD_AUTHENTICATION_ERROR,
        CLOUD_UNAVAILABLE_ERROR,
        CLOUD_DATA_READ_ERROR,
        CLOUD_DATA_CONVERT_ERROR,
        CLOUD_DATA_NOT_EXIST,
        INTERNAL_ERROR,
        USER_CANCEL,
        XML_WRITE_ERROR,
        DECRYPT_ERROR,
        EXCEEDED_MAX_SIZE,
        MAX_VALUE,
        UNSUPPORT_FORMAT,
        SERVER_BUSY,
        USER_STOP,
        LOGIN_FAILED,
        CLOUD_DATA_ALREADY_EXISTS,
        MAX_UPLOAD_SIZE,
        IIIEGAL_FILE_NAME,
        CLOUD_FILE_RENAME_ILLEGAL_LETTER,
        GET_CLOUD_NORMAL_FOLDER_FILED,
        MAX_DOWNLOAD_SIZE,
        FILE_NAME_OR_PATH_TOO_LONG,
        NETWORK_ERROR_3G4G_AVAIL,
        FILE_NAME_CLOUD_EXIST,
        CLOUD_FILE_OVER_10000,
        CLOUD_FILE_NO_AUTHORITY,
        CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY
    }

    /**
     * No message or cause is set, so getMessage() returns null and the code is the only detail.
     */
    public CloudException(CloudError cloudErrorCode) {
        this.mErrorCode = cloudErrorCode;
    }

    public CloudException(Throwable e, CloudError cloudErrorCode) {
        super(e);
        this.mErrorCode = cloudErrorCode;
    }

    /**
     * Returns whatever code was passed in, which is null if the constructor got null.
     */
    public CloudError getErrorCode() {
        return this.mErrorCode;
    }
}
