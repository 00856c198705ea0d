/*
 * Holds the parameters for a Drive rename: the new name, which must be non-null and non-empty, and
 * the target file info. The drive and credential go to the base class.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.file.BaseFileInfo;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;

public class FilesRenameEntity extends GoogleDriveHandlerEntity {

    public FilesRenameEntity(Drive drive, Credential credential, String newName, BaseFileInfo fileInfo) {
        super(drive, credential);
        checkNullOrEmpty(newName, "newName");
        checkNull(fileInfo, "fileInfo");
        this.newName = newName;
        this.fileInfo = fileInfo;
    }

    // 名前変更対象の情報
    String newName;
    BaseFileInfo fileInfo;
}
