/*
 * Maps the HTTP status code of a failed Drive call to a CloudException category and always throws,
 * never returning normally. Codes 403, 409, 500 and 503 become SERVER_BUSY; 404 and 410 become
 * CLOUD_DATA_NOT_EXIST; 408, 502 and 504 become CLOUD_DATA_READ_ERROR; any other code becomes
 * INTERNAL_ERROR.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.cloudapi.CloudException;

public class ExceptionConverter {

    public static void convert(int statusCode, Exception exception) throws CloudException {
        switch (statusCode) {
            case 503:
            case 409:
            case 500:
            case 403:
                throw new CloudException(exception, CloudException.CloudError.SERVER_BUSY);
            case 404:
            case 410:
                throw new CloudException(exception, CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
            case 408:
            case 502:
            case 504:
                throw new CloudException(exception, CloudException.CloudError.CLOUD_DATA_READ_ERROR);
            default:
                throw new CloudException(exception, CloudException.CloudError.INTERNAL_ERROR);
        }
    }
}
