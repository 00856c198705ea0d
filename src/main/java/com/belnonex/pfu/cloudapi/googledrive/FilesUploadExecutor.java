/*
 * Uploads a scanned JPEG or PDF file, or a folder entry together with the files listed under it,
 * to Google Drive using chunked resumable uploads, and broadcasts progress as it goes. handle()
 * sends type 3 entries down the folder path and every other entry down the single-file path, and
 * calls finish() whether or not an upload throws. The folder path creates the remote folder when
 * the entry holds no Drive ID, then sends each listed file into it through the same single-file
 * routine. Drive IDs, remote paths and modification dates returned by Drive are written back onto
 * the BaseFileInfo objects passed in.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class FilesUploadExecutor extends GoogleDriveHandler<Void> {

    private FilesUploadEntity entity;

    private static final String UPLOAD_TYPE = "uploadType";
    private static final String UPLOAD_TYPE_RESUMABLE = "resumable";
    /**
     * 512 KiB, that is 524288 bytes per chunk; MediaHttpUploader accepts only multiples of 256
     * KiB, so this is two minimum chunks, and the progress listener fires about once per 512 KiB
     * sent.
     */
    private static final int CHUNK_SIZE = 512 * 1024;

    /**
     * Static and public, so all executors share it; each uploadSingleFile call replaces it with
     * the stream of the file being sent.
     */
    public static FileInputStream fileStream;

    public FilesUploadExecutor(FilesUploadEntity entity) {
        super(entity.credential);
        this.entity = entity;
    }

    @Override
    public void handle() throws CloudException {
        super.handle();
        try {
            // The same intent, with no extras, is broadcast on every progress change; the
            // percentage itself is stored on a BaseFileInfo through setProgress before each
            // broadcast.
            Intent upUIIntent = new Intent();
            upUIIntent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
            // file type 3 is a folder holding several files
            if (entity.fileInfo.getFileType() == 3) {
                uploadMultiFile(entity.fileInfo, upUIIntent);
            } else {
                // A lone file measures progress against its own size with nothing sent before it,
                // so currentSize starts at 0.
                uploadSingleFile(entity.fileInfo, null, entity.parentId, upUIIntent, entity.fileInfo.getSize(), 0);
            }
        } finally {
            // Runs even when an upload throws, so status reaches FINISHED and the thread started
            // by stop() can end.
            finish();
        }
    }

    /**
     * Returns true when stopped before any file is sent or after every file succeeds; a
     * CloudException other than the handled missing-remote case propagates and leaves the failing
     * file and every later one in m_syncList.
     */
    private boolean uploadMultiFile(BaseFileInfo folderInfo, Intent upUIIntent) throws CloudException {
        boolean result = true;
        com.google.api.services.drive.model.File fileFolder = new com.google.api.services.drive.model.File();
        if (folderInfo.getCloudFileName() != null && !folderInfo.getCloudFileName().equals("")) {
            fileFolder.setTitle(folderInfo.getCloudFileName());
        } else {
            fileFolder.setTitle(folderInfo.getName());
        }
        fileFolder.setParents(Arrays.asList(new ParentReference().setId(entity.parentId)));
        fileFolder.setMimeType(com.belnonex.pfu.cloudapi.googledrive.GoogleDriveHandler.MIME_TYPE_FOLDER);
        // A stored Drive ID means the folder is reused as is and no insert request is made.
        if (TextUtils.isEmpty(folderInfo.getGoogleDriveID())) {
            try {
                com.google.api.services.drive.model.File folderID = executeDriveRequest(entity.drive.files().insert(fileFolder), false);
                // The folder's Drive ID doubles as its remote path.
                folderInfo.setGoogleDriveID(folderID.getId());
                folderInfo.setRemotePath(folderID.getId());
                if (folderID != null)
                    folderInfo.setCloudLastModifyDate(new Date(folderID.getModifiedDate().getValue()));
            } catch (IOException ioe) {
                throw new CloudException(ioe, CloudException.CloudError.INTERNAL_ERROR);
            }
        }
        CloudPreferenceInfo.getInstance().setJpgFolderCreated(true);
        // A stop that arrives before the loop returns true without sending any file.
        if (folderInfo.m_syncList == null || stopReceived)
            return result;
        else {
            long totalSize = folderInfo.m_syncList.size();
            long currentSize = 0;
            Iterator<BaseFileInfo> iter = folderInfo.m_syncList.iterator();
            while (iter.hasNext()) {
                BaseFileInfo fileInfo = iter.next();
                try {
                    // Progress is measured against the folder entry's size, offset by the bytes of
                    // files already sent: with a folder size of 3000, a first file of 1000 done
                    // and 500 bytes of the second uploaded, the folder shows (1000 + 500) * 100 /
                    // 3000 = 50.
                    result = uploadSingleFile(fileInfo, folderInfo, folderInfo.getGoogleDriveID(), upUIIntent, folderInfo.getSize(), currentSize);
                } catch (CloudException ce) {
                    // the remote file is gone: upload it again as a new file
                    if (ce.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST && fileInfo.getGoogleDriveID() != null && !fileInfo.getGoogleDriveID().equals("")) {
                        fileInfo.setGoogleDriveID(null);
                        result = uploadSingleFile(fileInfo, folderInfo, folderInfo.getGoogleDriveID(), upUIIntent, folderInfo.getSize(), currentSize);
                    } else {
                        throw ce;
                    }
                }
                // Each sent file moves from m_syncList to m_syncSuccList and its size is added to
                // the offset, so m_syncList ends up holding only files not yet sent; a stop ends
                // the loop.
                if (result && !stopReceived) {
                    if (folderInfo.m_syncSuccList == null) {
                        folderInfo.m_syncSuccList = new ArrayList<>();
                    }
                    folderInfo.m_syncSuccList.add(fileInfo);
                    currentSize += fileInfo.getSize();
                    iter.remove();
                } else {
                    break;
                }
            }
            // After a full run the folder metadata is sent again unchanged, only to read back its
            // new modification date.
            if (result && !stopReceived) {
                Drive.Files.Update update;
                try {
                    update = entity.drive.files().update(folderInfo.getGoogleDriveID(), fileFolder);
                    com.google.api.services.drive.model.File metaData = executeDriveRequest(update, false);
                    if (metaData != null)
                        folderInfo.setCloudLastModifyDate(new Date(metaData.getModifiedDate().getValue()));
                } catch (IOException ioe) {
                }
            }
            return result;
        }
    }

    /**
     * Maps file type 1 to JPEG and type 2 to PDF, and rejects any other type with INTERNAL_ERROR.
     * With no stored Drive ID it inserts a new file under parentID; with one it replaces that
     * file's content and metadata in place. Progress goes to the folder entry when one is given,
     * else to the file itself. Returns true or throws; a missing local file becomes
     * FILE_WRITE_ERROR.
     */
    private boolean uploadSingleFile(BaseFileInfo fileInfo, BaseFileInfo folderInfo, String parentID, Intent upUIIntent, long totalSize, long currentSize)
            throws CloudException {
        com.google.api.services.drive.model.File metaData = null;
        String mimeType = null;
        int fileType = fileInfo.getFileType();
        if (fileType == 1)
            mimeType = com.belnonex.pfu.cloudapi.googledrive.GoogleDriveHandler.MIME_TYPE_IMAGE_JPEG;
        else if (fileType == 2)
            mimeType = com.belnonex.pfu.cloudapi.googledrive.GoogleDriveHandler.MIME_TYPE_APPLICATION_PDF;
        else
            throw new CloudException(CloudException.CloudError.INTERNAL_ERROR);
        File fileContent = new File(fileInfo.getFullPathName());
        try {
            fileStream = new FileInputStream(fileContent);
            InputStreamContent mediaContent = new InputStreamContent(mimeType, new BufferedInputStream(fileStream));
            com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
            if (fileInfo.getCloudFileName() != null && !fileInfo.getCloudFileName().equals("")) {
                newFile.setTitle(fileInfo.getCloudFileName());
            } else {
                newFile.setTitle(fileInfo.getName());
            }
            newFile.setParents(Arrays.asList(new ParentReference().setId(parentID)));
            newFile.setMimeType(mimeType);
            if (TextUtils.isEmpty(fileInfo.getGoogleDriveID())) {
                try {
                    Drive.Files.Insert insert = entity.drive.files().insert(newFile, mediaContent);
                    MediaHttpUploader uploader = insert.getMediaHttpUploader();
                    uploader.setChunkSize(CHUNK_SIZE);
                    // With direct upload off, MediaHttpUploader uses the resumable protocol in
                    // CHUNK_SIZE pieces, which gives the listener progress after each chunk.
                    uploader.setDirectUploadEnabled(false);
                    uploader.setProgressListener(new FileUploadProgressListener((folderInfo == null ? fileInfo : folderInfo), totalSize, currentSize, entity.context, upUIIntent));
                    insert.set(UPLOAD_TYPE, UPLOAD_TYPE_RESUMABLE);
                    metaData = executeDriveRequest(insert, false);
                    // Only an insert stores a new ID; the update branch keeps the ID it already
                    // had.
                    if (metaData != null) {
                        fileInfo.setGoogleDriveID(metaData.getId());
                    }
                } catch (IOException ioe) {
                    throw new CloudException(ioe, CloudException.CloudError.INTERNAL_ERROR);
                }
            } else {
                try {
                    Drive.Files.Update update = entity.drive.files().update(fileInfo.getGoogleDriveID(), newFile, mediaContent);
                    MediaHttpUploader uploader = update.getMediaHttpUploader();
                    uploader.setChunkSize(CHUNK_SIZE);
                    uploader.setDirectUploadEnabled(false);
                    uploader.setProgressListener(new FileUploadProgressListener((folderInfo == null ? fileInfo : folderInfo), totalSize, currentSize, entity.context, upUIIntent));
                    update.set(UPLOAD_TYPE, UPLOAD_TYPE_RESUMABLE);
                    metaData = executeDriveRequest(update, false);
                } catch (IOException ioe) {
                    throw new CloudException(ioe, CloudException.CloudError.INTERNAL_ERROR);
                }
            }
            if (metaData != null) {
                // For files the remote path is the download URL, unlike folders, which store their
                // ID.
                fileInfo.setRemotePath(metaData.getDownloadUrl());
                fileInfo.setCloudLastModifyDate(new Date(metaData.getModifiedDate().getValue()));
                fileInfo.setCloudModifyDateThisTime(new Date(metaData.getModifiedDate().getValue()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new CloudException(e, CloudException.CloudError.FILE_WRITE_ERROR);
        }
        return true;
    }

    /**
     * Turns the uploader's byte count into a whole percentage of totalSize, counting the sentSize
     * bytes already sent by earlier files, stores it on the given entry and broadcasts the intent.
     */
    class FileUploadProgressListener implements MediaHttpUploaderProgressListener {

        private BaseFileInfo fileInfo;
        private long totalSize;
        private long sentSize;
        private Context context;
        private Intent intent;

        public FileUploadProgressListener(BaseFileInfo baseFileInfo, long totalSize, long sentSize, Context context, Intent intent) {
            this.fileInfo = baseFileInfo;
            this.totalSize = totalSize;
            this.sentSize = sentSize;
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            int progress = 0;
            switch (uploader.getUploadState()) {
                case MEDIA_IN_PROGRESS: {
                    // Worked example: totalSize 2000000, sentSize 500000 and 524288 bytes uploaded
                    // give 1024288 * 100 / 2000000 = 51; the sum is multiplied as a long before
                    // dividing, and a totalSize of 0 makes the division throw.
                    progress = (int) ((sentSize + uploader.getNumBytesUploaded()) * 100 / totalSize);
                    fileInfo.setProgress(progress);
                    context.sendBroadcast(intent);
                    break;
                }
                case MEDIA_COMPLETE: {
                    // The exact-match case covers a lone file or the last file of a folder; an
                    // earlier file in a folder finishes at its partial share of the total.
                    if (sentSize + uploader.getNumBytesUploaded() == totalSize) {
                        fileInfo.setProgress(100);
                    } else {
                        progress = (int) ((sentSize + uploader.getNumBytesUploaded()) * 100 / totalSize);
                        fileInfo.setProgress(progress);
                    }
                    context.sendBroadcast(intent);
                    break;
                }
                // Not-started and initiation states change nothing and send no broadcast.
                default: {

                    break;
                }
            }
        }
    }

}
