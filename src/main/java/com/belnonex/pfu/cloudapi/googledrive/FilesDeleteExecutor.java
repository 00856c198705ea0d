/*
 * Deletes one Drive file by the Google Drive ID stored in a FilesDeleteEntity, running the request
 * through the base handler's executeDriveRequest. No result is produced, and an IOException here
 * is rethrown as a CloudException with INTERNAL_ERROR.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.cloudapi.CloudException;

import java.io.IOException;

public class FilesDeleteExecutor extends GoogleDriveHandler<Void> {

    private FilesDeleteEntity entity;

    public FilesDeleteExecutor(FilesDeleteEntity entity) {
        super(entity.credential);
        this.entity = entity;
    }

    @Override
    public void handle() throws CloudException {
        // Google Drive ファイル削除
        try {
            executeDriveRequest(entity.drive.files().delete(entity.fileInfo.getGoogleDriveID()), false);
        } catch (IOException e) {
            throw new CloudException(e, CloudException.CloudError.INTERNAL_ERROR);
        }
    }
}
