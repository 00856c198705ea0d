/*
 * Converts Drive API File metadata into the app's file-info objects, tagging each with a numeric
 * type: 3 for folders, 1 for JPEG and 2 for PDF. Folders take all their dates from the creation
 * time and use the Drive ID as the remote path. JPEG and PDF entries share setFileInfoProperty,
 * which uses the modified time, the download URL and the size.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.util.Date;


public class BaseFileInfoUtil
{

    public static FolderFileInfo newFolderFileInfo(File file)
    {
        FolderFileInfo ffino;
        ffino = new FolderFileInfo();
        ffino.setFileType(3);
        ffino.setGoogleDriveID(file.getId());
        ffino.setRemotePath(file.getId());
        ffino.setStrName(file.getTitle());
        // getCreatedDate must be non-null here, because its value is read below with no check.
        DateTime datetime = file.getCreatedDate();
        ffino.setCloudModifyDateThisTime(new Date(datetime.getValue()));
        ffino.setCloudLastModifyDate(new Date(datetime.getValue()));
        ffino.setDate(new Date(datetime.getValue()));
        return ffino;
    }

    public static JpgFileInfo newJpgFileInfo(File file)
    {
        JpgFileInfo jfileinfo;
        jfileinfo = new JpgFileInfo();
        jfileinfo.setFileType(1);
        setFileInfoProperty(jfileinfo, file);
        return jfileinfo;
    }

    public static PdfFileInfo newPdfFileInfo(File file)
    {
        PdfFileInfo pdffileinfo;
        pdffileinfo = new PdfFileInfo();
        pdffileinfo.setFileType(2);
        setFileInfoProperty(pdffileinfo, file);
        return pdffileinfo;
    }

    /**
     * Both file builders call this after setting the type; getModifiedDate must be non-null or the
     * dereference below throws.
     */
    private static void setFileInfoProperty(BaseFileInfo baseFileInfo, File googleFile)
    {
        DateTime dd = null;
        baseFileInfo.setStrName(googleFile.getTitle());
        baseFileInfo.setGoogleDriveID(googleFile.getId());
        // Files keep the download URL as the remote path, while folders keep their ID there.
        baseFileInfo.setRemotePath(googleFile.getDownloadUrl());
        dd=googleFile.getModifiedDate();
        Date mo = new Date(dd.getValue());
        baseFileInfo.setCloudLastModifyDate(mo);
        baseFileInfo.setCloudModifyDateThisTime(mo);
        baseFileInfo.setDate(mo);
        baseFileInfo.setSize(googleFile.getFileSize());
    }
}
