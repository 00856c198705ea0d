/*
 * Carries the parameters for an upload to Drive: the file info to send, an Android Context and the
 * ID of the parent folder. The constructor validates each of them, and the drive and credential go
 * to the base class.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.content.Context;

import com.belnonex.pfu.file.BaseFileInfo;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;

public class FilesUploadEntity extends GoogleDriveHandlerEntity {

    public FilesUploadEntity(Drive drive, Credential credential, BaseFileInfo fileInfo, Context context, String id) {
        super(drive, credential);
        checkNull(fileInfo, "fileInfo");
        checkNull(context, "context");
        checkNullOrEmpty(id, "id");
        this.fileInfo = fileInfo;
        this.context = context;
        this.parentId = id;
    }

    // 送信する対象のファイル情報
    BaseFileInfo fileInfo;
    Context context;

    String parentId;
}
