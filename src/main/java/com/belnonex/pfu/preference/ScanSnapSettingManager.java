/*
 * Bridges the "scanner_setting" SharedPreferences file and the single shared ScanSnapSettings
 * object. loadScanSnapSettings copies each stored general setting, or its default, into that
 * object. tryLoadSeparateSetting then overrides side, multi-feed and feed values depending on the
 * scanner type reported by PreferenceManager. clearScanSnapSettings empties the file and resets
 * the object to the same defaults. All three open the preferences lazily through the static
 * context captured by the first getInstance call and share the cached mSettings handle, and
 * callers read the outcome through getScanSnapSettings.
 */
package com.belnonex.pfu.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.util.MyLog;

public class ScanSnapSettingManager {
	private final static String Tag = "ScanSnapSettingManager";
	/**
	 * Obtained once in the constructor; every load and clear writes into this same object, and
	 * getScanSnapSettings returns this reference.
	 */
	private ScanSnapSettings m_scanSnapSettings = null;
	/**
	 * Set only by the first getInstance call; every later preferences lookup uses this context,
	 * not the contexts passed to later calls.
	 */
	private static Context mCtx = null;
	private static ScanSnapSettingManager mInstance = null;
    /**
     * Lazily opened preferences handle: null until the first load, tryLoad or clear, and set back
     * to null by clearScanSnapSettings so the next access reopens it.
     */
    private SharedPreferences mSettings = null;

    private ScanSnapSettingManager()
    {
    	m_scanSnapSettings = ScanSnapSettings.getInstance();
    }

    /**
     * シングルトンパターンのインスタンス生成メソッド
     */
	public static ScanSnapSettingManager getInstance(Context ctx){
		// Only the first call stores ctx and builds the instance; subsequent calls return the same
		// instance whatever context they pass.
		if(mInstance == null){
			mCtx = ctx;
			mInstance = new ScanSnapSettingManager();
		}

		return mInstance;
	}

	/**
	 * Reads each key with its default (for example binary density 6, scanning side 3, compression
	 * 3, file type 2) and pushes the values into the shared object. The ctx argument is used only
	 * on failure, where the object and the file are reset to defaults.
	 */
	public void loadScanSnapSettings(Context ctx){
		try{
			if(mSettings == null){
		        mSettings = mCtx.getSharedPreferences("scanner_setting",
		                Context.MODE_PRIVATE);
			}
			int filenameType = mSettings.getInt("scanner_filename", 0);
			String filenameMain = mSettings.getString("scanner_custom_filename", "");

			int quality = mSettings.getInt("scanner_image_quality", 0);
	    	int colorMode = mSettings.getInt("scanner_color_mode", 0);
			int BinaryDensity =  mSettings.getInt("scanner_scan_color_mode_mono_deep_level", 6);
			Boolean blankPageRemoval = mSettings.getBoolean("scanner_blank_page_removal", true);
			Boolean bleedThroughReduction = mSettings.getBoolean("scanner_bleed_through_reduction", false);
			int side = mSettings.getInt("scanner_scanning_side", 3);
			int paperSize = mSettings.getInt("scanner_paper_size", 0);
			Boolean multiFeed = mSettings.getBoolean("scanner_multi_feed", true);

			int compression = mSettings.getInt("scanner_file_compression", 3);
			int scanFileType = mSettings.getInt("scan_file_type", 2);
			String dirPath = mSettings.getString("scanner_scan_pdf_save_path", ScanSnapSettings.DEFAULT_FILE_SAVE_PATH);
			Boolean sametime = mSettings.getBoolean("scanner_scan_file_type_jpeg_save_together", true);
			Boolean isDefaultPath = mSettings.getBoolean("scanner_scan_file_save_path_isdefault", true);

			// On API level 30 and later, when the default-path flag is set, the stored path is
			// replaced by DEFAULT_FILE_SAVE_PATH; with the flag false the stored path is kept.
			if(android.os.Build.VERSION.SDK_INT >= 30 && isDefaultPath) {
				dirPath = ScanSnapSettings.DEFAULT_FILE_SAVE_PATH;
			}
			Boolean automaticScan = mSettings.getBoolean("scanner_automatic_scan", true);
			Boolean paperProection = mSettings.getBoolean("scanner_paper_proection", true);
			Boolean longPaperScan = mSettings.getBoolean("scanner_long_paper_scan", false);

			// The values are applied only when the settings object exists; otherwise the reads
			// happen but nothing changes.
			if(m_scanSnapSettings != null){
		        m_scanSnapSettings.setFileNameType(filenameType);
		        m_scanSnapSettings.setFileNameMain(filenameMain);
		        m_scanSnapSettings.setQuality(quality);
		        m_scanSnapSettings.setColorMode(colorMode);
		        m_scanSnapSettings.setBinaryDensity(BinaryDensity);
		        m_scanSnapSettings.setDelWhitePage(blankPageRemoval);
		        m_scanSnapSettings.setBleedThroughReduction(bleedThroughReduction);
		        m_scanSnapSettings.setFaceToRead(side);
		        m_scanSnapSettings.setPaperSize( paperSize);
		        m_scanSnapSettings.setMultiFeed(multiFeed);
		        m_scanSnapSettings.setFileCompression(compression);
		        m_scanSnapSettings.setScanFileType(scanFileType);
		        m_scanSnapSettings.setFileSavePath(dirPath);
		        m_scanSnapSettings.setJPEGSaveTogether(sametime);
		        m_scanSnapSettings.setFileSavePathIsDefault(isDefaultPath);
		        // Not stored in preferences; every load sets it to true.
		        m_scanSnapSettings.setMultiFileSave(true);
		        m_scanSnapSettings.setAutomaticScan(automaticScan);
		        m_scanSnapSettings.setPaperProtection(paperProection);
		        m_scanSnapSettings.setLongPaperScan(longPaperScan);
			}
		}catch(Throwable t){
			// Any failure while reading, such as a key holding a value of another type so that
			// getInt or getBoolean throws ClassCastException, is logged and then resets both the
			// file and the object.
			MyLog.e(Tag, "Failed to loadPreferenceInfo.", t);
			clearScanSnapSettings(ctx);
		}
	}

