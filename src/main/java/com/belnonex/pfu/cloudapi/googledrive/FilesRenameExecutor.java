/*
 * Renames a Drive file or folder by sending an update with a new title and original filename for
 * the stored Drive ID. The file type chooses the path: JPEG and PDF (1 and 2) also copy the
 * server's new modified time back into the file info, types 3 and 4 only rename, and any other
 * type fails with INTERNAL_ERROR. Both paths act only when the file info has a non-empty original
 * name. For files a missing one throws InvalidParameterException, while for types 3 and 4 the
 * update is skipped.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.cloudapi.CloudException;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Date;

public class FilesRenameExecutor extends GoogleDriveHandler<Void> {

    private FilesRenameEntity entity;

    public FilesRenameExecutor(FilesRenameEntity entity) {
        super(entity.credential);
        this.entity = entity;
    }

    // エントリポイント
    @Override
    public void handle() throws CloudException {

        try {
            switch (entity.fileInfo.getFileType()) {
                case 1: case 2:
                    if (entity.fileInfo.getStrOriName() != null && entity.fileInfo.getStrOriName().length() > 0) {
                        // Google Drive 名前の上書き
                        File file = new File();
                        file.setOriginalFilename(entity.newName);
                        file.setTitle(entity.newName);
                        // The returned File supplies the modified time read below, so its
                        // getModifiedDate must be non-null.
                        File fr = executeDriveRequest(entity.drive.files().update(entity.fileInfo.getGoogleDriveID(), file), false);
                        // 同期アクション 5, 6, 7 以外の場合は更新日時を反映する
                        int syncAction = entity.fileInfo.getSyncAction();
                        // Example: syncAction 5 leaves both cloud dates as they were; any other
                        // value, such as 1, replaces them with the server time.
                        if (syncAction != 5 && syncAction != 6 && syncAction != 7) {
                            entity.fileInfo.setCloudLastModifyDate(new Date(fr.getModifiedDate().getValue()));
                            entity.fileInfo.setCloudModifyDateThisTime(new Date(fr.getModifiedDate().getValue()));
                        }
                    } else {
                        throw new InvalidParameterException("fileInfo.m_strOriName is null");
                    }
                    break;
                case 4:
                case 3://フォルダ
                    // Google Drive 名前の上書き
                    if (entity.fileInfo.getStrOriName() != null && entity.fileInfo.getStrOriName().length() > 0)
                    {
                        File file = new File();
                        file.setOriginalFilename(entity.newName);
                        file.setTitle(entity.newName);
                        File fr = executeDriveRequest(entity.drive.files().update(entity.fileInfo.getGoogleDriveID(), file), false);
                    }
                    break;
                default:
                    throw new CloudException(CloudException.CloudError.INTERNAL_ERROR);
            }
        } catch (IOException e) {
            // An IOException from building or running the update is rethrown as INTERNAL_ERROR.
            throw new CloudException(CloudException.CloudError.INTERNAL_ERROR);
        }
    }
}
