/*
 * Looks up a top-level Drive folder. It lists non-trashed folders with one fixed title, keeps
 * those whose first parent is the root, and picks the one with the earliest creation time. The
 * chosen ID becomes the handler result and is also passed to FolderCreateExecutor through
 * setSSCA_ID; a null or empty listing sets that value to null instead.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.cloudapi.CloudException;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;

public class FilesGetExecutor extends GoogleDriveHandler<String> {

    private Drive drive;

    public FilesGetExecutor(Drive drive, Credential credentail) {
        super(credentail);
        this.drive = drive;
    }

    @Override
    public void handle() throws CloudException {
        FileList l = null;
        Drive.Files.List request = null;
        String id = null;
        DateTime dateTime = null;
        try {
            request = drive.files().list().setQ("trashed= false and mimeType='application/vnd.google-apps.folder' and title='ScanSnap'");
        } catch (IOException e) {
        }
        // Only the first page of results is read; no page token is followed.
        l = executeDriveRequest(request, false);
        if (l!=null && !l.isEmpty() && l.getItems().size() != 0) {
            for (File file : l.getItems()) {
                if (file  == null ){
                    continue ;
                }
                if (file.getParents() == null || file.getParents().size() <= 0) {
                    continue;
                }
                if (file.getParents().get(0) == null) {
                    continue;
                }
                // Only the first parent is examined, so a folder whose root link is not listed
                // first is skipped.
                if (file.getParents().get(0).getIsRoot() == false) {
                    continue;
                }
                DateTime d = file.getCreatedDate();
                // ルート直下で最も古いフォルダを採用する
                if ( d != null && (dateTime == null || (d != null && d.getValue() < dateTime.getValue()))) {
                    dateTime = d ;
                    id = file.getId();
                    FolderCreateExecutor.setSSCA_ID(id);
                }

            }
        } else {
            FolderCreateExecutor.setSSCA_ID(null);
        }
        // If items exist but none sit under the root, id stays null and setSSCA_ID is not called,
        // so the value held there is left unchanged.
        result = id;
    }
}
