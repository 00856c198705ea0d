/*
 * Static helpers the app's screens use to hand a scanned file to other apps and to check file
 * names and cloud listings. The share, mail and print helpers each turn a local path into a
 * content URI through one FileProvider authority, give the receiving app URI permission, start a
 * chooser and return whether it started. The dialog builders return an AlertDialog, or null on bad
 * arguments or failure, and supply a Cancel listener when the caller passes none. The name and
 * list helpers check a typed name, test whether a name is already on disk or in
 * FileManager.mTempFileList, drop case-insensitive duplicates from a cloud listing, and sort
 * listings newest first.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FileHandler {
	
    /**
     * Results of checkNewFileName, listed in the order its checks run: empty, too long, forbidden
     * character, reserved device name; 0 means the name passed every check.
     */
    protected static final int FILE_RENAME_CHECK_OK = 0;
    protected static final int FILE_RENAME_CHECK_ERR_NULL = 1;
    protected static final int FILE_RENAME_CHECK_ERR_LONG = 2;
    protected static final int FILE_RENAME_CHECK_ERR_ILLEAGLE = 3;
    protected static final int FILE_RENAME_CHECK_ERR_LETTER  = 4;	
    
	protected static final int FILE_NAME_DEFINED_MAX_LEN = 50;
	protected static final int FILE_NAME_MAX_LEN = 80;
	
	/**
	 * List kinds taken by SortFileList: CLOUD and ALL are sorted, BOTH_SIDE is left as given, and
	 * LOCAL matches no branch there, so it is also returned unchanged.
	 */
	public static final int FILE_LIST_TYPE_CLOUD = 1;
	public static final int FILE_LIST_TYPE_LOCAL = 2;
	public static final int FILE_LIST_TYPE_BOTH_SIDE = 3;
	public static final int FILE_LIST_ALL = 4;
		
    /**
     * Log tag shared by the Log and MyLog calls in this class.
     */
    private static String Tag = "FileHandler";

    /**
     * Start applications to open the file.
     * @param parentActivity Parent Activity
     * @param filePath Execution file path
     * @param filetype File type
     * @param requestcode Request number
     */
    protected static boolean ShareOpenFile(Activity parentActivity, String filePath, int filetype, int requestcode){
    	
    	Intent intentShareOpenFile = null;
    	Uri uri = null;
    	boolean ret = false;

    	if(parentActivity == null || filePath == null){
        	return false;
    	}
    	  
        File file = new File(filePath);  
    	// The authority string must match the FileProvider declared for the app. getUriForFile
    	// runs outside the try below, so a path the provider does not cover throws to the caller
    	// instead of returning false.
    	uri = FileProvider.getUriForFile(parentActivity.getApplicationContext(), "com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", file);
		// Start settings of different applications
		intentShareOpenFile = new Intent(Intent.ACTION_VIEW);  
		// The receiving app needs these grants to open the content URI; setFlags replaces any
		// flags already on the intent.
		intentShareOpenFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	// Applications of different file types
        switch(filetype)
        {       	
        // Types 1 and 3 both open as JPEG. Type 3 also sets PreviewActivity.bOpenByOtherSoft, and
        // that flag stays set even if no app can be started below.
        case 1:
			intentShareOpenFile.setDataAndType(uri, "image/jpeg");  
			break;
        case 2:
        	intentShareOpenFile.setDataAndType(uri, "application/pdf");  
        	break;
        case 3:
        	PreviewActivity.bOpenByOtherSoft = true;
        	intentShareOpenFile.setDataAndType(uri, "image/jpeg");  
        	break;      	  
          // Unknown file type: fail
        default:
        	return false;
        }
        // Show the chooser of the applications that can open the file
        try{
        	// On Chrome OS the chooser starts without a request code, so no activity result for
        	// requestcode comes back there; elsewhere the result returns to parentActivity with
        	// requestcode.
        	if (OSUtils.IsChromeOS()){
        		parentActivity.startActivity(Intent.createChooser(intentShareOpenFile,parentActivity.getResources().getString(R.string.context_menu_title)));  
        	}else{
        		parentActivity.startActivityForResult(Intent.createChooser(intentShareOpenFile,parentActivity.getResources().getString(R.string.context_menu_title)),requestcode);           	
        	}
        	ret = true;
        	
        }catch (ActivityNotFoundException e){
        	// Both catch branches show the same toast, write the same logs and return false;
        	// ActivityNotFoundException is the case where no app can handle the intent.
        	MyToast.showMyToastOrDialog(parentActivity,parentActivity.getText(R.string.share_open_failed), 5000);
           	Log.e(Tag, "Failed to open share app list!");
           	MyLog.e(Tag, "Failed to open share app list!", e);
           	ret = false;
        } catch(Exception e){
        	MyToast.showMyToastOrDialog(parentActivity,parentActivity.getText(R.string.share_open_failed), 5000);
           	Log.e(Tag, "Failed to open share app list!");
           	MyLog.e(Tag, "Failed to open share app list!", e);
           	ret = false;
        }
         
        return ret;  
    }    
    
    /**
     * Send files by Mail
     * @param parentActivity Parent Activity
     * @param fileinfo File to send
     * @param requestCode Request number
     */
    protected static boolean sendFileInMail(Activity parentActivity, BaseFileInfo fileinfo,int requestCode){
    	Uri uri = null;
    	String filename = fileinfo.getName();
    	FileManager fileMgr = FileManager.getInstance(parentActivity);
    	// The attachment is the file's local cache copy from FileManager, not its remote path; a
    	// null cache path or name makes the method return false below.
    	String localCacheFilePath = fileMgr.getCachePath(parentActivity, fileinfo);
    	
    	if(parentActivity == null || filename == null || localCacheFilePath == null){
        	return false;
    	}
        File file = new File(localCacheFilePath);
    
    	uri = FileProvider.getUriForFile(parentActivity.getApplicationContext(), "com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", file);

		// Initialize the sending mail intent
    	Intent intentSendFileInMail = new Intent(android.content.Intent.ACTION_SEND);
    	intentSendFileInMail.addCategory(Intent.CATEGORY_DEFAULT);
    	intentSendFileInMail.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	
	    // Set the subject of the mail
		intentSendFileInMail.putExtra(Intent.EXTRA_SUBJECT, file.getName());  
     	
	    // Empty mail body
     	intentSendFileInMail.putExtra(Intent.EXTRA_TEXT, "");  
     	// Fill attachment
		if(fileinfo.getFileType() == 2){
			intentSendFileInMail.setType("application/pdf");
		}else if(fileinfo.getFileType() == 1){
			intentSendFileInMail.setType("image/jpeg");
		}
		else{
			intentSendFileInMail.setType("image/*");
		}
	    // EXTRA_STREAM carries the content URI as the attachment, and the grant flags set above
	    // let the chosen app read it.
	    intentSendFileInMail.putExtra(Intent.EXTRA_STREAM, uri);  
       
        try{
           	// Start mailing settings
        	if (OSUtils.IsChromeOS()){
        		parentActivity.startActivity(Intent.createChooser(intentSendFileInMail,parentActivity.getText(R.string.context_menu_title)));  
        	}else{
        		parentActivity.startActivityForResult(Intent.createChooser(intentSendFileInMail,parentActivity.getText(R.string.context_menu_title)),requestCode);           	
        	}
            // true only means a chooser was shown, not that a mail was sent.
            return true;  
        }catch(ActivityNotFoundException e){
           	MyToast.showMyToastOrDialog(parentActivity,parentActivity.getText(R.string.mail_failed), 5000);
            Log.e(Tag, "Failed to send this file in a mail!");
            //After the failure to send mail the temporary cache file will be deleted
            try {
                // Only the no-handler failure removes the cache copy; the generic catch below
                // leaves it in place. The path is looked up again from FileManager instead of
                // reusing localCacheFilePath.
                File f = new File(fileMgr.getCachePath(parentActivity, fileinfo));
                if (f.exists()) {
                	f.delete();
                }
            } catch (Exception e2) {
                Log.i("debug", "Failed to delete the file in the cache");
            }
            MyLog.e(Tag, "Failed to send this file in a mail!", e);            
        }  catch(Exception e){
           	MyToast.showMyToastOrDialog(parentActivity,parentActivity.getText(R.string.mail_failed), 5000);
            Log.e(Tag, "Failed to send this file in a mail!!");
            MyLog.e(Tag, "Failed to send this file in a mail!!", e);                	
        }
         
        // Reached only after one of the catch blocks.
        return false;  
    } 
      
    /**
     * Print file
     * @param parentActivity Parent activity
     * @param filePath File path
     * @param requestcode Request Code
     */
    protected static boolean printFile(Activity parentActivity,String filePath, int requestcode) {
		Uri uri = null;
		// Whether printing was started
    	boolean bRet = false;
    	
    	if(parentActivity == null || filePath == null){
        	return bRet;
    	}
    	// Set up files
        File file = new File(filePath);  
        // Intent configuration
        Intent intentPrintFile = new Intent("org.androidprinting.intent.action.PRINT"); 
        // The action is a custom string, so only apps registered for it can be offered in the
        // chooser.
        intentPrintFile.addCategory(Intent.CATEGORY_DEFAULT);
        uri = FileProvider.getUriForFile(parentActivity.getApplicationContext(), "com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", file);
        intentPrintFile.setData(uri);
        // Printing grants only read access, while the share and mail intents also grant write.
        intentPrintFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Unlike the share and mail helpers there is no Chrome OS branch, and only
        // ActivityNotFoundException is caught, so any other exception reaches the caller.
        try {
        	// Show the chooser of print applications
        	parentActivity.startActivityForResult(Intent.createChooser(intentPrintFile, "Print"),requestcode);
			bRet = true;
		} catch (ActivityNotFoundException e) {
           	Log.e(Tag, "Failed to print this file!");
           	MyLog.e(Tag, "Failed to print this file!", e);
		}
		return bRet;
    }
    
    /**
     * Create a diaglog box to select delete files 
     * @param parentActivity Parent Activity
     * @param OKClickListener 选择Ok功能
     * @param CancelClickListener 选择Cancel功能
     * @return 对话框对象，错误返回null
     */
    protected static Dialog getDeleteDlg(Activity parentActivity, DialogInterface.OnClickListener OKClickListener, DialogInterface.OnClickListener CancelClickListener){
    	Dialog newDialog = null;
    	
    	// Returns null when there is no activity or no OK listener, so callers must handle a null
    	// dialog.
    	if(parentActivity == null || OKClickListener == null){
    		return newDialog;
    	}
    	
    	// A no-op listener keeps the Cancel button on the dialog; the dialog closes on either
    	// button without any action in the listener.
    	if(CancelClickListener == null){
    		CancelClickListener = new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {   
    				}
    		};
    	}
    	// Any Throwable while building is logged and null is returned, the same result as bad
    	// arguments.
    	try{
			// Creating a dialog
    		newDialog = new AlertDialog.Builder(parentActivity)
    		.setMessage(R.string.delete_file_message)
    		.setPositiveButton(R.string.input_button_ok, OKClickListener)
    		.setNegativeButton(R.string.input_button_cancel, CancelClickListener)
    		.create();

    	} catch (Throwable e) {
           	Log.e(Tag, "Failed to create delete dialog!");
           	MyLog.e(Tag, "Failed to create delete dialog!", e);
    	}
		return newDialog;
    }
    
    /**
     * Create input box for rename functionality
     * @param parentActivity Parent Activity
     * @param textEntryView Input view
     * @param OKClickListener 选择OK功能
     * @param CancelClickListener 选择Cancel功能
     * @return	对话框对象，错误返回null
     */
    protected static Dialog getRenameDlg(Activity parentActivity, View textEntryView,DialogInterface.OnClickListener OKClickListener, DialogInterface.OnClickListener CancelClickListener){
    	// Same argument rules, no-op Cancel fallback and null-on-failure result as getDeleteDlg; a
    	// title and the textEntryView take the place of the message.
    	Dialog newDialog = null;
    	
    	if(parentActivity == null || OKClickListener == null){
    		return newDialog;
    	}
    	
    	if(CancelClickListener == null){
    		CancelClickListener = new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) { 
    				}
    		};
    	}
    	try{
			// Creating a dialog
    		newDialog = new AlertDialog.Builder(parentActivity)
    		.setTitle(R.string.file_rename_title)
    		.setView(textEntryView)
    		.setPositiveButton(R.string.input_button_ok, OKClickListener)
    		.setNegativeButton(R.string.input_button_cancel, CancelClickListener)
    		.create();

    	} catch (Throwable e) {
           	Log.e(Tag, "Failed to create rename dialog!");
           	MyLog.e(Tag, "Failed to create rename dialog!", e);
    	}
		return newDialog;
    }
    
    /**
     * Enter the file password 
     * @param parentActivity Parent Activity
     * @param textEntryView Input view
     * @param OKClickListener 选择OK功能
     * @param CancelClickListener 选择Cancel功能
     * @return	对话框对象，错误返回null
     */
    protected static Dialog getFilePassword(Activity parentActivity, View textEntryView,DialogInterface.OnClickListener OKClickListener, DialogInterface.OnClickListener CancelClickListener){
    	Dialog newDialog = null;
    	
    	if(parentActivity == null || OKClickListener == null){
    		return newDialog;
    	}
    	
    	// The default Cancel action wakes every thread blocked on the preview and file-manager
    	// monitors and clears MainActivity.m_bShowPasswordDlg, so work waiting for a password does
    	// not stay blocked. None of this runs when the caller passes its own Cancel listener.
    	if(CancelClickListener == null){
    		CancelClickListener = new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {       	        	
    	        	/* Release the threads waiting in file preview and file processing */
					synchronized (PreviewActivity.m_previewWaitObj) {
						PreviewActivity.m_previewWaitObj.notifyAll();
					}
					synchronized (FileManager.m_fileManagerWaitObj) {
						FileManager.m_fileManagerWaitObj.notifyAll();
					}					
					MainActivity.m_bShowPasswordDlg = false;
    	        	
    			}
    		};
    	}
    	// Unlike the other dialogs this one has both a message and an input view.
    	try{
			// Creating a dialog
    		newDialog = new AlertDialog.Builder(parentActivity)
    		.setTitle(R.string.password_Input_Title)
    		.setMessage(R.string.file_password_msg)
    		.setView(textEntryView)    		
    		.setPositiveButton(R.string.input_button_ok, OKClickListener)
    		.setNegativeButton(R.string.input_button_cancel, CancelClickListener)
    		.create();

    	} catch (Throwable e) {
           	Log.e(Tag, "Failed to create password dialog!");
           	MyLog.e(Tag, "Failed to create password dialog!", e);
    	}
		return newDialog;
    }

    /**
     * Checked file name which input by users 
     *
     * @param fileName
     *            the file name to check
     * @param nLen
     *            the max number of characters
     * @return FILE_RENAME_CHECK_OK on success, otherwise the error code (empty name, name too long,
     *         illegal characters, or a reserved device name)
     */
    public static int checkNewFileName(String fileName,int nLen) {
        // The checks run in this order and the first failure wins: an empty string returns
        // FILE_RENAME_CHECK_ERR_NULL before any length or character check.
        if (fileName == null || fileName.length() == 0) {
            return FILE_RENAME_CHECK_ERR_NULL;
        }

        // Both the character count and the byte count in the platform default charset are limited.
        // With nLen 50, a 51-character name fails on count, and a 50-character name fails this
        // check only if it encodes to more than 150 bytes.
        if (fileName.length() > nLen || fileName.getBytes().length > (nLen * 3)) {
        	return FILE_RENAME_CHECK_ERR_LONG;
        }

       	// Set up illegal characters
		char illegalChars[] = { '\\', ':', '*', '?', '"', '|', '>', '<', '/', '¥', '₩', '.', '\r', '\n',133,8232,8233,11,12 };

		// Judging file name whether terms of typing
		int lastSlash = fileName.indexOf(illegalChars[0]);
		// Each variable holds the first index of the array entry at the matching position, or -1.
		// Every entry is rejected anywhere in the name except '.', entry 11, whose index lastL is
		// only compared with 0: "a.b" gives 1 and passes, while ".ab" gives 0 and is rejected.
		int lastBlackSlash = fileName.indexOf(illegalChars[1]);
		int lastC = fileName.indexOf(illegalChars[2]);
		int lastD = fileName.indexOf(illegalChars[3]);
		int lastE = fileName.indexOf(illegalChars[4]);
		int lastF = fileName.indexOf(illegalChars[5]);
		int lastG = fileName.indexOf(illegalChars[6]);
		int lastH = fileName.indexOf(illegalChars[7]);
		int lastI = fileName.indexOf(illegalChars[8]);
		int lastJ = fileName.indexOf(illegalChars[9]);
		int lastK = fileName.indexOf(illegalChars[10]);
		int lastL = fileName.indexOf(illegalChars[11]);
		int lastM = fileName.indexOf(illegalChars[12]);
		int lastN = fileName.indexOf(illegalChars[13]);
		int lastO = fileName.indexOf(illegalChars[14]);
		int lastP = fileName.indexOf(illegalChars[15]);
		int lastQ = fileName.indexOf(illegalChars[16]);
		int lastR = fileName.indexOf(illegalChars[17]);
		int lastS = fileName.indexOf(illegalChars[18]);

		// '.' is only illegal as the first character
		if (lastSlash >= 0 || lastBlackSlash >= 0 || lastC >= 0 || lastD >= 0 || lastE >= 0 || lastF >= 0
				|| lastG >= 0 || lastH >= 0 || lastI >= 0 || lastJ >= 0 || lastK >= 0 || lastL == 0 || lastM >= 0
				|| lastN >= 0 || lastO >= 0 || lastP >= 0 || lastQ >= 0 || lastR >= 0 || lastS >= 0) {
			return FILE_RENAME_CHECK_ERR_ILLEAGLE;
		}

		// Reserved device names are matched only as the whole name, ignoring case, with or without
		// one trailing dot: "con" and "Com1." fail, while "CON.txt" passes.
		String strUpper = fileName.toUpperCase();
		if ("AUX".equals(strUpper) || "PRN".equals(strUpper) || "NUL".equals(strUpper) || "CON".equals(strUpper)
				|| "COM0".equals(strUpper) || "COM1".equals(strUpper) || "COM2".equals(strUpper) 
				|| "COM3".equals(strUpper) || "COM4".equals(strUpper) || "COM5".equals(strUpper) 
				|| "COM6".equals(strUpper) || "COM7".equals(strUpper) || "COM8".equals(strUpper) 
				|| "COM9".equals(strUpper) || "LPT0".equals(strUpper) || "LPT1".equals(strUpper) 
				|| "LPT2".equals(strUpper) || "LPT3".equals(strUpper) || "LPT4".equals(strUpper) 
				|| "LPT5".equals(strUpper) || "LPT6".equals(strUpper) || "LPT7".equals(strUpper) 
				|| "LPT8".equals(strUpper) || "LPT9".equals(strUpper)
				|| "AUX.".equals(strUpper) || "PRN.".equals(strUpper) || "NUL.".equals(strUpper) || "CON.".equals(strUpper)
				|| "COM0.".equals(strUpper) || "COM1.".equals(strUpper) || "COM2.".equals(strUpper) 
				|| "COM3.".equals(strUpper) || "COM4.".equals(strUpper) || "COM5.".equals(strUpper) 
				|| "COM6.".equals(strUpper) || "COM7.".equals(strUpper) || "COM8.".equals(strUpper) 
				|| "COM9.".equals(strUpper) || "LPT0.".equals(strUpper) || "LPT1.".equals(strUpper) 
				|| "LPT2.".equals(strUpper) || "LPT3.".equals(strUpper) || "LPT4.".equals(strUpper) 
				|| "LPT5.".equals(strUpper) || "LPT6.".equals(strUpper) || "LPT7.".equals(strUpper) 
				|| "LPT8.".equals(strUpper) || "LPT9.".equals(strUpper)) {
			return FILE_RENAME_CHECK_ERR_LETTER;
		}


        return FILE_RENAME_CHECK_OK;
    }
    
    /**
     * A name counts as taken when the full path exists on disk, or when its last path segment
     * equals, with case, the name of an entry in FileManager.mTempFileList.
     */
    protected static boolean checkNewFileExist(String strNewFile){
    	boolean bFound = false;
    	String strFileName = "";
        File file = new File(strNewFile);
	    if (file.exists()){
	    	bFound = true;
	    }
	    
	    if (!bFound) {
	    	// With no '/', lastIndexOf gives -1 and the whole string is used; "/a/b/scan.pdf"
	    	// yields "scan.pdf".
	    	int nCount = strNewFile.lastIndexOf("/");
	    	strFileName = strNewFile.substring(nCount+1, strNewFile.length());
	    	
	    	for(BaseFileInfo info : FileManager.mTempFileList){
	    		if (strFileName.equals(info.getName())) {
	    			bFound = true;
	    			break;
	    		}
	    	}
	    }	    
	    
	    return bFound;
    }
    
    /**
     * An existing directory counts as found; otherwise the file checks apply, so an existing
     * regular file or a matching temp-list name at that path also returns true.
     */
    public static boolean checkNewDirExist(String strNewDirectory){
    	File dir = new File(strNewDirectory);        
    	boolean bFound = false;
    	
        if (dir.exists() && dir.isDirectory()){
        	bFound = true;
        }
        else{
        	bFound = checkNewFileExist(strNewDirectory);
        }
        
        return bFound;
    }
    
    /** 
     * Check the cloud file list for duplicate file names (case-insensitive) and remove the duplicates
     * @param wrk_CloudFileInfo Newly obtained cloud file list 
     * @return File list with duplicates removed 
     */
    public static ArrayList<BaseFileInfo> CheckCloudFileName(ArrayList<BaseFileInfo> wrk_CloudFileInfo){
        boolean bFound = false;
        MyLog.addLog(Tag, "CheckCloudFileName begin ", false);
        // A null list is returned as null and an empty list as itself; otherwise the given list is
        // changed in place and also returned.
        if(wrk_CloudFileInfo == null || wrk_CloudFileInfo.size() <= 0){
        	MyLog.addLog(Tag, "CheckCloudFileName over ->  wrk_CloudFileInfo is empty " + wrk_CloudFileInfo, false);
        	return wrk_CloudFileInfo;
        }

        // The loop walks a shallow clone because entries are removed from wrk_CloudFileInfo during
        // it; removing from the list being indexed would shift positions and skip items.
        ArrayList<BaseFileInfo> copyList = (ArrayList<BaseFileInfo>)wrk_CloudFileInfo.clone();
        BaseFileInfo sameFileInfo = null;
        BaseFileInfo fileInfo = null;
        // Maps the upper-cased name to the entry kept for it so far, so names that differ only in
        // case collide.
        Map<String, BaseFileInfo> lowerNameWS = new HashMap<String, BaseFileInfo>();
        MyLog.addLog(Tag, "CheckCloudFileName -> copyList is " + copyList.size(), false);
        
        for(int i=0;i<copyList.size();i++){     
        	fileInfo = copyList.get(i);
        	// Check fileInfo whether empty
        	if(fileInfo == null || fileInfo.getName() == null || fileInfo.getName().equals("")){
        		MyLog.addLog(Tag, "CheckCloudFileName over ->  fileInfo is empty - > Continue "+ fileInfo, false);
        		continue;
        	}
        	// Do not distinguish File name of case, making file name to capital
        	String fileName = fileInfo.getName().toUpperCase();  
        	// File name is already included
        	if(lowerNameWS.keySet().contains(fileName)){
        		bFound = false;
        		// sameFileInfo is the entry already kept for this name. The first loop keeps it
        		// and drops the current entry when sameFileInfo matches a temp-list entry by exact
        		// name plus Google Drive ID when the cloud type is GoogleDrive, or by exact name
        		// plus remote path otherwise.
        		sameFileInfo = lowerNameWS.get(fileName);
        		// If the earlier file is in the temporary file list, remove the current one
        		for(BaseFileInfo deletefileInfo : FileManager.mTempFileList){
        			// Match by Google Drive ID or by remote path
        			if(CloudPreferenceInfo.getInstance().getCloudType().equals("GoogleDrive")){

        				if(deletefileInfo.getGoogleDriveID() != null 
        					&& sameFileInfo.getGoogleDriveID() != null
        					&& !deletefileInfo.getGoogleDriveID().equals("")
        					&& !sameFileInfo.getGoogleDriveID().equals("")
        					&& deletefileInfo.getGoogleDriveID().equals(sameFileInfo.getGoogleDriveID())
        					&& deletefileInfo.getName().equals(sameFileInfo.getName())){
        						// The map keeps pointing at sameFileInfo, and bFound makes the
        						// outer loop skip the put at its end.
        						wrk_CloudFileInfo.remove(fileInfo);
                    		bFound = true;
                    		break;
                    	}
        			}
        			else{
        				
        				if(deletefileInfo.getRemotePath() != null 
        						&& sameFileInfo.getRemotePath() != null
        						&& !deletefileInfo.getRemotePath().equals("")
        						&& !sameFileInfo.getRemotePath().equals("")
        						&& deletefileInfo.getRemotePath().equals(sameFileInfo.getRemotePath())
        						&& deletefileInfo.getName().equals(sameFileInfo.getName())){
        						wrk_CloudFileInfo.remove(fileInfo);
                    		bFound = true;
                    		break;
                    	}
        			}
                }
        		
        		// If the current file is in the temporary file list, remove the earlier one
        		if(!bFound){
        			// The second loop applies the same match to the current entry; on a match the
        			// earlier entry is removed and the map is repointed to the current one.
        			for(BaseFileInfo localfileInfo : FileManager.mTempFileList){
        				if(CloudPreferenceInfo.getInstance().getCloudType().equals("GoogleDrive")){
            				if(localfileInfo.getGoogleDriveID() != null 
            						&& fileInfo.getGoogleDriveID() != null
            						&& !localfileInfo.getGoogleDriveID().equals("")
            						&& !fileInfo.getGoogleDriveID().equals("")
            						&& localfileInfo.getGoogleDriveID().equals(fileInfo.getGoogleDriveID())
            						&& localfileInfo.getName().equals(fileInfo.getName())){
            					wrk_CloudFileInfo.remove(sameFileInfo);
            					lowerNameWS.remove(fileName);
            					lowerNameWS.put(fileName, fileInfo);
            					bFound = true;
            					break;
            				}
        				}
        				else{
        					if(localfileInfo.getRemotePath() != null 
            						&& fileInfo.getRemotePath() != null
            						&& !localfileInfo.getRemotePath().equals("")
            						&& !fileInfo.getRemotePath().equals("")            					
            						&& localfileInfo.getRemotePath().equals(fileInfo.getRemotePath()) 
            						&& localfileInfo.getName().equals(fileInfo.getName())){
            					wrk_CloudFileInfo.remove(sameFileInfo);
            					lowerNameWS.remove(fileName);
            					lowerNameWS.put(fileName, fileInfo);
            					bFound = true;
            					break;
            				}
        				}
        			}
        		}
        		
				// bFound means a temp-list match already decided which entry stays.
				if(bFound){
					continue;
				}
		        // Otherwise keep the older file and remove the newer one
				if(sameFileInfo.getCloudLastModifyDate().after(fileInfo.getCloudLastModifyDate())){
	        		// The earlier entry is newer, so it is dropped and the current one is put in
	        		// the map below; equal dates or a newer current entry go to the else branch.
	        		// Example: "Scan.pdf" dated day 10 then "SCAN.PDF" dated day 5 leaves only the
	        		// day-5 entry.
	        		wrk_CloudFileInfo.remove(sameFileInfo);
	        		lowerNameWS.remove(fileName);
				}
				else{
					wrk_CloudFileInfo.remove(fileInfo);						
					continue;
				}
			}
        	// Put FileName as keyname, fileInfo as value into Map
        	lowerNameWS.put(fileName, fileInfo);
        }
        MyLog.addLog(Tag, "CheckCloudFileName over " + wrk_CloudFileInfo.size(), false);
        return wrk_CloudFileInfo;
    }
    
    // Sort by modified date, newest first
    public static ArrayList<BaseFileInfo> SortFileList(ArrayList<BaseFileInfo> data, int type){  
		// Null, empty and one-item lists are returned as given; otherwise data is sorted in place
		// and also returned.
		if(data == null || data.size() <= 1){
			return data;
    	}
    	if (type == FILE_LIST_TYPE_CLOUD) {
    		// Cloud lists are ordered by cloud last-modify date, newest first; a missing date
    		// counts as 0, so such entries sort last. Collections.sort is stable, so entries with
    		// equal times keep their earlier order.
    		Collections.sort(data, new Comparator<BaseFileInfo>() {  
    			@Override  
    			public int compare(BaseFileInfo arg1, BaseFileInfo arg2) {
    				long firsttime = (arg1.getCloudLastModifyDate() == null)?0:arg1.getCloudLastModifyDate().getTime();
    				long sectime = (arg2.getCloudLastModifyDate() == null)?0:arg2.getCloudLastModifyDate().getTime(); 
    				if (firsttime > sectime)
    					return -1;
    				else if (firsttime == sectime)
    					return 0;
    				else
    					return 1;
    			}
    		});
    	} else if (type == FILE_LIST_TYPE_BOTH_SIDE) {
			
		} else if (type == FILE_LIST_ALL) {
			// ALL lists use, for each entry, the first non-zero of three dates, newest first.
			Collections.sort(data, new Comparator<BaseFileInfo>() {  
    			@Override  
    			public int compare(BaseFileInfo arg1, BaseFileInfo arg2) {
    				long firsttime = getTime(arg1);
    				long sectime = getTime(arg2); 
    				if (firsttime > sectime)
    					return -1;
    				else if (firsttime == sectime)
    					return 0;
    				else
    					return 1;
    			}

    			// Falls back from getCloudModifyDateThisTime to getCloudLastModifyDate to getDate;
    			// a NullPointerException from either of the first two reads leaves t at 0, so the
    			// next source is tried. An entry with only a last-modify date sorts by that date.
    			private long getTime(BaseFileInfo file) {
    				long t = 0;
    				try{
    					 t = (file.getCloudModifyDateThisTime() == null)?0:file.getCloudModifyDateThisTime().getTime();
    				}catch(NullPointerException e){}  
    				if (t == 0) {
	    				try{
	   					 t = (file.getCloudLastModifyDate() == null)?0:file.getCloudLastModifyDate().getTime();
	    				}catch(NullPointerException e){}  
	    				if (t == 0) {
		    				t = file.getDate().getTime();
	    				}	
    				}	
        			return t;
    			}
    		});
		}
      return data;  
    }  
}
