/*
 * Turns a launch URI from another app into scan settings, then hands the scanned files back to
 * that app. loadScanSnapCarrySettings first fills urlParseMap with every accepted key set to empty
 * text. parseCarryUrl then splits the URI into host, start status and key=value pairs, and
 * catchUrlValue rejects unknown or repeated keys. checkSettingParam validates each value, writes
 * mapped codes into the shared settings object, and keeps the scanner name, start status, out mode
 * and callback on this instance. Later, callBackLauncher uses the stored out mode and callback to
 * build either a result URI or an explicit ACTION_VIEW intent with a Bundle, then starts it or
 * stores it for the caller. The static instance is created lazily, so loading must happen before
 * callBackLauncher on the same instance, and clearCarrySetting discards it.
 */
package com.belnonex.pfu.preference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.belnonex.pfu.ScanSnapConnectApplication.FileHandler;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state of one external launch. Out mode, callback and scanner name are set while the
 * URI is validated and read again in callBackLauncher, so they must survive until then;
 * clearCarrySetting is what drops them.
 */
public class CarrySettingControl {
	private final static String Tag = "CarrySettingControl";
	
	// Result
	public static final int RESULT_ERROR 						= 2;

	/**
	 * Context captured only by the getInstance call that creates the instance; later calls with a
	 * different context do not replace it. It is used for the setting manager, FileManager and
	 * string resources.
	 */
	private static Context mCtx									= null;
	private static CarrySettingControl mInstance				= null;
	
	/***  ssca: to ScanSnap Connect Application ***/
	// URL param
	public static final String SCANNER_CONNECT_ITEM				= "ScannerName";
	/**
	 * Serves both as the map key for the start status and as the only non-empty start-status value
	 * accepted; checkSettingParam compares it ignoring case, so "scan" also passes.
	 */
	public static final String SSCA_START_STATUS 				= "Scan";
	/**
	 * The value for this key must parse to one of the SCANNER_OUTMODE_* codes below, otherwise
	 * validation fails; an empty value falls back to SCANNER_OUTMODE_URL_PATH.
	 */
	public static final String SCANNER_LAUNCH_OUTMODE			= "OutMode";
	public static final String SCANNER_LAUNCH_CALLBACK			= "CallBack";		
	// out url param
	public static final String SCANNER_CARRY_ERROR 				= "Error";
	/**
	 * In URI results the file keys get a 1-based suffix (File1, File2, ...), while in Bundle
	 * results File holds the whole list under one key.
	 */
	public static final String SCANNER_CARRY_FILE_CNT 			= "FileCount";
	public static final String SCANNER_CARRY_FILE 				= "File";
	// url parse map
	private static Map<String,String> urlParseMap;
	/**
	 * Records each key as it was typed during one parse so that a repeated key can be rejected;
	 * loadScanSnapCarrySettings sets it to null right after parseCarryUrl, and urlParseMap is
	 * likewise dropped after a validation attempt.
	 */
	private static Map<String, String> catchUrlParamMap;
	// value
	public static final String PFUFILELISTFORMAT 				= "PFUFILELISTFORMAT";
	/**
	 * checkIPFormat prefixes this with a backslash because String.split takes a regular
	 * expression, in which a bare dot would match any character.
	 */
	public static final String IP_COLON 						= ".";
	/**
	 * Longest dotted IPv4 text: four groups of three digits plus three dots, 4 × 3 + 3 = 15.
	 */
	public static final int IP_MAX_LENGTH 						= 15;
	/**
	 * bResult and callBackIntent are only filled in out modes 5 and 6, where callBackLauncher
	 * finishes the activity instead of starting the intent; they are read back through
	 * getCallbackResult and getCallBackIntent.
	 */
	public boolean bResult;
	public Intent callBackIntent;
	
	// Status after start
	public static final int SSCA_START_STATUS_RESTART 			= 0;
	/**
	 * RESTART is chosen when the URI has nothing after the host's slash; SCAN when that text is
	 * Scan.
	 */
	public static final int SSCA_START_STATUS_SCAN 				= 1;
	// Out Mode 
	public static final int SCANNER_OUTMODE_URL_PATH 			= 2;
	/**
	 * Modes 2 and 5 reply through a URI built from the callback's scheme. Modes 3 and 6 reply
	 * through an ACTION_VIEW intent with a Bundle. Modes 5 and 6 store the reply instead of
	 * starting it.
	 */
	public static final int SCANNER_OUTMODE_OPEN_ACTION 		= 3;
	public static final int SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_URL_PATH = 5;
	public static final int SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_OPEN_ACTION = 6;
	/**
	 * Accepted only on API 24 and above. On API 30 and above with successful files,
	 * callBackLauncher sends FileProvider content URIs with read and write grants instead of path
	 * strings.
	 */
	public static final int SCANNER_OUTMODE_SHARED_URI = 7;
	
	// *** Carry setting after scan ***
	// carry setting variable
	private ScanSnapSettings m_scanSnapSettings					= null;
	/**
	 * These values come from checkSettingParam and stay on the instance until callBackLauncher
	 * reads them.
	 */
	private String m_strScannerName;
	private int m_nSSCAStartStatus;
	private int m_nOutMode;
	private String m_strCallBack;
	/**
	 * Set from the eScanMode parameter; enabling it also forces color, quality, bleed-through and
	 * compression values in the settings object.
	 */
	private boolean m_isEScanMode								= false;
	private boolean m_isExternalAppCall							= false;
	/**
	 * Set to true when the URI gave no ContinueScan value, so the feed setting was left as loaded.
	 * This class only ever sets it to true; a new instance starts at false.
	 */
	public boolean m_isdefaultRead								= false;
	/**
	 * Same as m_isdefaultRead, but for a missing ContinueScanReturnPath value.
	 */
	public boolean m_isdefalutReturnRead						= false;

	// SCANNER setting
	public static final String SCANNER_CONTINUE_READ 			= "ContinueScan";
	public static final String SCANNER_BLEED_THROUGH_REDUCTION 	= "ReduceBleedThrough";
	public static final String SCANNER_CUSTOM_FILE_NAME 		= "SaveNameDirectInput";
	public static final String SCANNER_FILE_NAME 				= "FileNameFormat";
	public static final String SCANNER_AUTO_SCAN 				= "AutoScan";
	public static final String SCANNER_FILE_COMPRESSION 		= "Compression";
	public static final String SCANNER_BLANK_PAGE_REMOVAL 		= "BlankPageSkip";
	public static final String SCANNER_SCANNING_SIDE 			= "ScanningSide";
	public static final String SCANNER_MULTI_FEED 				= "MultiFeedControl";
	public static final String SCANNER_PAPER_PROTECTION 		= "PaperProtection";
	public static final String SCANNER_LONG_PAPER_SCAN 			= "LongPaperScan";
	public static final String SCANNER_SCAN_FILE_SAVE_PATH 		= "OutPath";
	public static final String SCANNER_CONTINUE_SCAN_RETURN_PATH	= "ContinueScanReturnPath";
	public static final String SCANNER_COLOR_MODE 				= "ColorMode";
	public static final String SCANNER_SCAN_FILE_TYPE 			= "Format";
	public static final String SCANNER_SCAN_FILE_TYPE_JPEG_SAVE_TOGETHER = "SaveTogether";
	public static final String SCANNER_SCAN_COLOR_MODE_MONO_DEEP_LEVEL = "Concentration";
	public static final String SCANNER_IMAGE_QUALITY 			= "ScanMode";
	public static final String SCANNER_PAPER_SIZE 				= "PaperSize";
	public static final String SCANNER_DOCUMENT_MODE 			= "eScanMode";
	
