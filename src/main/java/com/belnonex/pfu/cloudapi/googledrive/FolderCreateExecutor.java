/*
 * Creates a Drive folder named by the entity, with no parent set so Drive places it in the root
 * folder, and stores it as a FolderFileInfo result. The static SSCA_ID acts as a one-shot skip:
 * when it is non-null, handle makes no request and does not assign result. handle clears SSCA_ID
 * in both cases, so the next call creates the folder unless the ID is set again.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.FolderFileInfo;
import com.google.api.services.drive.model.File;

import java.io.IOException;

public class FolderCreateExecutor extends GoogleDriveHandler<FolderFileInfo> {

    private FolderCreateEntity entity;
    private static String SSCA_ID = null;

    public static String getSSCA_ID() {
        return SSCA_ID;

    }

    public static void setSSCA_ID(String sssca_id) {
        SSCA_ID = sssca_id;
    }

    public FolderCreateExecutor(FolderCreateEntity entity) {
        super(entity.credential);
        this.entity = entity;

    }

    @Override
    public void handle() throws CloudException {
        if (SSCA_ID == null) {
            File body = new File();
            body.setTitle(entity.folderName);
            body.setMimeType(com.belnonex.pfu.cloudapi.googledrive.GoogleDriveHandler.MIME_TYPE_FOLDER);
            com.google.api.services.drive.model.File metaData = null;
            try {
                metaData = executeDriveRequest(entity.drive.files().insert(body), false);
                if (metaData != null) result = BaseFileInfoUtil.newFolderFileInfo(metaData);
            } catch (IOException e) {
                throw new CloudException(e, CloudException.CloudError.INTERNAL_ERROR);
            }
        }
        SSCA_ID = null;
    }

}
