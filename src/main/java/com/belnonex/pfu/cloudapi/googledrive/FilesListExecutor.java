/*
 * Lists a Drive folder page by page and appends file-info objects to the entity's output list.
 * Callers set the query with setQueryInfo before handle; until then the query string is empty and
 * is sent as is. Each page's items are filtered by MIME type, size and name, then turned into
 * folder, JPEG or PDF entries through BaseFileInfoUtil. More than 10000 listed items in total
 * stops the listing with CLOUD_FILE_OVER_10000.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.security.InvalidParameterException;

public class FilesListExecutor extends GoogleDriveHandler<Void> {

    private static final int FILE_NAME_MAX_LEN = 80;
    private String queryString;
    private FilesListEntity entity;

    public FilesListExecutor(FilesListEntity entity) {
        super(entity.credential);
        queryString = "";
        this.entity = entity;
    }

    // エントリポイント
    @Override
    public void handle() throws CloudException {

        // ファイル一覧を取得する
        Drive.Files.List request = null;
        try {
            request = entity.drive.files().list();
        } catch (IOException e) {
        }
        // A null request means list() failed, and that is reported as a network error.
        if (request == null) {
            MyLog.d("FilesListExecutor", "handle[E]");
            throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
        }

        long listCnt = 0;

        do
        {
            // Each page asks for up to 1500 items; the loop continues while the response carries a
            // non-empty next page token.
            request.setMaxResults(1500);
            request.setQ(queryString);
            FileList l = executeDriveRequest(request, false);
            if ( l != null && l.getItems() !=null )
            {
                // The count takes every returned item before filtering. Example: six pages of 1500
                // reach 9000, and the seventh brings the total to 10500, which throws after six
                // pages of entries were already appended.
                listCnt += l.getItems().size();
                if ( listCnt > 10000 ){
                    throw new CloudException(CloudException.CloudError.CLOUD_FILE_OVER_10000);
                }
            }
            // Checked after the count, so a null page counts nothing and ends as a network error.
            if (l == null) {
                MyLog.d("FilesListExecutor", "handle[E]");
                throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
            }
            for(File file : l.getItems()) {
                String mimeType = file.getMimeType();

                // Items with no MIME type are skipped.
                if (mimeType == null || mimeType.length() == 0) {
                    continue;
                }

                String fileName;

                // Folders are checked by their full title; files are checked by their title
                // without its last extension.
                if (mimeType.equals("application/vnd.google-apps.folder")) {
                    fileName = file.getTitle();
                    if (!checkFileName(fileName)) {
                        continue;
                    }
                    addFolderFileInfo(file);
                } else {
                    // ファイルサイズ０のものは除外
                    if (file.getFileSize() <= 0) {
                        continue;
                    }
                    // Example: "a.b.pdf" is checked as "a.b"; a title with no dot is checked
                    // whole, and ".pdf" becomes empty and fails the check.
                    if ((fileName = file.getTitle()).lastIndexOf(".") == -1) {
                    } else {
                        fileName = file.getTitle().substring(0, file.getTitle().lastIndexOf("."));
                    }
                    if (!checkFileName(fileName)) {
                        continue;
                    }
                    // Files of any other MIME type that pass the name check are not added.
                    if (mimeType.equals("image/jpeg")) {
                        addJpegFileInfo(file);
                    } else if (mimeType.equals("application/pdf")) {
                        addPdfFileInfo(file);
                    }
                }
            }
            // An empty or null next token ends the loop after this page.
            request.setPageToken(l.getNextPageToken());

        } while (request.getPageToken() != null && request.getPageToken().length() != 0);
    }

    /**
     * Throws InvalidParameterException for an empty folder ID or a mode outside 0 to 3, before any
     * query is built.
     */
    public void setQueryInfo(String folderId, int mode) {
        if (folderId == null || folderId.length() == 0) {
            throw new InvalidParameterException("folderId");
        }
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            throw new InvalidParameterException("nMode");
        }
        queryString = getQueryString(folderId, mode);
    }

    // Googledrive用のQueryを発行するメソッド
    String getQueryString(String folderId, int mode) {
        // Example: folder X with mode 2 gives trashed=false and 'X' in parents and
        // mimeType='application/pdf'. Mode 0 allows JPEG, PDF and folders, 1 allows JPEG and PDF,
        // 2 allows PDF, and 3 allows JPEG.
        StringBuffer buf = new StringBuffer();
        buf.append("trashed=false and ").append("'").append(folderId).append("' ");
        switch (mode) {
            case 0:
                buf.append("in parents and (mimeType='image/jpeg' or mimeType='application/pdf' or " +
                        "mimeType='application/vnd.google-apps.folder')");
                break;
            case 1:
                buf.append("in parents and (mimeType='image/jpeg' or mimeType='application/pdf')");
                break;
            case 2:
                buf.append("in parents and mimeType='application/pdf'");
                break;
            case 3:
                buf.append("in parents and mimeType='image/jpeg'");
                break;
            // Any other mode yields an empty query.
            default:
                return "";
        }
        return buf.toString();
    }

    private void addFolderFileInfo(File file) throws CloudException {
        FolderFileInfo ffino = BaseFileInfoUtil.newFolderFileInfo(file);
        entity.wrk_CloudFileInfo.add(ffino);
    }

    private void addJpegFileInfo(File file) {
        JpgFileInfo jfileinfo = BaseFileInfoUtil.newJpgFileInfo(file);
        entity.wrk_CloudFileInfo.add(jfileinfo);
    }

    private void addPdfFileInfo(File file) {
        PdfFileInfo pdffileinfo = BaseFileInfoUtil.newPdfFileInfo(file);
        entity.wrk_CloudFileInfo.add(pdffileinfo);
    }

    /**
     * Returns false for a null or empty name, for a name holding any of the listed characters, or
     * for one starting with a dot.
     */
    private boolean checkFileName(String fileName) {
        // ぴったり””
        if ((fileName == null) || (fileName.length() == 0)) {
            return false;
        }

        // 使用不可文字が含まれている
        int ng = fileName.indexOf('\\');
        ng = getUnsubableWord(fileName, ng,  ':');
        ng = getUnsubableWord(fileName, ng,  '*');
        ng = getUnsubableWord(fileName, ng,  '?');
        ng = getUnsubableWord(fileName, ng,  '"');
        ng = getUnsubableWord(fileName, ng,  '|');
        ng = getUnsubableWord(fileName, ng,  '>');
        ng = getUnsubableWord(fileName, ng,  '<');
        ng = getUnsubableWord(fileName, ng,  '/');
        ng = getUnsubableWord(fileName, ng,  (char) 165);
        ng = getUnsubableWord(fileName, ng,  '₩');
        if (ng >= 0) {
            return false;
        }

        // . で開始
        ng = fileName.indexOf('.');
        // Only a leading dot is rejected; dots elsewhere in the name are allowed.
        if (ng == 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns ng unchanged when an earlier character was already found; otherwise it returns the
     * index of word, or -1.
     */
    private int getUnsubableWord(String fileName, int ng, char word) {
        if (ng < 0) {
            return fileName.indexOf(word);
        }
        return ng;
    }
}
