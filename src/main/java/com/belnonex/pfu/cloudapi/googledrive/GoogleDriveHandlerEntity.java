/*
 * Base for request parameter holders: it requires a non-null Drive client and credential and gives
 * subclasses argument checks, each of which throws InvalidParameterException carrying the argument
 * name.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.text.TextUtils;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;

import java.security.InvalidParameterException;
import java.util.List;

public abstract class GoogleDriveHandlerEntity {
    Drive drive;
    Credential credential;

    GoogleDriveHandlerEntity(Drive drive, Credential credential) {
        checkNull(drive, "drive");
        checkNull(credential, "credential");
        this.drive = drive;
        this.credential = credential;
    }

    <T> void checkNull(T obj, String argName) {
        if (obj == null) {
            throw new InvalidParameterException(argName);
        }
    }

    void checkNullOrEmpty(String obj, String argName) {
        if (TextUtils.isEmpty(obj)) {
            throw new InvalidParameterException(argName);
        }
    }

    <T> void checkNullOrEmpty(List<T> obj, String argName) {
        if (obj == null || obj.size() == 0) {
            throw new InvalidParameterException(argName);
        }
    }

    /**
     * Passes when code equals at least one of validValues, and always throws when none are given;
     * for example checkValid(2, "type", 1, 2) passes and checkValid(3, "type", 1, 2) throws.
     */
    void checkValid(int code, String argName, int... validValues) {
        int count = 0;
        for (int v : validValues) {
            if (v == code) ++count;
        }
        if (count == 0) {
            throw new InvalidParameterException(argName);
        }
    }
}