	// scan setting action type 
	// continue scan
	public static final int CARRY_CONTINUE_READ_NO 				= 0;
	/**
	 * YES and NO are also the only values accepted for ContinueScanReturnPath. MANUAL is accepted
	 * only for scanners whose name lacks the model text tested in checkSettingParam.
	 */
	public static final int CARRY_CONTINUE_READ_YES 			= 1;
	public static final int CARRY_CONTINUE_READ_MANUAL 			= 2;
	// blank page removal
	public static final int CARRY_BLANK_PAGE_REMOVAL_NO 		= 0;
	public static final int CARRY_BLANK_PAGE_REMOVAL_YES 		= 1;
	// bleed through reduction
	public static final int CARRY_BLEED_THROUGH_REDUCTION_NO 	= 0;
	public static final int CARRY_BLEED_THROUGH_REDUCTION_YES 	= 1;
	// long paper scan
	public static final int CARRY_SCAN_LONG_PAPER_NO 			= 0;
	public static final int CARRY_SCAN_LONG_PAPER_YES 			= 1;
	// automatic scan
	public static final int CARRY_SCAN_AUTO_MATIC_SCAN_NO 		= 0;
	public static final int CARRY_SCAN_AUTO_MATIC_SCAN_YES 		= 1;
	// paper protection
	public static final int CARRY_SCAN_PAPER_PROTECTION_NO 		= 0;
	public static final int CARRY_SCAN_PAPER_PROTECTION_YES 	= 1;
	// multi feed
	public static final int CARRY_SCAN_MULTI_FEED_NO 			= 0;
	public static final int CARRY_SCAN_MULTI_FEED_YES 			= 1;
	// e-Scan mode
	public static final int CARRY_E_SCAN_MODE_NO				= 0;
	public static final int CARRY_E_SCAN_MODE_YES				= 1;
	// read
	public static final int CARRY_READ_BOTH_FACES 				= 0;
	public static final int CARRY_READ_FRONT_FACE 				= 1;
	// color mode
	public static final int CARRY_COLOR_MODE_AUTO 				= 1;
	/**
	 * These are external codes; checkSettingParam stores AUTO 1 as 0, COLOR 2 as 1, GRAY 5 as 2
	 * and MONO 3 as 3, and stored 3 is the mono value the later checks test.
	 */
	public static final int CARRY_COLOR_MODE_COLOR 				= 2;
	public static final int CARRY_COLOR_MODE_MONO 				= 3;
	public static final int CARRY_COLOR_MODE_GRAY 				= 5;
	// binary density
	public static final int CARRY_COLOR_MODE_MONO_DEEP_LIGHT_1		= 0;
	/**
	 * The eleven levels 0..10 are stored as 1..11 (value plus one), and only when the stored color
	 * mode is mono; for example NORMAL 5 is stored as 6.
	 */
	public static final int CARRY_COLOR_MODE_MONO_DEEP_LIGHT_2		= 1;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_LIGHT_3		= 2;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_LIGHT_4		= 3;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_LIGHT_5		= 4;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_NORMAL		= 5;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_HEAVY_1		= 6;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_HEAVY_2		= 7;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_HEAVY_3		= 8;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_HEAVY_4		= 9;
	public static final int CARRY_COLOR_MODE_MONO_DEEP_HEAVY_5		= 10;
	// image quality
	public static final int CARRY_QUALITY_AUTO 					= 99;
	/**
	 * AUTO 99 is stored as quality 0, and NORMAL, FINE and SUPERFINE are stored as 1, 2 and 3.
	 */
	public static final int CARRY_QUALITY_NORMAL 				= 1;
	public static final int CARRY_QUALITY_FINE 					= 2;
	public static final int CARRY_QUALITY_SUPERFINE 			= 3;
	public static final int CARRY_QUALITY_EXCELLENT 			= 4;
	// file name
	public static final int CARRY_FILENAME_YMD_LONG 			= 0;
	/**
	 * The stored file name type does not follow these numbers in order: IX500 (3) stores 1, SHORT
	 * (1) stores 2, SHORT_2 (6) stores 5, SHORT_3 (5) stores 6, SHORT_6 (8) stores 9, SHORT_5 (9)
	 * stores 8. Only CUSTOM stores 3, which is what enables SaveNameDirectInput.
	 */
	public static final int CARRY_FILENAME_YMD_SHORT 			= 1;
	public static final int CARRY_FILENAME_CUSTOM 				= 2;
	public static final int CARRY_FILENAME_YMD_LONG_IX500 		= 3; // for iX500
	public static final int CARRY_FILENAME_YMD_SHORT_FORMAT 	= 4;
	public static final int CARRY_FILENAME_YMS_SHORT_3 			= 5;
	public static final int CARRY_FILENAME_YMD_SHORT_2 			= 6;
	public static final int CARRY_FILENAME_YMD_SHORT_4 			= 7;
	public static final int CARRY_FILENAME_YMS_SHORT_6 			= 8;
	public static final int CARRY_FILENAME_YMD_SHORT_5 			= 9;
	// file type
	public static final int CARRY_FILE_TYPE_PDF_MULTI_MODE 		= 1;
	/**
	 * JPG is stored as file type 0 and PDF as 2; callBackLauncher maps stored 0 back to JPG and
	 * anything else back to PDF when reporting.
	 */
	public static final int CARRY_FILE_TYPE_JPG 				= 2;
	// jpeg save together
	public static final int CARRY_JPEG_SAVE_TOGETHER_NO 		= 0;
	/**
	 * SaveTogether is only read when the stored file type is 0 (JPG), whether that type came from
	 * the URI or from the loaded settings.
	 */
	public static final int CARRY_JPEG_SAVE_TOGETHER_YES 		= 1;
	// paper size
	public static final int CARRY_PAGE_SIZE_AUTO 				= 0;
	/**
	 * checkSettingParam maps each external size to a fixed stored code, with AUTO stored as 0; any
	 * value outside 0..9 fails validation.
	 */
	public static final int CARRY_PAGE_SIZE_A4 					= 1;
	public static final int CARRY_PAGE_SIZE_A5 					= 2;
	public static final int CARRY_PAGE_SIZE_A6 					= 3; 
	public static final int CARRY_PAGE_SIZE_B5 					= 4;
	public static final int CARRY_PAGE_SIZE_B6 					= 5;
	public static final int CARRY_PAGE_SIZE_HAGAKI 				= 6;
	public static final int CARRY_PAGE_SIZE_NAMECARD 			= 7;
	public static final int CARRY_PAGE_SIZE_LETTER 				= 8;
	public static final int CARRY_PAGE_SIZE_LEGAL 				= 9;
	// *** Carry scan setting ***
	// ***********************************************************************************************************
	/**
	 * get instance of carry setting
	 */
	public static CarrySettingControl getInstance(Context ctx) {
		// Lazy creation without locking. The context is captured only when the instance is
		// created, so mCtx keeps the first caller's context until clearCarrySetting and the next
		// getInstance.
		if (null == mInstance) {
			mCtx = ctx;
			mInstance = new CarrySettingControl();
		}	
		return mInstance;
	}
	
	/**
	 * clear instance of carry setting
	 */
	public static void clearCarrySetting() {
		// Only the instance is dropped; mCtx and the static maps keep their values. The next
		// getInstance builds fresh fields, with all flags false and out mode 0.
		mInstance	= null;
	}
		
	/**
	 * construction
	 */
	private CarrySettingControl() {
		// Keeps the settings object reference taken at construction; callBackLauncher fetches it
		// again before reporting.
		m_scanSnapSettings = ScanSnapSettings.getInstance();
	}
	
	/**
	 * get current carry setting
	 * @return carry setting
	 */
	public ScanSnapSettings getScanSnapSettings() {
		return m_scanSnapSettings;
	}	

