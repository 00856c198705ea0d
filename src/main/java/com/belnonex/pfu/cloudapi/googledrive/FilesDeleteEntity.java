/*
 * Holds the parameters for a Drive delete: the drive and credential through the base class, plus
 * the target file info, which the constructor validates with checkNull.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.file.BaseFileInfo;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;

public class FilesDeleteEntity extends GoogleDriveHandlerEntity {

    public FilesDeleteEntity(Drive drive, Credential credential, BaseFileInfo fileInfo) {
        super(drive, credential);
        checkNull(fileInfo, "fileInfo");
        this.fileInfo = fileInfo;
    }

    // 削除対象のファイル情報
    BaseFileInfo fileInfo;
}