	/**
	 * ScanSnapの機種によって特別な設定をロードする
	 */
	public void tryLoadSeparateSetting(){
		// Runs on top of the general values and overwrites feed-related fields for the connected
		// model, which is picked by substring match on the scanner type string. Errors here are
		// only logged; unlike loadScanSnapSettings, nothing is cleared.
		try{
			if(mSettings == null){
				mSettings = mCtx.getSharedPreferences("scanner_setting",
		                Context.MODE_PRIVATE);
			}

			// The type comes from PreferenceManager through ServiceBindActivity.curContext, not
			// mCtx; without a type the method returns and the general values stay as loaded.
			PreferenceInfo preferenceInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
			if(preferenceInfo == null || preferenceInfo.getScannerType() == null){
				return;
			}

			// Keeps the stored side and multi-feed values and reads its own feed key; when that
			// key is absent, the default comes from an older boolean key, where true gives 1 and
			// false gives 0.
			if(preferenceInfo.getScannerType() != null && preferenceInfo.getScannerType().contains("ix500")){ //ix500
				int side = mSettings.getInt("scanner_scanning_side", 3);
				Boolean multiFeed = mSettings.getBoolean("scanner_multi_feed", true);
				m_scanSnapSettings.setFaceToRead(side);
				m_scanSnapSettings.setMultiFeed(multiFeed);

				Boolean bool = mSettings.getBoolean("scanner_continue_read_ix500", false);

				int continueRead = mSettings.getInt("scanner_feed_setting_ix500",
                        bool ? 1 : 0);
				m_scanSnapSettings.setFeedSetting(continueRead);

			}else if(preferenceInfo.getScannerType() != null && preferenceInfo.getScannerType().contains("ix100")){
				// Side is forced to 1 and multi-feed off, whatever is stored; the boolean fallback
				// defaults to true, so the feed setting is 1 when neither key exists.
				m_scanSnapSettings.setFaceToRead(1);
				m_scanSnapSettings.setMultiFeed(false);

				Boolean bool = mSettings.getBoolean("scanner_continue_read_ix100", true);
				int continueRead = mSettings.getInt("scanner_feed_setting_ix100",
                        bool ? 1 : 0);
				m_scanSnapSettings.setFeedSetting(continueRead);

			}else if(preferenceInfo.getScannerType() != null && (preferenceInfo.getScannerType().contains("ix1500") || preferenceInfo.getScannerType().contains("ix1600"))){ //ix1500, ix1600
				int side = mSettings.getInt("scanner_scanning_side", 3);
				Boolean multiFeed = mSettings.getBoolean("scanner_multi_feed", true);
				m_scanSnapSettings.setFaceToRead(side);
				m_scanSnapSettings.setMultiFeed(multiFeed);

				// These two types share one feed key, which defaults to 0 and has no boolean
				// fallback.
				int continueRead = mSettings.getInt("scanner_feed_setting_norn", 0);
				m_scanSnapSettings.setFeedSetting(continueRead);

			}else if(preferenceInfo.getScannerType() != null && preferenceInfo.getScannerType().contains("ix1300")){ //ix1300
				int side = mSettings.getInt("scanner_scanning_side", 3);
				m_scanSnapSettings.setFaceToRead(side);
				// Multi-feed is forced off while side still comes from preferences; instead of
				// setFeedSetting, two separate feed values are stored, with defaults 0 and 1.
				m_scanSnapSettings.setMultiFeed(false);

				int uTrunContinueRead = mSettings.getInt("scanner_feed_setting_ix1300_utrun", 0);
				m_scanSnapSettings.setUTrunFeedSetting(uTrunContinueRead);

				int reTrunContinueRead = mSettings.getInt("scanner_feed_setting_ix1300_retrun", 1);
				m_scanSnapSettings.setReTrunFeedSetting(reTrunContinueRead);

			}
		}catch(Throwable t){
			MyLog.e(Tag, "Failed to loadPreferenceInfo.", t);
		}
	}

