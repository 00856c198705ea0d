/*
 * Carries the parameters for a Drive download: the drive and credential through the base class,
 * the target file info and an Android Context. Both are validated with checkNull in the
 * constructor.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.content.Context;

import com.belnonex.pfu.file.BaseFileInfo;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;

public class FilesDownloadEntity extends GoogleDriveHandlerEntity {

    public FilesDownloadEntity(Drive drive, Credential credential, BaseFileInfo fileInfo, Context context) {
        super(drive, credential);
        checkNull(fileInfo, "fileInfo");
        checkNull(context, "context");

        this.fileInfo = fileInfo;
        this.context = context;
    }

    // ダウンロード対象の情報
    BaseFileInfo fileInfo;
    Context context;
}
