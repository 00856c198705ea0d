/*
 * Holds the inputs and output for a Drive folder listing: a non-empty folder ID, a mode limited to
 * 0 to 3, and a caller-supplied list that listing results are appended to. The constructor
 * validates each with the base class checks.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.file.BaseFileInfo;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;

import java.util.List;

public class FilesListEntity extends GoogleDriveHandlerEntity {

    public FilesListEntity(Drive drive, Credential credential, String folder, int mode, List<BaseFileInfo> cloudFileInfo) {
        super(drive, credential);
        checkNullOrEmpty(folder, "strFolder");
        checkValid(mode, "nMode", 0,1,2,3);
        checkNull(cloudFileInfo, "wrk_CloudInfo");

        this.strFolder = folder;
        this.nMode = mode;
        this.wrk_CloudFileInfo = cloudFileInfo;
    }

    // 入力パラメータ
    String strFolder;
    int nMode;

    // 出力パラメータ
    List<BaseFileInfo> wrk_CloudFileInfo;
}