	/**
	 * ScanSnapの設定を取得する
	 */
	public ScanSnapSettings getScanSnapSettings(){

		// Returns the shared object itself, so holders see later load and clear changes without
		// calling this again.
		return m_scanSnapSettings;
	}

	/**
	 * PreferenceにあるScanSnapの設定をクリアする
	 * @return クリアに成功した場合true
	 */
	public boolean clearScanSnapSettings(Context ctx){
		// ret becomes true once the editor's clear has been committed. The in-memory reset below
		// runs even if clearing the file throws, so the object ends at defaults whenever it
		// exists.
		boolean ret = false;
		try{
			if (mSettings == null) {
		        mSettings = mCtx.getSharedPreferences("scanner_setting",
		                Context.MODE_PRIVATE);
			}
			if (mSettings != null) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.clear();
				// commit writes synchronously, so a load right after this sees an empty file and
				// falls back to every default.
				editor.commit();
				ret = true;
			}
			// Dropping the handle makes the next load, tryLoad or clear reopen the preferences
			// from mCtx.
			mSettings = null;
		}catch(Throwable e){
			Log.e(Tag, "Failed to clear ScanSnapSettings.", e);
            e.printStackTrace();
		}
		//オブジェクト内のデータもクリアする
    	if(m_scanSnapSettings != null){
    		// These values mirror the defaults read in loadScanSnapSettings, so clearing and
    		// loading an empty file give the same object; multi-file save and the per-model feed
    		// values are not touched here.
    		m_scanSnapSettings.setFileNameType(0);
    		m_scanSnapSettings.setFileNameMain("");
    		m_scanSnapSettings.setQuality(0);
    		m_scanSnapSettings.setColorMode(0);
    		m_scanSnapSettings.setBinaryDensity(6);
    		m_scanSnapSettings.setDelWhitePage(true);
    		m_scanSnapSettings.setBleedThroughReduction(false);
    		m_scanSnapSettings.setFaceToRead(3);
    		m_scanSnapSettings.setPaperSize(0);
    		m_scanSnapSettings.setMultiFeed(true);
    		m_scanSnapSettings.setFileCompression(3);
    		m_scanSnapSettings.setScanFileType(2);
    		m_scanSnapSettings.setFileSavePath(ScanSnapSettings.DEFAULT_FILE_SAVE_PATH);
    		m_scanSnapSettings.setJPEGSaveTogether(true);
    		m_scanSnapSettings.setFileSavePathIsDefault(true);
    		m_scanSnapSettings.setAutomaticScan(true);
    		m_scanSnapSettings.setPaperProtection(true);
    		m_scanSnapSettings.setLongPaperScan(false);
    	}
		return ret;
	}
}