	/**
	 * load scan setting
	 */
	@SuppressWarnings("serial")
	public boolean loadScanSnapCarrySettings(Context context, Uri uri) {
	
		// 1. init
		ScanSnapSettingManager scanSnapSettingManager = ScanSnapSettingManager.getInstance(mCtx);
		// The manager is obtained with mCtx, not the context argument, while the load call below
		// uses the argument.
		if (scanSnapSettingManager == null) {
			MyLog.addLog(Tag, "loadScanSnapSettings error ", false);
			return false;
		}
		// Stored settings are loaded before the URI is read, so any parameter missing from the URI
		// keeps its stored value and URI values overwrite only what they name.
		scanSnapSettingManager.loadScanSnapSettings(context);
		
		// The external-call flag is set before anything can fail, so it stays true even when
		// parsing or validation returns false.
		try
		{
			// 2. get uri message
			setExternalAppCall(true);
            // Fresh whitelist of accepted keys, each defaulting to empty text, which
            // checkSettingParam treats as "not given". The anonymous HashMap subclass is why the
            // serial warning is suppressed.
            urlParseMap	= new HashMap<String, String>(){
            	{	
            		put(SCANNER_CONNECT_ITEM, "");
            		put(SSCA_START_STATUS, "");
            		put(SCANNER_SCAN_COLOR_MODE_MONO_DEEP_LEVEL, "");
            		put(SCANNER_SCAN_FILE_TYPE, "");
            		put(SCANNER_SCAN_FILE_TYPE_JPEG_SAVE_TOGETHER, "");
            		put(SCANNER_SCANNING_SIDE, "");
            		put(SCANNER_COLOR_MODE, "");
            		put(SCANNER_IMAGE_QUALITY, "");
            		put(SCANNER_CONTINUE_READ, "");
            		put(SCANNER_BLANK_PAGE_REMOVAL, "");
            		put(SCANNER_BLEED_THROUGH_REDUCTION, "");
            		put(SCANNER_FILE_NAME, "");
            		put(SCANNER_CUSTOM_FILE_NAME, "");
            		put(SCANNER_PAPER_SIZE, "");
            		put(SCANNER_MULTI_FEED, "");
            		put(SCANNER_FILE_COMPRESSION, "");
            		put(SCANNER_LAUNCH_OUTMODE, "");
            		put(SCANNER_SCAN_FILE_SAVE_PATH, "");
            		put(SCANNER_LAUNCH_CALLBACK, "");
            		put(SCANNER_DOCUMENT_MODE, "");
            		put(SCANNER_CONTINUE_SCAN_RETURN_PATH, "");
            		put(SCANNER_PAPER_PROTECTION, "");
            		put(SCANNER_AUTO_SCAN, "");
            		put(SCANNER_LONG_PAPER_SCAN, "");
            	}
            };
			boolean bparseCarryUrl = parseCarryUrl(uri);
			
			// Duplicate tracking is only needed while parsing, so it is dropped before validation
			// starts.
			catchUrlParamMap = null;
			if (!bparseCarryUrl) {
				return false;
			}		
			// checkSettingParam writes into the settings object as it goes, so a failure part way
			// through leaves the earlier parameters already applied.
			if (!checkSettingParam()) {
				// refresh map
				urlParseMap	= null;
				return false;
			}	
			urlParseMap	= null;
		} catch(Throwable e) {
			// Any Throwable from parsing or validation is reported only as false, without logging.
			return false;
		}				
		// print setting
		MyLog.addLog(Tag, SCANNER_CONNECT_ITEM + " is " + getScannerName(), false);
		MyLog.addLog(Tag, SSCA_START_STATUS + " is " +  getSSCAStartStatus(), false);
		MyLog.addLog(Tag, SCANNER_LAUNCH_OUTMODE + " is " + getOutMode(), false);
		MyLog.addLog(Tag, SCANNER_LAUNCH_CALLBACK + " is " + getCallBack(), false);
		
		// Logs the resulting settings after the session fields above, once validation has
		// succeeded.
		FileManager.getInstance(mCtx).printScanSettingsToLog();
		
		return true;
	}
	
	public void setCallBackIntent(Intent intent) {
		callBackIntent = intent;
		return;
	}
	
	public Intent getCallBackIntent() {
		return callBackIntent;
	}
	
	public void setCallBackResult(boolean bresult) {
		bResult = bresult;
		return;
	}
	
	public boolean getCallbackResult() {
		return bResult;
	}
	
	/**
	 * parse uri
	 */
	private boolean parseCarryUrl(Uri uri) {
		// Expects scheme-specific text shaped like //host/Scan&Key=Value&Key=Value. For example
		// //myscanner/Scan&ColorMode=3&Format=1 gives ScannerName myscanner, start status Scan,
		// then two parameters passed to catchUrlValue.
		MyLog.addLog(Tag, "parseCarryUrl,Url=" + uri.toString(), false);		
		
		String strUrl = uri.getEncodedSchemeSpecificPart().trim();
		if (strUrl == null || !strUrl.startsWith("//")) {
			return false;
		}
		// Always 0 here because the text was checked to start with "//"; the host ends at the next
		// slash after those two characters.
		int nStartIndex = strUrl.indexOf("//");
		// A host with no following slash is rejected, even when no parameters would follow.
		int nEndIndex = strUrl.indexOf("/", nStartIndex + 2);	
		if (nEndIndex < 0) {
			return false;
		}
		
		// ScannerName
		String strScannerIP = strUrl.substring(nStartIndex + 2, nEndIndex);
		// The host text is stored as the scanner name as it is; checkIPFormat is not applied here.
		urlParseMap.put(SCANNER_CONNECT_ITEM, strScannerIP.trim());
		
		// Other param
		strUrl = strUrl.substring(nEndIndex + 1);
		// An empty path leaves the start status empty, which checkSettingParam turns into RESTART.
		if (strUrl != null && !strUrl.equals("")) {
			
			// SSCA_START_STATUS
			// have other param
			if (strUrl.indexOf("&") >= 0) {
				// Text before the first & is the start status; everything after it is parameters.
				urlParseMap.put(SSCA_START_STATUS, strUrl.substring(0, strUrl.indexOf("&")).trim());
			} else {
				// no
				urlParseMap.put(SSCA_START_STATUS, strUrl.trim());
				// No & means there are no parameters, so only the start status is recorded.
				return true;
			}			
			
			// Takes the text after the first & and splits it on &; for example
			// ColorMode=3&Format=1 gives two entries. String.split drops trailing empty entries,
			// but an empty entry between two & reaches catchUrlValue and fails there.
			String str = strUrl.substring(strUrl.indexOf("&", nStartIndex) + 1);
			String[] arrParams = str.split("&");
			if (arrParams.length > 0) {
				// A new duplicate tracker is made for each parse that has parameters.
				catchUrlParamMap = new HashMap<String, String>();
				// catch all url param
				for (int i = 0; i < arrParams.length; i++) {
					// The first bad parameter aborts the whole parse.
					if (!catchUrlValue(arrParams[i].trim())) {
						MyLog.addLog(Tag, "parse url failed,error param is " + arrParams[i], false);
						return false;
					}
				}
			}			
			MyLog.addLog(Tag, "parseCarryUrl, finish", false);
		}
		return true;
	}
	
