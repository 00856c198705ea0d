/*
 * Downloads Google Drive files into local storage. Each file is streamed in chunks into a per-file
 * temp folder under the app's data path, then moved to its final path. handle() downloads either
 * one file or every remaining entry of a folder's sync list, and then calls finish().
 * downloadPreviewFileResumable() is a separate single-file path that broadcasts a different
 * progress action, sizes its progress from the cloud file size and calls finish() itself. The open
 * output stream is kept in the static fields fos and fosPreview, which are reset to null once
 * closed.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.content.Intent;

import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.FileMoveFailedException;
import com.belnonex.pfu.util.FileUtils;
import com.belnonex.pfu.util.NotAllowOverwriteException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FilesDownloadExecutor extends GoogleDriveHandler<Void> {
	/**
	 * An IOException whose message equals this text exactly becomes FILE_NAME_OR_PATH_TOO_LONG;
	 * any other IOException message becomes NETWORK_ERROR.
	 */
	private static final String FILENAME_TOOLONG = "open failed: ENAMETOOLONG (File name too long)";
    private FilesDownloadEntity entity;
    /**
     * The constructor sets this to the same entity as the one used by handle().
     */
    private FilesDownloadEntity entityPreview;
    /**
     * These are static, so every instance shares them; they hold the file stream of the download
     * in progress and are set back to null after closing.
     */
    public static FileOutputStream fos = null, fosPreview = null;
    /**
     * Each chunk request asks for 512 * 1024 = 524288 bytes.
     */
    static final int CHUNK_SIZE_DOWNLOAD = 512*1024; // 512KB
    private static CloudAPI m_currentCloudAPI = null;

	/**
	 * Constructor.
     * @param e entity
	 */
	public FilesDownloadExecutor(FilesDownloadEntity e) {
		super(e.credential);
		entity = e;
		entityPreview = e;
	}

	@Override
	public void handle() throws CloudException {
		super.handle();
		
		ArrayList<BaseFileInfo> listSucc = new ArrayList<BaseFileInfo>();
		try {
            Intent intent = new Intent();
            intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
			// Types 1 and 2 are downloaded as one file and type 3 as a folder; any other type
			// throws INTERNAL_ERROR before anything is written.
			switch (entity.fileInfo.getFileType()) {
			case 1:
			// A single file reports progress against its own size, starting from 0 bytes, with no
			// parent.
			case 2:   // single file
			{
				// download file resumable case
			    downloadFileResumable(entity.fileInfo, null, entity.fileInfo.getSize(), 0, intent);
				break;
			}
			case 3: // folder: download its sync list
				// With a null or empty sync list nothing is downloaded, but the finally block
				// still calls finish().
				if (entity.fileInfo.m_syncList != null && entity.fileInfo.m_syncList.size() > 0) {
					String d = entity.fileInfo.getFullPathName();
					if (d == null || d.length() == 0)
						throw new CloudException(CloudError.INTERNAL_ERROR);
					File folder = new File(d);
					if (!folder.exists()) {
						if (!folder.mkdirs())
							throw new CloudException(CloudError.FILE_WRITE_ERROR);
					}
					// This running total is passed as the bytes already done. For files of 100 and
					// 300 bytes, the second one starts reporting at 100 out of the folder's size.
					long tempCloudFileSize = 0;
					for (Iterator<BaseFileInfo> iterator=entity.fileInfo.m_syncList.iterator(); iterator.hasNext(); ) {
						BaseFileInfo f = iterator.next();
						downloadFileResumable(f, entity.fileInfo, entity.fileInfo.getSize(), tempCloudFileSize, intent);
						listSucc.add(f);

						// Each finished file moves from m_syncList to m_syncSuccList, so a later
						// run downloads only the entries still left.
						if (entity.fileInfo.m_syncSuccList == null)
							entity.fileInfo.m_syncSuccList = new ArrayList<BaseFileInfo>();
						entity.fileInfo.m_syncSuccList.add(f);
						iterator.remove();
						tempCloudFileSize += f.getSize();
						// The stop flag is checked only after a file has been fully downloaded and
						// moved, so a stop never cuts a file off partway.
						if (stopReceived) {
							break;
						}
					}
				}
				break;
			default:
				throw new CloudException(CloudError.INTERNAL_ERROR);
			}
		} catch (CloudException e) {
			throw e;
		} finally {
			// This runs on success and on exceptions: entries already counted as done are removed
			// from m_syncList, and then finish() is called.
			if (listSucc.size() > 0) {
				entity.fileInfo.m_syncList.removeAll(listSucc);
				listSucc.clear();
			}
			finish();
		}
	}

    /**
     * f is the file to fetch. fInfo, when not null, is the parent folder that progress is reported
     * against. fInfoSize is the total for that progress, and cloudFileSize is the byte count
     * already done.
     */
    private void downloadFileResumable(BaseFileInfo f, BaseFileInfo fInfo, long fInfoSize, long cloudFileSize, Intent intent) throws CloudException  {
    	long size = f.getSize();
        boolean isErrorOccurred = false;
        BufferedOutputStream bos = null;
        File fTemp = null;
		File fLocal = null;
		String pathTemp = null;
		
		try {
			// make temp folder
			String folder = FileUtils.getFolder(PreferenceManager.getInstance(entity.context).getInfo().getDataPath(), ".temp").getAbsolutePath();
			// The temp location is <dataPath>/.temp/<Drive ID>/<target file name>, so files with
			// the same name but different IDs do not collide.
			fTemp = FileUtils.getFolder(folder, f.getGoogleDriveID());
			
			// temp file path for the download
			fLocal = new File(fTemp, new File(f.getFullPathName()).getName());
			pathTemp = fLocal.getAbsolutePath();
			
    		// The stream is stored in the shared static field rather than a local variable.
    		fos = new FileOutputStream(pathTemp);
    		bos = new BufferedOutputStream(fos);

    		// Direct download is turned off, so the file arrives in chunks of CHUNK_SIZE_DOWNLOAD
    		// bytes.
    		MediaHttpDownloader downloader = new MediaHttpDownloader(
                    AndroidHttp.newCompatibleTransport(), entity.credential);
    		// set chunk size
    		downloader.setChunkSize(CHUNK_SIZE_DOWNLOAD);
    		// use chunked (non-direct) download
    		downloader.setDirectDownloadEnabled(false);
    		
            // Progress is reported against the parent folder when one is given, otherwise against
            // the file itself.
            DownloadProgressListener downloadProgressListener = new DownloadProgressListener((fInfo != null ? fInfo : f), fInfoSize, cloudFileSize, entity.context, intent);
            downloader.setProgressListener(downloadProgressListener);
            // download the file
            downloader.download(new GenericUrl(f.getRemotePath()), bos);
		} catch (FileNotFoundException e) {
		    isErrorOccurred = true;
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} catch (HttpResponseException e) {
            isErrorOccurred = true;
			// The HTTP status code and the exception are passed to ExceptionConverter to be turned
			// into a cloud error.
			ExceptionConverter.convert(e.getStatusCode(), e);
		} catch (IOException e) {
            isErrorOccurred = true;
			if(e.getMessage() != null && e.getMessage().equals(FILENAME_TOOLONG)) {
	            throw new CloudException(e, CloudError.FILE_NAME_OR_PATH_TOO_LONG);
			} else {
				throw new CloudException(e, CloudError.NETWORK_ERROR);
			}
		} catch (IllegalArgumentException e) {
	        isErrorOccurred = true;
			throw new CloudException(e, CloudError.INTERNAL_ERROR);
		} catch (Exception e) {
	        isErrorOccurred = true;
			throw new CloudException(e, CloudError.INTERNAL_ERROR);
		} finally {
		    // bos is closed first so its buffered bytes are flushed into fos before fos itself is
		    // closed.
		    if (bos != null){
	            try {
		    		bos.close();
				} catch (IOException e) {
					throw new CloudException(e, CloudError.NETWORK_ERROR);
				}
		    }
   		    if (fos != null){
   		        try {
					fos.close();
				} catch (IOException e) {
					throw new CloudException(e, CloudError.NETWORK_ERROR);
				}
   		        fos = null;
   		    }
   		    // On a failed download the partial temp folder is deleted, and fTemp is cleared so the
   		    // second finally below does not delete it again.
   		    if (isErrorOccurred && fTemp != null) {
   		       FileUtils.deleteFolder(fTemp);
   		       // already removed, not to be deleted again below
   		       fTemp = null;
   		    }
		}
		
        // move the temp file to its final location
        try {
        	// The temp file replaces the final path only after the download has finished. Every
        	// move failure is reported as FILE_WRITE_ERROR.
        	FileUtils.moveFile(pathTemp, f.getFullPathName());
		} catch (FileNotFoundException e) {
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} catch (NotAllowOverwriteException e) {
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} catch (FileMoveFailedException e) {
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} finally{
			// The temp folder is deleted after the move attempt, whether or not the move
			// succeeded.
			if (fTemp != null) {
		        FileUtils.deleteFolder(fTemp);
			} 
		}
    }

    /**
     * Downloads a single file for preview. It calls super.handle() itself, broadcasts the preview
     * update action, and calls finish() both on success and when any Throwable escapes.
     */
    public void downloadPreviewFileResumable() throws CloudException {
        File fTempFolder = null;
        File fLocal = null;
        String remotePathForPreview = null;
        long tempCloudFileSize = 0;
        BaseFileInfo f = null;
        super.handle();
        try {
        Intent intent = new Intent();
        intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.preview.download.update.ui");
        boolean isErrorOccurred = false;
        BufferedOutputStream bos = null;
        try {
            // Only file types 1 and 2 are accepted here; a folder throws INTERNAL_ERROR.
            switch (entityPreview.fileInfo.getFileType()) {
            case 1:
            case 2:
                f = entityPreview.fileInfo;
                // A positive cloud file size is used once as the progress total and then reset to
                // 0. For example, with a cloud size of 2048 and a size of 1000, this call uses
                // 2048 and the next call falls back to 1000.
                if (f.getCloudFileSize() > 0) {
                    tempCloudFileSize = entityPreview.fileInfo.getCloudFileSize();
                    f.setCloudFileSize(0);
                } else {
                    tempCloudFileSize = f.getSize();
                }
                break;
            default:
                throw new CloudException(CloudError.INTERNAL_ERROR);
            }
            String folder = FileUtils.getFolder(PreferenceManager.getInstance(entityPreview.context).getInfo().getDataPath(), ".temp").getAbsolutePath();
            fTempFolder = FileUtils.getFolder(folder, f.getGoogleDriveID());
            String name = new File(f.getFullPathName()).getName();
            fLocal = new File(fTempFolder, name);
            remotePathForPreview = fLocal.getAbsolutePath();
            fosPreview = new FileOutputStream(remotePathForPreview);
            bos = new BufferedOutputStream(fosPreview);
            MediaHttpDownloader downloader = new MediaHttpDownloader(
                    AndroidHttp.newCompatibleTransport(), entityPreview.credential);
            // set chunk size
            downloader.setChunkSize(CHUNK_SIZE_DOWNLOAD);
            // use chunked (non-direct) download
            downloader.setDirectDownloadEnabled(false);
            // The preview downloads one file, so progress starts at 0 bytes.
            DownloadProgressListener downloadProgressListener = new DownloadProgressListener(f, tempCloudFileSize, 0, entityPreview.context, intent);
            downloader.setProgressListener(downloadProgressListener);
            // download the file.
            downloader.download(new GenericUrl(f.getRemotePath()), bos);
        } catch (FileNotFoundException e) {
            isErrorOccurred = true;
            throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
        } catch (HttpResponseException e) {
            isErrorOccurred = true;
            ExceptionConverter.convert(e.getStatusCode(), e);
        } catch (IOException e) {
            isErrorOccurred = true;
            if(e.getMessage() != null && e.getMessage().equals(FILENAME_TOOLONG)) {
                throw new CloudException(e, CloudError.FILE_NAME_OR_PATH_TOO_LONG);
            } else {
                throw new CloudException(e, CloudError.NETWORK_ERROR);
            }
        } catch (IllegalArgumentException e) {
            isErrorOccurred = true;
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } catch (Exception e) {
            isErrorOccurred = true;
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } finally {
            if (bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    throw new CloudException(e, CloudError.NETWORK_ERROR);
                }
            }
            // The shared fosPreview is cleared after closing, as fos is in downloadFileResumable.
            if (fosPreview != null){
                try {
                    fosPreview.close();
		} catch (IOException e) {
                    throw new CloudException(e, CloudError.NETWORK_ERROR);
		}
                fosPreview = null;
            }
            if (isErrorOccurred && fTempFolder != null) {
               FileUtils.deleteFolder(fTempFolder);
               // already removed, not to be deleted again below
               fTempFolder = null;
            }
        }
        
        try {
            // The move happens only when the download raised no exception, because every catch
            // above rethrows.
            FileUtils.moveFile(remotePathForPreview, f.getFullPathName());
        } catch (FileNotFoundException e) {
            throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
} catch (NotAllowOverwriteException e) {
    throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
} catch (FileMoveFailedException e) {
    throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
} finally{
    if (fTempFolder != null) {
        FileUtils.deleteFolder(fTempFolder);
    }
}
        } catch (Throwable t) {
            // finish also when the preview download fails
            finish();
            // Precise rethrow lets t be thrown again: only CloudException or unchecked throwables
            // can reach here, so the throws clause still holds.
            throw t;
        }
        // On the success path finish() is called here, after the move and the temp cleanup.
        finish();
    }

}
