/*
 * Base class for cloud service back ends. All but three operations have default bodies, so a
 * subclass overrides only what its service supports. Every subclass must still implement share
 * path building, folder info setup and stopping downloads. The defaults do no work: getters return
 * null and isLogin returns false, while the existence and change checks return true and Logout
 * reports success.
 */
package com.belnonex.pfu.cloudapi;

import android.content.Intent;

import com.belnonex.pfu.file.BaseFileInfo;
import com.microsoft.graph.concurrency.ICallback;

import java.util.ArrayList;

public abstract class CloudAPI {
    public boolean isLogin(String databaseFilePath) {
        return false;
    }

    public Boolean UseAuthentication() {
        return false;
    }

    public Intent AuthenticationActivity() {
        return null;
    }

    public void onAuthenticationActivityResult(int requestCode, Intent intentData) {
    }

    public void Login() throws CloudException {
    }

    /**
     * The default never invokes the callback, so a caller that waits on it gets no reply unless a
     * subclass overrides this.
     */
    public void Login(ICallback<Void> icallback) throws CloudException {
    }

    @Deprecated
    public void Login(String displayName, String password) throws CloudException {
    }

    /**
     * Returns true by default, so logging out of a back end with no session reports success.
     */
    public boolean Logout() {
        return true;
    }

    public String GetSharePath() throws CloudException {
        return null;
    }

    public CloudUser getUser() throws CloudException {
        return null;
    }

    /**
     * Results are added to the caller's list. The default adds nothing, so the list comes back
     * unchanged.
     */
    public void getCloudFileInfo(ArrayList<BaseFileInfo> cloudFileInfos, String displayName, int operationType) throws CloudException {
    }

    public void getCloudFileInfoByGuid(ArrayList<BaseFileInfo> cloudFileInfos, BaseFileInfo baseFileInfo) throws CloudException {
    }

    public void setKeepChangedKey(boolean isKeepChungedKey) {
    }

    /**
     * Defaults to true, so a caller that checks before renaming treats the name as taken unless a
     * subclass answers.
     */
    public boolean isNewNameExistInCloud(BaseFileInfo baseFileInfo, String inputText) throws CloudException {
        return true;
    }

    public void renameCloudFile(BaseFileInfo baseFileInfo) throws CloudException {
    }

    public abstract String getSharePath(String urlPath, String sharePath) throws CloudException;

    /**
     * Like the rename check, the existence and folder change checks default to true.
     */
    public boolean isExistInCloud(BaseFileInfo baseFileInfo) throws CloudException {
        return true;
    }

    public boolean isExistInCloudIgnoreSublist(BaseFileInfo baseFileInfo) throws CloudException {
        return true;
    }

    public boolean isFolderChanged(BaseFileInfo baseFileInfo) throws CloudException {
        return true;
    }

    public void upload(BaseFileInfo baseFileInfo) throws CloudException {
    }

    public void download(BaseFileInfo baseFileInfo) throws CloudException {
    }

    public void downloadPreviewFile(BaseFileInfo baseFileInfo) throws CloudException {
    }

    public void delete(BaseFileInfo baseFileInfo) throws CloudException {
    }

    public abstract void setFolderInfo(BaseFileInfo baseFileInfo);

    /**
     * Defaults to false, meaning no multiple sync folders are reported.
     */
    public boolean isMultiSyncFolderInCloud() throws CloudException {
        return false;
    }

    public void onLoginResume() {
    }

    public abstract void stopDownload();

    public void stopSync() {
    }

    public void setSharePathEmpty() {
    }
}