	/**
	 * check setting param
	 */
	private boolean checkSettingParam() {
		// Reads urlParseMap in a fixed order, and later steps depend on earlier ones. JPEG
		// save-together reads the file type, the mono checks read the color mode, and eScanMode
		// adjusts the color, quality, bleed-through and compression already set. It returns false
		// at the first invalid value, and values already written to the settings object stay
		// written.
		MyLog.addLog(Tag, "checkSettingParam, begin", false);
		try
		{
			// 1. SCANNER_CONNECT_ITEM			
			setScannerName(urlParseMap.get(SCANNER_CONNECT_ITEM));
			
			// 2.
			String str = urlParseMap.get(SSCA_START_STATUS);
			// An empty start status ends validation at once with RESTART, so every later
			// parameter, including out mode, save path and callback, is ignored.
			if (str == null || str.equals("")) {
				setSSCAStartStatus(SSCA_START_STATUS_RESTART);
				return true;
			}
			else {
				if (str != null && str.equalsIgnoreCase(SSCA_START_STATUS)) {
					setSSCAStartStatus(SSCA_START_STATUS_SCAN);
				} else {
					return false;
				}
			}
			
			str	= urlParseMap.get(SCANNER_LAUNCH_OUTMODE);
			// A missing out mode defaults to URI result mode 2.
			if (str == null || str.equals("")) { 
				setOutMode(SCANNER_OUTMODE_URL_PATH);	
			} else {
				// Non-numeric text throws NumberFormatException, which the catch at the end turns
				// into false; the same holds for every Integer.parseInt below.
				int i = Integer.parseInt(str);
				if (i != SCANNER_OUTMODE_URL_PATH && 
					i != SCANNER_OUTMODE_OPEN_ACTION && 
					i != SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_OPEN_ACTION && 
					i != SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_URL_PATH &&
					i != SCANNER_OUTMODE_SHARED_URI) 
					{
					return false;
				} 
				//输出回调语言为SCANNER_OUTMODE_SHARED_URI:需要授权，要求android版本号7.0.0及以上
				else if (i == SCANNER_OUTMODE_SHARED_URI)
				{
					// Shared-URI mode is refused below API 24.
					if (android.os.Build.VERSION.SDK_INT < 24)
						return false;
				}
				
				setOutMode(i);
			}		
			
			// 5. path
			str = urlParseMap.get(SCANNER_SCAN_FILE_SAVE_PATH);
			// Only the five modes accepted above can be stored here, so in practice the path is
			// used whenever it is non-empty.
			if (str != null && !str.equals("") && (getOutMode() == SCANNER_OUTMODE_URL_PATH 
					|| getOutMode() == SCANNER_OUTMODE_OPEN_ACTION
					|| getOutMode() == SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_OPEN_ACTION
					|| getOutMode() == SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_URL_PATH
					|| getOutMode() == SCANNER_OUTMODE_SHARED_URI )) 
			{
				// create the directory if missing; an existing non-directory is rejected
				File outPath = new File(str);
				// A missing directory is created together with its parents; if creation fails,
				// validation fails before the path is stored.
				if (!outPath.exists()) {
					if (!outPath.mkdirs()) {
						MyLog.addLog(Tag, "checkOutPath : Over , Path is not exist , and failed to create" + str, false);
						return false;
					}
				} else if (!outPath.isDirectory()) {
					MyLog.addLog(Tag, "checkOutPath : Over , Path is exist but not directory " + str, false);
					return false;
				}
				// Only a path that exists as a directory, or was just created, is stored.
				m_scanSnapSettings.setFileSavePath(str);
			}
			
			// The callback is stored as given and may be empty; callBackLauncher decides by out
			// mode how to split it.
			setCallBack(urlParseMap.get(SCANNER_LAUNCH_CALLBACK));
			
			//6.
			str	= urlParseMap.get(SCANNER_SCAN_FILE_TYPE);
			if (str != null && !str.equals("")) 
			{
				// External JPG 2 is stored as file type 0 and PDF 1 as 2; any other number fails.
				int i = Integer.parseInt(str);
				if (i == CARRY_FILE_TYPE_JPG) {
					m_scanSnapSettings.setScanFileType(0);
				} else if (i == CARRY_FILE_TYPE_PDF_MULTI_MODE) {
					m_scanSnapSettings.setScanFileType(2);
				} else {
					return false;
				}
			}
			//当格式为JPG时，判断是否将JPG文件一同保存
			if (m_scanSnapSettings.getScanFileType() == 0) {
				// Uses the stored type, so save-together also applies when the JPG type came from
				// the loaded settings rather than the URI.
				str	= urlParseMap.get(SCANNER_SCAN_FILE_TYPE_JPEG_SAVE_TOGETHER);
				if (str != null && !str.equals("")) {
					if (Integer.parseInt(str) == CARRY_JPEG_SAVE_TOGETHER_YES) {
						m_scanSnapSettings.setJPEGSaveTogether(true);
					} else if (Integer.parseInt(str) == CARRY_JPEG_SAVE_TOGETHER_NO) {
						m_scanSnapSettings.setJPEGSaveTogether(false);
					} else {
						return false;
					}
				}
			}

			// 7.
			str	= urlParseMap.get(SCANNER_COLOR_MODE);
			// Maps the external color codes onto stored values 0..3; 4 and anything above 5 fail.
			if (str != null && !str.equals("")) {
				int i = Integer.parseInt(str);
				if (i == CARRY_COLOR_MODE_AUTO) {
					m_scanSnapSettings.setColorMode(0);
				} else if (i == CARRY_COLOR_MODE_COLOR) {
					m_scanSnapSettings.setColorMode(1);
				} else if (i == CARRY_COLOR_MODE_GRAY) {
					m_scanSnapSettings.setColorMode(2);
				} else if (i == CARRY_COLOR_MODE_MONO) {
					m_scanSnapSettings.setColorMode(3);
				} else {
					return false;
				}
			}
			// check: mono can not be saved as JPEG
			if (m_scanSnapSettings.getColorMode() == 3 
					&& m_scanSnapSettings.getScanFileType() == 0) {
				return false;
			}
			//binary density
			str = urlParseMap.get(SCANNER_SCAN_COLOR_MODE_MONO_DEEP_LEVEL);
			// The density is parsed even when the color mode is not mono, so non-numeric text
			// still fails, but a valid level is then ignored. For example, Concentration=5 with
			// ColorMode=3 stores density 6.
			if (str != null && !str.equals("")) {
				int i = Integer.parseInt(str);
				if(m_scanSnapSettings.getColorMode() == 3) { 
					if(i == CARRY_COLOR_MODE_MONO_DEEP_LIGHT_1) {
						m_scanSnapSettings.setBinaryDensity(1);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_LIGHT_2) {
						m_scanSnapSettings.setBinaryDensity(2);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_LIGHT_3) {
						m_scanSnapSettings.setBinaryDensity(3);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_LIGHT_4) {
						m_scanSnapSettings.setBinaryDensity(4);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_LIGHT_5) {
						m_scanSnapSettings.setBinaryDensity(5);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_NORMAL) {
						m_scanSnapSettings.setBinaryDensity(6);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_HEAVY_1) {
						m_scanSnapSettings.setBinaryDensity(7);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_HEAVY_2) {
						m_scanSnapSettings.setBinaryDensity(8);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_HEAVY_3) {
						m_scanSnapSettings.setBinaryDensity(9);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_HEAVY_4) {
						m_scanSnapSettings.setBinaryDensity(10);
					} else if(i == CARRY_COLOR_MODE_MONO_DEEP_HEAVY_5) {
						m_scanSnapSettings.setBinaryDensity(11);
					}else {
						return false;
					}
				}
			}
			
			// file name
			str = urlParseMap.get(SCANNER_FILE_NAME);
			// Each branch parses the same text again; values outside 0..9 fail.
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_FILENAME_YMD_LONG) {
					m_scanSnapSettings.setFileNameType(0);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMD_LONG_IX500) {
					m_scanSnapSettings.setFileNameType(1);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMD_SHORT) {
					m_scanSnapSettings.setFileNameType(2);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_CUSTOM) {
					m_scanSnapSettings.setFileNameType(3);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMD_SHORT_FORMAT) {
					m_scanSnapSettings.setFileNameType(4);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMD_SHORT_2) {
					m_scanSnapSettings.setFileNameType(5);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMS_SHORT_3) {
					m_scanSnapSettings.setFileNameType(6);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMD_SHORT_4) {
					m_scanSnapSettings.setFileNameType(7);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMS_SHORT_6) {
					m_scanSnapSettings.setFileNameType(9);
				} else if (Integer.parseInt(str) == CARRY_FILENAME_YMD_SHORT_5) {
					m_scanSnapSettings.setFileNameType(8);
				} else {
					return false;
				}
			}
			// custom file name 
			if (m_scanSnapSettings.getFileNameType() == 3) {
				// A custom name is accepted only when FileHandler.checkNewFileName with limit 50
				// returns 0.
				str = urlParseMap.get(SCANNER_CUSTOM_FILE_NAME);
				if (str != null && !str.equals("")) {
					if (FileHandler.checkNewFileName(str, 50) == 0) 	{
						m_scanSnapSettings.setFileNameMain(str);
					} else {
						return false;
					}
				}
				// default
				else {					
					// With no name in the URI and none stored, the default name comes from a
					// string resource read through mCtx.
					if (m_scanSnapSettings.getFileNameMain() == null || m_scanSnapSettings.getFileNameMain().equals("")) {
						m_scanSnapSettings.setFileNameMain(mCtx.getString(R.string.scanner_file_name_edit_empty));
					}
				}
			}			
			
