/*
 * Receives progress callbacks from a Drive MediaHttpDownloader, turns byte counts into a
 * percentage on the shared BaseFileInfo, and broadcasts the given intent after each update.
 * sendedSize is an offset of bytes already counted, so the percentage covers a larger transfer of
 * totalFileSize bytes. The public static bStop flag, which any code can set, makes updates report
 * progress 0 and sync status 0 instead; it is cleared when a download completes.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.content.Context;
import android.content.Intent;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

class DownloadProgressListener   implements MediaHttpDownloaderProgressListener {
    DownloadProgressListener(BaseFileInfo File_info, long FilesSize , long SendedSize, Context context, Intent intent) {
        this.holder = File_info;
        this.totalFileSize = FilesSize;
        this.sendedSize = SendedSize;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void progressChanged(MediaHttpDownloader downloader) {
        int rc=0 ;
        // Other download states match no case, so they make no update and no broadcast.
        switch (downloader.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                // Example: sendedSize 1000, 500 bytes downloaded, total 3000 gives 1500*100/3000 =
                // 50; the product is computed in long before the int cast.
                rc = (int) ((sendedSize + downloader.getNumBytesDownloaded()) * 100 / totalFileSize);
                if ( bStop ){
                    holder.setProgress(0);
                    holder.setSyncStatus(0);
                }
                else {
                    holder.setProgress(rc);
                }
                this.context.sendBroadcast(this.intent);
                break;
            case MEDIA_COMPLETE:
                if ( bStop ){
                    holder.setProgress(0);
                    holder.setSyncStatus(0);
                }
                else {
                    // An exact byte match reports 100; otherwise the truncated percentage is kept,
                    // e.g. 2900 of 3000 gives 96.
                    if ((sendedSize + downloader.getNumBytesDownloaded()) == totalFileSize) {
                        holder.setProgress(100);
                    } else {
                        rc = (int) ((sendedSize + downloader.getNumBytesDownloaded()) * 100 / totalFileSize);
                        holder.setProgress(rc);
                    }
                    // The success flag is raised only when the download was not stopped.
                    CloudAPIManager.bDownloadSuccess = true;
                }
                this.context.sendBroadcast(this.intent);
                // Cleared after completion, so the next download starts unstopped.
                bStop =false;
                break;
        }
        }


    private long totalFileSize;
    private long sendedSize;
    private BaseFileInfo holder;
    private Context context;

    public  static  boolean bStop = false;
    private Intent intent;
}