			// read
			str = urlParseMap.get(SCANNER_SCANNING_SIDE);
			// FRONT 1 is stored as 1 and BOTH 0 as 3.
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_READ_FRONT_FACE) {
					m_scanSnapSettings.setFaceToRead(1);
				} else if (Integer.parseInt(str) == CARRY_READ_BOTH_FACES) {
					m_scanSnapSettings.setFaceToRead(3);
				} else {
					return false;
				}
			}			
			
			// image quality
			str	= urlParseMap.get(SCANNER_IMAGE_QUALITY);
			// Only 1, 2, 3, 4 and 99 pass; any other number fails.
			if (str != null && !str.equals("")) {
				int i = Integer.parseInt(str);
				if (i == CARRY_QUALITY_AUTO) {
					m_scanSnapSettings.setQuality(0);
				} else if (i == CARRY_QUALITY_NORMAL) {
					m_scanSnapSettings.setQuality(1);
				} else if (i == CARRY_QUALITY_FINE) {
					m_scanSnapSettings.setQuality(2);
				} else if (i == CARRY_QUALITY_SUPERFINE) {
					m_scanSnapSettings.setQuality(3);
				} else if (i == CARRY_QUALITY_EXCELLENT) {
				} else {
					return false;
				}
			}
			
			// Continue shot
			str = urlParseMap.get(SCANNER_CONTINUE_READ);
			if (str != null && !str.equals("")) {
				int nFeedSet = Integer.parseInt(str);
				// For scanner names that contain the tested model text, ignoring case, the value
				// goes to a separate feed setter that accepts only YES or NO; other names also
				// accept MANUAL 2.
				if (m_strScannerName != null && m_strScannerName.toLowerCase().contains("ix1300"))
				{
					if (nFeedSet == CARRY_CONTINUE_READ_YES) {
						m_scanSnapSettings.setUTrunFeedSetting(1);
					}
					else if (nFeedSet == CARRY_CONTINUE_READ_NO) {
						m_scanSnapSettings.setUTrunFeedSetting(0);
					}
					else {
						return false;
					}
				}
				else {
					if (nFeedSet == CARRY_CONTINUE_READ_YES) {
						m_scanSnapSettings.setFeedSetting(1);
					}
					else if (nFeedSet == CARRY_CONTINUE_READ_NO) {
						m_scanSnapSettings.setFeedSetting(0);
					} 			
					else if(nFeedSet == CARRY_CONTINUE_READ_MANUAL) {
						m_scanSnapSettings.setFeedSetting(2);
					}
					else {
						return false;
					}
				}
			}
			// Default
			else
			{
				// No ContinueScan value leaves the loaded feed setting unchanged and only sets the
				// flag.
				m_isdefaultRead   = true;
			}
			
			// continue scan return path
			str = urlParseMap.get(SCANNER_CONTINUE_SCAN_RETURN_PATH);
			// Only YES 1 or NO 0 are accepted, stored as 1 or 0.
			if (str != null && !str.equals("")) {
				int i = Integer.parseInt(str);
				if (i == CARRY_CONTINUE_READ_YES) {
					m_scanSnapSettings.setReTrunFeedSetting(1);
				} 
				else if (i == CARRY_CONTINUE_READ_NO) {
					m_scanSnapSettings.setReTrunFeedSetting(0);
				} 
				else {
					return false;
				}
			}
			// Default
			else
			{
				m_isdefalutReturnRead = true;
			}
			
			// blank page removal
			str = urlParseMap.get(SCANNER_BLANK_PAGE_REMOVAL);
			// Boolean parameters accept only 1 for true and 0 for false; any other number fails.
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_BLANK_PAGE_REMOVAL_YES) {
					m_scanSnapSettings.setDelWhitePage(true);
				} else if (Integer.parseInt(str) == CARRY_BLANK_PAGE_REMOVAL_NO) {
					m_scanSnapSettings.setDelWhitePage(false);
				} else {
					return false;
				}
			}
			
			// bleed through reduction
			str = urlParseMap.get(SCANNER_BLEED_THROUGH_REDUCTION);
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_BLEED_THROUGH_REDUCTION_YES) {
					m_scanSnapSettings.setBleedThroughReduction(true);
				} else if (Integer.parseInt(str) == CARRY_BLEED_THROUGH_REDUCTION_NO) {
					m_scanSnapSettings.setBleedThroughReduction(false);
				} else {
					return false;
				}
			}
			
			// file paper size
			str = urlParseMap.get(SCANNER_PAPER_SIZE);
			// Values 0..9 map to fixed stored codes; anything else fails.
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_PAGE_SIZE_AUTO) {
					m_scanSnapSettings.setPaperSize(0);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_A4) {
					m_scanSnapSettings.setPaperSize(164);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_A5) {
					m_scanSnapSettings.setPaperSize(165);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_A6) {
					m_scanSnapSettings.setPaperSize(166);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_B5) {
					m_scanSnapSettings.setPaperSize(181);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_B6) {
					m_scanSnapSettings.setPaperSize(182);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_HAGAKI) {
					m_scanSnapSettings.setPaperSize(1);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_NAMECARD) {
					m_scanSnapSettings.setPaperSize(2);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_LETTER) {
					m_scanSnapSettings.setPaperSize(3);
				} else if (Integer.parseInt(str) == CARRY_PAGE_SIZE_LEGAL) {
					m_scanSnapSettings.setPaperSize(4);
				} else {
					return false;
				}
			}
			
			// multi feed
			str = urlParseMap.get(SCANNER_MULTI_FEED);
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_SCAN_MULTI_FEED_YES) {
					m_scanSnapSettings.setMultiFeed(true);
				} else if (Integer.parseInt(str) == CARRY_SCAN_MULTI_FEED_NO) {
					m_scanSnapSettings.setMultiFeed(false);
				} else {
					return false;
				}
			}
			
			// pdf Compression
			str = urlParseMap.get(SCANNER_FILE_COMPRESSION);
			// Compression levels 1..5 are stored unchanged; 0 or 6 fail.
			if (str != null && !str.equals("")) {
				int i = Integer.parseInt(str);
				if (i == 1 || 
					i == 2 ||
					i == 3 ||
					i == 4 ||
					i == 5) {
					m_scanSnapSettings.setFileCompression(i);
				} else {
					return false;
				}
			}
			// e-Scan mode
			str	= urlParseMap.get(SCANNER_DOCUMENT_MODE);
			if (str != null && !str.equals("")) {
				int i = Integer.parseInt(str);
				// eScanMode runs after color, quality, bleed-through and compression, so it
				// overrides them. For example, ScanMode=1 with eScanMode=1 ends with quality 3,
				// and Compression=5 becomes 3.
				if (i == CARRY_E_SCAN_MODE_YES) {
					// E-Scan mode
					setEScanMode(true);
					// Color mode must be color
					if (m_scanSnapSettings.getColorMode() != 1) {
						m_scanSnapSettings.setColorMode(1);
					}
					// image quality must be FINE or SUPERFINE
					if (m_scanSnapSettings.getQuality() != 2 &&
						m_scanSnapSettings.getQuality() != 3) {
						m_scanSnapSettings.setQuality(3);
					}
					// bleed through reduction must false
					m_scanSnapSettings.setBleedThroughReduction(false);					
					// Compression
					if (m_scanSnapSettings.getFileCompression() != 1 && 
						m_scanSnapSettings.getFileCompression() != 2 &&
						m_scanSnapSettings.getFileCompression() != 3) {
						m_scanSnapSettings.setFileCompression(3);
					}	
				} else if (i == CARRY_E_SCAN_MODE_NO) {
					setEScanMode(false);
				} else {
					return false;
				}
			}		
			// paper protection
			str = urlParseMap.get(SCANNER_PAPER_PROTECTION);
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_SCAN_PAPER_PROTECTION_YES) {
					m_scanSnapSettings.setPaperProtection(true);
				} else if (Integer.parseInt(str) == CARRY_SCAN_PAPER_PROTECTION_NO) {
					m_scanSnapSettings.setPaperProtection(false);
				} else {
					return false;
				}
			}
			// automatic scan
			str = urlParseMap.get(SCANNER_AUTO_SCAN);
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_SCAN_AUTO_MATIC_SCAN_YES) {
					m_scanSnapSettings.setAutomaticScan(true);
				} else if (Integer.parseInt(str) == CARRY_SCAN_AUTO_MATIC_SCAN_NO) {
					m_scanSnapSettings.setAutomaticScan(false);
				} else {
					return false;
				}
			}
			// long paper scan
			str = urlParseMap.get(SCANNER_LONG_PAPER_SCAN);
			if (str != null && !str.equals("")) {
				if (Integer.parseInt(str) == CARRY_SCAN_LONG_PAPER_YES) {
					m_scanSnapSettings.setLongPaperScan(true);
				} else if (Integer.parseInt(str) == CARRY_SCAN_LONG_PAPER_NO) {
					m_scanSnapSettings.setLongPaperScan(false);
				} else {
					return false;
				}
			}
		} catch (NumberFormatException nfe) {
			// Any non-numeric value in any parameter ends up here and fails the whole validation.
			MyLog.e(Tag, "parse url failed,param error!");
			return false;
		}

		MyLog.addLog(Tag, "checkSettingParam, finish", false);
		return true;
	}
	
	
	/**
	 * check ip format
	 * @param strIP
	 * @return true if the string is a valid IPv4 address
	 */
	public static boolean checkIPFormat(String strIP) {
		// Accepts text of at most 15 characters that splits on dots into exactly four integers,
		// each within 0..255. A group of 256, three groups, or a non-digit group all give false.
		if (strIP == null || strIP.length() > IP_MAX_LENGTH) {
			return false;
		}
		try {
			String[] strIPs = strIP.split("\\" + IP_COLON);
			if (strIPs == null || strIPs.length != 4 
				|| Integer.parseInt(strIPs[0]) > 255 || Integer.parseInt(strIPs[0]) < 0
				|| Integer.parseInt(strIPs[1]) > 255 || Integer.parseInt(strIPs[1]) < 0
				|| Integer.parseInt(strIPs[2]) > 255 || Integer.parseInt(strIPs[2]) < 0
				|| Integer.parseInt(strIPs[3]) > 255 || Integer.parseInt(strIPs[3]) < 0) {
					return false;
			}
		} 
		catch (NumberFormatException | NullPointerException nfe) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * call back launcher
	 * @return false if handing the result back failed
	 */	
	public boolean callBackLauncher(ArrayList<String> filePathList, Activity activity) {
		// Returns the scan result to the launching app according to the out mode. Every return
		// path clears SplashActivity.m_isInitial before leaving.
		MyLog.addLog(Tag, "callBackLauncher : Begin", false);
		// Fetches the settings object again so the reported file type is the current one.
		m_scanSnapSettings = ScanSnapSettings.getInstance();
		
		//别人程序调起来的情况
		Log.d("debug", "getCallBack is " + getCallBack());
		MyLog.addLog(Tag, "getCallBack is " + getCallBack(), false);

		// In modes 2, 3 and 7 with no callback there is nothing to reply to, so the activity just
		// finishes and the call counts as success.
		if ( ( getOutMode() == SCANNER_OUTMODE_URL_PATH  || getOutMode() == SCANNER_OUTMODE_OPEN_ACTION || getOutMode() == SCANNER_OUTMODE_SHARED_URI) && (getCallBack()==null || getCallBack().equals("")) )
		{
			activity.finish();

			SplashActivity.m_isInitial = false;
			return true;
		}
		else
		{
			// A null or empty file list is still reported to the other app, as an error reply,
			// rather than failing this call.
			boolean bsuccess = filePathList != null && filePathList.size() != 0;

			if (getOutMode() == SCANNER_OUTMODE_URL_PATH || getOutMode() == SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_URL_PATH) {
				MyLog.addLog(Tag, "Out Mode is 2 || 5", false);
				Uri outFileUri = null;
				try {
					// Uri.parse throws on a null callback. Mode 2 fails at once, while mode 5 goes
					// on and is stopped by the null check below.
					outFileUri = Uri.parse(getCallBack());
				} catch (NullPointerException npe) {
					MyLog.addLog(Tag, "Failed to parse call back " + npe, false);
					if (getOutMode() == SCANNER_OUTMODE_URL_PATH)
					{
						SplashActivity.m_isInitial = false;
						return false;
					}
				}
				// Mode 2 needs a callback with a non-empty scheme, because only the scheme is
				// reused for the reply.
				if (getOutMode() == SCANNER_OUTMODE_URL_PATH && (outFileUri == null || outFileUri.getScheme() == null || outFileUri.getScheme().equals(""))) {
					MyLog.addLog(Tag, "urisetting is null", false);
					SplashActivity.m_isInitial = false;
					return false;
				}

				if (outFileUri == null || filePathList == null) {
					MyLog.addLog(Tag, "urisetting is null2", false);
					SplashActivity.m_isInitial = false;
					return false;
				}

				String assembleMessageUri = outFileUri.getScheme() + "://" + PFUFILELISTFORMAT;
				if (!bsuccess) {
					assembleMessageUri += packagingParam(SCANNER_CARRY_ERROR, "");
				} else {
					// out mode
					assembleMessageUri += packagingParam(SCANNER_LAUNCH_OUTMODE, String.valueOf(getOutMode()));
					// out format
					if (m_scanSnapSettings.getScanFileType() == 0) {
						assembleMessageUri += packagingParam(SCANNER_SCAN_FILE_TYPE, String.valueOf(CARRY_FILE_TYPE_JPG));
					} else {
						assembleMessageUri += packagingParam(SCANNER_SCAN_FILE_TYPE, String.valueOf(CARRY_FILE_TYPE_PDF_MULTI_MODE));
					}					
					
					// file count
					assembleMessageUri += packagingParam(SCANNER_CARRY_FILE_CNT, String.valueOf(filePathList.size()));
					// file name
					for (int nIndex = 1; nIndex <= filePathList.size(); nIndex++) {						
						// File keys are numbered from 1 while the list index is zero-based, hence
						// nIndex - 1.
						assembleMessageUri += packagingParam(SCANNER_CARRY_FILE + String.valueOf(nIndex), filePathList.get(nIndex - 1));
					}
				}

				// parse uri
				MyLog.addLog(Tag, "Parse assemble uri Begin " + assembleMessageUri, false);
				Uri assembleUri = null;
				try {
					assembleUri = Uri.parse(assembleMessageUri);
				} catch (NullPointerException npe) {
					MyLog.addLog(Tag, "Failed to parse assemble uri " + npe, false);
					if (getOutMode() == SCANNER_OUTMODE_URL_PATH)
					{
						SplashActivity.m_isInitial = false;
						return false;
					}
				}
				MyLog.addLog(Tag, "Parsr assemble rui over ", false);

				// launch
				Intent intent = new Intent();
				intent.setData(assembleUri);
				try {
					MyLog.addLog(Tag, "Begin to start external app ", false);
					
                    // Mode 5 starts nothing; the reply intent and success flag wait in the fields
                    // for whoever calls getCallBackIntent, and the activity finishes.
                    if (getOutMode() == SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_URL_PATH) {
                    	MyLog.addLog(Tag, "Out Mode is 5---> finish", false);
                    	setCallBackResult(bsuccess);
						setCallBackIntent(intent);
						// finish main activity
						activity.finish();
	                 }
					else{
						MyLog.addLog(Tag, "Out Mode is 2 -->startActivity", false);
						activity.startActivity(intent);
					}
					
					MyLog.addLog(Tag, "Start external app over", false);
				} catch (ActivityNotFoundException e) {
					MyLog.addLog(Tag, "launch error,ActivityNotFound.", false);
					SplashActivity.m_isInitial = false;
					return false;				
				}
			} else if (getOutMode() == SCANNER_OUTMODE_OPEN_ACTION || getOutMode() == SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_OPEN_ACTION || getOutMode() == SCANNER_OUTMODE_SHARED_URI) {
				
				MyLog.addLog(Tag, "OutMode is 3", false);
				
				// In component modes, a callback containing a comma is read as package,Class.
				// Without a comma it is read as a full class name whose package is the text before
				// its last dot.
				int nIndex = -1;
				if (getCallBack() != null && !getCallBack().equals("")) {
					nIndex = getCallBack().lastIndexOf(",");
				}
				
				// launch
				Intent launchIntent = new Intent(Intent.ACTION_VIEW);
				
				// No comma, or no callback. nIndex is reused below for the last dot.
				if (nIndex < 0) {
					MyLog.addLog(Tag, "OutMode is with index  Smaller than zero 3", false);
					// Only modes 3 and 7 set an explicit component; mode 6 keeps a bare
					// ACTION_VIEW intent carrying only the extras.
					if (getOutMode() == SCANNER_OUTMODE_OPEN_ACTION || getOutMode() == SCANNER_OUTMODE_SHARED_URI) {
						
						nIndex = -1;
						
						if (getCallBack() != null && !getCallBack().equals("")) {
							// For example, callback a.b.C gives package a.b, and the component
							// class is the whole callback a.b.C.
							nIndex = getCallBack().lastIndexOf('.');
						}
						
						// not find . 
						MyLog.addLog(Tag, "The position of last . is " + nIndex, false);
						if (nIndex < 0) {
							SplashActivity.m_isInitial = false;
							return false;
						}
						
						String strCallBackPackageName = "";
						
						if (getCallBack() != null && !getCallBack().equals("")) {
							strCallBackPackageName = getCallBack().substring(0, nIndex);	
						}
						

						// below android version 11 
						if (android.os.Build.VERSION.SDK_INT < 30) {

							// Below API 30 the target package is looked up first and a missing
							// package fails early; from API 30 on this lookup is skipped.
							MyLog.addLog(Tag, "The package name got is " + strCallBackPackageName, false);
							PackageManager packageManager = activity.getPackageManager();
							PackageInfo packageInfo = null;
					
							// get package info by callback
							try {					
								MyLog.addLog(Tag, "Begin to get the package info use the packagename got", false);
								packageInfo = packageManager.getPackageInfo(strCallBackPackageName, PackageManager.GET_ACTIVITIES);
								MyLog.addLog(Tag, "Package info got over", false);
							} catch (PackageManager.NameNotFoundException e) {
								MyLog.addLog(Tag, "Failed to get package ifo use the package name " + e, false);
								e.printStackTrace();
							}
							
							// if null
							if (packageInfo == null) {
								MyLog.addLog(Tag, "the launcher app is not installed", false);
								SplashActivity.m_isInitial = false;
								return false;
							}
						}
						
						Log.d("debug", "the launcher launchIntent " + launchIntent);
						MyLog.addLog(Tag, "The launcher intent is " + launchIntent, false);
						if (getCallBack() != null ) {
							// The component class is the whole trimmed callback, which already
							// contains the package.
							launchIntent.setComponent(new ComponentName(strCallBackPackageName, getCallBack().trim()));
						}						
					}

					// Mode 6 with no list, or modes 3 and 7 once the component is set, still fail
					// when the file list is null.
					if (filePathList == null) {
						MyLog.addLog(Tag, "filePathList == null", false);
						SplashActivity.m_isInitial = false;
						return false;
					}
					
					try {
						Bundle assemble = new Bundle();
						// The marker extra is always true, on both success and error replies.
						assemble.putBoolean(PFUFILELISTFORMAT, true);
						if (!bsuccess) {
							assemble.putBoolean(SCANNER_CARRY_ERROR, true);
						} else {
							//get picture format，编码jpeg or pdf
							if (m_scanSnapSettings.getScanFileType() == 0) {
								assemble.putInt(SCANNER_SCAN_FILE_TYPE, CARRY_FILE_TYPE_JPG);
							} else {
								assemble.putInt(SCANNER_SCAN_FILE_TYPE, CARRY_FILE_TYPE_PDF_MULTI_MODE);
							}
							// On API 30 and above, shared mode turns each path into a FileProvider
							// content URI and grants read and write access to the callback
							// package. Here that package is the text before the last dot.
							if (getOutMode() == SCANNER_OUTMODE_SHARED_URI && android.os.Build.VERSION.SDK_INT >= 30) {
								int index = -1;
								
								if (getCallBack() != null && !getCallBack().equals("")) {
									index = getCallBack().lastIndexOf('.');
								}
								
								String callBackPackage = "";
								
								if (getCallBack() != null && !getCallBack().equals("")) {
									callBackPackage = getCallBack().substring(0, index);	
								}
								ArrayList<Uri> sharedList = new ArrayList<Uri>();
								for(String file:filePathList) {
									File pdfFile = new File(file);
									Uri fileUri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", pdfFile);
									sharedList.add(fileUri);
									activity.grantUriPermission(callBackPackage, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}																
		
								assemble.putParcelableArrayList(SCANNER_CARRY_FILE, sharedList);
								assemble.putInt(SCANNER_CARRY_FILE_CNT, sharedList.size());
							}
							else {
								// Other cases send plain path strings together with their count.
								assemble.putInt(SCANNER_CARRY_FILE_CNT, filePathList.size());
								assemble.putStringArrayList(SCANNER_CARRY_FILE, filePathList);
							}
						}
						launchIntent.putExtras(assemble);
						// The reply is launched as a new task.
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Log.d("debug", "launch outMode is 3 || 6 || 7" + assemble);
						MyLog.addLog(Tag, "Start the external app use the assemble uri", false);
	                    
	                    // Mode 6 stores the intent and result instead of starting it, like mode 5
	                    // does for URI replies.
	                    if (getOutMode() == SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_OPEN_ACTION) 
						{
							MyLog.addLog(Tag, "Out Mode is 6 ---> finish", false);
							setCallBackResult(bsuccess);
							setCallBackIntent(launchIntent);
							// finish main activity
							activity.finish();
						}
						else
						{
							MyLog.addLog(Tag, "Out Mode is 3 || 7 --->  startActivity", false);
							activity.startActivity(launchIntent);
						}
						MyLog.addLog(Tag, "Start the external app over", false);
					} catch (ActivityNotFoundException e) {
						MyLog.addLog(Tag, "launch error,ActivityNotFound.", false);
						Log.d("debug", "launch error,ActivityNotFound.");
						SplashActivity.m_isInitial = false;
						return false;				
					}
				} else {
					// Comma branch. For example, callback a.b,a.b.C gives package a.b and class
					// a.b.C.
					MyLog.addLog(Tag, "OutMode is with index  Is greater than zero 3", false);
				
					if (getOutMode() == SCANNER_OUTMODE_OPEN_ACTION || getOutMode() == SCANNER_OUTMODE_SHARED_URI) {

						String strCallBackPackageName = "";
						
						// The length check only guards the substring; nIndex is at least 0 here.
						if (getCallBack() != null && getCallBack().length() >= (nIndex + 1)) {
							strCallBackPackageName = getCallBack().substring(0, nIndex);	
						}
						
						MyLog.addLog(Tag, "The package name got is " + strCallBackPackageName, false);
						PackageManager packageManager = activity.getPackageManager();
						PackageInfo packageInfo = null;
						
						// get package info by callback
						if(android.os.Build.VERSION.SDK_INT<=29) {
							try {					
								MyLog.addLog(Tag, "Begin to get the package info use the packagename got", false);
								packageInfo = packageManager.getPackageInfo(strCallBackPackageName, PackageManager.GET_ACTIVITIES);
								MyLog.addLog(Tag, "Package info got over", false);
							} catch (PackageManager.NameNotFoundException e) {
								MyLog.addLog(Tag, "Failed to get package ifo use the package name " + e, false);
								e.printStackTrace();
							}
						
							// if null
							if (packageInfo == null) {
								MyLog.addLog(Tag, "the launcher app is not installed", false);
								SplashActivity.m_isInitial = false;
								return false;
							}
						}
						
						String strCallBackClassName		= "";
						if (getCallBack() != null && getCallBack().length() >= (nIndex + 1)) {
							// The class name is everything after the comma, trimmed when the
							// component is set.
							strCallBackClassName = getCallBack().substring(nIndex + 1, getCallBack().length());
						}
						
						Log.d("debug", "the launcher launchIntent " + launchIntent);
						MyLog.addLog(Tag, "The launcher intent is " + launchIntent, false);
						launchIntent.setComponent(new ComponentName(strCallBackPackageName, strCallBackClassName.trim()));		
					}

					if (filePathList == null) {
						MyLog.addLog(Tag, "filePathList == null", false);
						SplashActivity.m_isInitial = false;
						return false;
					}
					
					try {
						Bundle assemble = new Bundle();
						assemble.putBoolean(PFUFILELISTFORMAT, true);
						if (!bsuccess) {
							assemble.putBoolean(SCANNER_CARRY_ERROR, true);
						} else if (getOutMode() == SCANNER_OUTMODE_SHARED_URI && android.os.Build.VERSION.SDK_INT >= 30) {
							int index = -1;
							
							if (getCallBack() != null && !getCallBack().equals("")) {
								index = getCallBack().lastIndexOf(',');
							}
							
							String callBackPackage = "";
							
							if (getCallBack() != null && !getCallBack().equals("")) {
								callBackPackage = getCallBack().substring(0, index);	
							}
							ArrayList<Uri> sharedList = new ArrayList<Uri>();
							for(String file:filePathList) {
								File pdfFile = new File(file);
								Uri fileUri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", pdfFile);
								sharedList.add(fileUri);
								activity.grantUriPermission(callBackPackage, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}																
	
							assemble.putParcelableArrayList(SCANNER_CARRY_FILE, sharedList);
							assemble.putInt(SCANNER_CARRY_FILE_CNT, sharedList.size());
							// The file type is also added in this branch, after the URI list and
							// count.
							if (m_scanSnapSettings.getScanFileType() == 0) {
								assemble.putInt(SCANNER_SCAN_FILE_TYPE, CARRY_FILE_TYPE_JPG);
							} else {
								assemble.putInt(SCANNER_SCAN_FILE_TYPE, CARRY_FILE_TYPE_PDF_MULTI_MODE);
							}
						}
						else {
							//get picture format，编码jpeg or pdf
							if (m_scanSnapSettings.getScanFileType() == 0) {
								assemble.putInt(SCANNER_SCAN_FILE_TYPE, CARRY_FILE_TYPE_JPG);
							} else {
								assemble.putInt(SCANNER_SCAN_FILE_TYPE, CARRY_FILE_TYPE_PDF_MULTI_MODE);
							}
							assemble.putInt(SCANNER_CARRY_FILE_CNT, filePathList.size());
							assemble.putStringArrayList(SCANNER_CARRY_FILE, filePathList);
						}
						launchIntent.putExtras(assemble);
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Log.d("debug", "launch outMode is 3 || 6 || 7  " + assemble);
						MyLog.addLog(Tag, "Start the external app use the assemble uri", false);
	                    
	                    if (getOutMode() == SCANNER_OUTMODE_STARTFORRESULT_LAUNCH_OPEN_ACTION) 
						{
							MyLog.addLog(Tag, "Out Mode is 6 ---> finish", false);
							setCallBackResult(bsuccess);
							setCallBackIntent(launchIntent);
							// finish main activity
							activity.finish();
						}
						else
						{
							MyLog.addLog(Tag, "Out Mode is 3 || 7---> startActivity", false);
							activity.startActivity(launchIntent);
						}
						MyLog.addLog(Tag, "Start the external app over", false);
					} catch (ActivityNotFoundException e) {
						MyLog.addLog(Tag, "launch error,ActivityNotFound.", false);
						Log.d("debug", "launch error,ActivityNotFound.");
						SplashActivity.m_isInitial = false;
						return false;				
					}
				}	
			}	
		}
		
		MyLog.addLog(Tag, "callBackLauncher : Over", false);

		SplashActivity.m_isInitial = false;
		return true;
	}
	
	/**
	 * catch param value
	 */
	@SuppressWarnings("unused")
	private boolean catchUrlValue(String paramuri) {
		// Splits at the first =, so a value may itself contain =. An = at position 0 (empty key)
		// or no = at all fails. An empty value such as ColorMode= is stored as empty, which
		// validation treats as not given.
		if (paramuri.indexOf("=") > 0) {
			String paramKey = paramuri.substring(0, paramuri.indexOf("=")).trim();
			String paramValue = paramuri.substring(paramuri.indexOf("=") + 1).trim();
			if (paramKey != null && !paramKey.equals("")) {
				Set<Map.Entry<String, String>> entrySet = urlParseMap.entrySet();
				boolean isFind = false;
				// Linear search of the whitelist ignoring case. The value is stored under the
				// whitelist's own spelling, so checkSettingParam finds it.
				for (Iterator<Map.Entry<String, String>> it = entrySet.iterator(); it.hasNext();) {
					Map.Entry<String, String> entry = it.next();
					if (entry.getKey().toString().equalsIgnoreCase(paramKey)) {
						// A key already seen in this parse with the same spelling is rejected
						// instead of overwritten.
						if(catchUrlParamMap.get(paramKey) == null){
							urlParseMap.put(entry.getKey().toString(), paramValue);
							catchUrlParamMap.put(paramKey, paramValue);
							isFind = true;
							break;
						}
						else{ 
							MyLog.addLog(Tag, "parse url error, find the same param", false);
							return false;
						}
					}
				}
				if (!isFind) {
					MyLog.addLog(Tag, "parse url error, the url key is not correct", false);
					return false;
				} else {
					return true;
				}
			} else {
				MyLog.addLog(Tag, "parse url error, can not find the url key", false);
				return false;
			}	
		}
		MyLog.addLog(Tag, "parse url error, can not find the '='", false);
		return false;
	}
	

	/**
	 * packaging param
	 */
	private String packagingParam(String key, String value) {
		// Builds one query piece: ("FileCount", "2") gives &FileCount=2, and ("Error", "") gives
		// &Error with no equals sign.
		if (key != null && value != null && !value.equals("")) {
			return "&" + key + "=" + value;
		} else if (key != null && value.equals("")){
			return "&" + key;
		}		
		return null;
	}

	public String getScannerName() {
		return m_strScannerName;
	}

	public void setScannerName(String strScannerName) {
		this.m_strScannerName = strScannerName;
	}

	public int getSSCAStartStatus() {
		return m_nSSCAStartStatus;
	}

	public void setSSCAStartStatus(int sSCAStartStatus) {
		this.m_nSSCAStartStatus = sSCAStartStatus;
	}

	public int getOutMode() {
		return m_nOutMode;
	}

	public void setOutMode(int outMode) {
		this.m_nOutMode = outMode;
	}

	public String getCallBack() {
		return m_strCallBack;
	}

	public void setCallBack(String callBack) {
		this.m_strCallBack = callBack;
	}
	
	/**
	 * loadScanSnapCarrySettings sets this to true at its start; only a new instance resets it to
	 * false.
	 */
	public boolean isExternalAppCall() {
		return m_isExternalAppCall;
	}
	
	public void setExternalAppCall(boolean m_isExternalAppCall) {
		this.m_isExternalAppCall = m_isExternalAppCall;
	}	

	public boolean isDefaultRead() {
		return m_isdefaultRead;
	}
	
	public boolean isDefaultReturnRead() {
		return m_isdefalutReturnRead;
	}
	
	/**
	 * Reflects the eScanMode parameter of the last successful parse, or false on a new instance.
	 */
	public boolean isEScanMode() {
		return m_isEScanMode;
	}
	
	public void setEScanMode(boolean isEscanMode) {
		this.m_isEScanMode = isEscanMode;
	}	
}
