/*
 * Holds one shared, in-memory set of scanner options behind a lazily created singleton. The
 * options cover image quality, colour mode, paper size, feed and paper-handling modes, file type,
 * compression, file naming and save location. Callers reach the object through getInstance() and
 * read or change each option through a plain getter and setter, with no checking or persistence
 * inside the class. The int constants are the codes those options take, the DEFAULT_ constants are
 * starting choices, and the SCANNER_ strings name each option, though nothing in this class reads
 * those names.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import com.belnonex.pfu.preference.PreferenceManager;

public class ScanSnapSettings {

	/**
	 * The constructor does not apply these defaults, so a caller has to pass them to the setters.
	 * The int defaults reuse codes defined below; for example, a feed setting of 0 or 1 is
	 * FEED_SETTING_CONTINUE_OFF or FEED_SETTING_CONTINUE_ON.
	 */
	public static final boolean DEFAULT_IX100_CONTINUE_READ = true;
	public static final boolean DEFAULT_IX500_CONTINUE_READ = false;
	public static final boolean DEFAULT_BLANK_PAGE_REMOVAL = true;
	public static final boolean DEFAULT_BLEED_THROUGH_REDUCTION = false;
	public static final boolean DEFAULT_PAPER_PROECTION = true;
	public static final boolean DEFAULT_AUTOMATIC_SCAN = true;
	public static final int DEFAULT_NORN_FEED_SETTING = 0; // continue read
															// off
	public static final int DEFAULT_IX500_FEED_SETTING = 0; // continue read off
	public static final int DEFAULT_IX1300_UTURN_FEED_SETTING = 0; // continue
																	// read off
	public static final int DEFAULT_IX1300_RETURN_FEED_SETTING = 1; // continue
																	// read on
	public static final int DEFAULT_IX100_FEED_SETTING = 1; // continue read on
	/**
	 * These refer by qualified name to compile-time constants, so declaring those constants
	 * further down does not affect initialisation order.
	 */
	public static final int DEFAULT_IMAGE_QUALITY = ScanSnapSettings.QUALITY_AUTO;
	public static final int DEFAULT_SCAN_FILE_TYPE = ScanSnapSettings.SCAN_FILE_TYPE_PDF_MULTI_MODE; // PDF,multi-page
	public static final int DEFAULT_FILE_COMPRESSION = ScanSnapSettings.FILE_COMPRESSION_NORMAL;
	/**
	 * 3 is READ_BOTH_FACES, and the 6 below is COLOR_MODE_MONO_DEEP_NORMAL, the middle of the 1 to
	 * 11 density scale.
	 */
	public static final int DEFAULT_READ_FACE = 3;
	public static final boolean DEFAULT_LONG_PAPER_SCAN = false;
	public static final boolean DEFAULT_MULTI_FEED = true;
	public static final int DEFAULT_COLOR_MODE = 0; // auto
	public static final int DEFAULT_COLOR_MODE_BINARY_DENSITY = 6; // norm
	public static final int DEFAULT_PAGE_SIZE = 0; // auto
	public static final int DEFAULT_FILE_NAME_TYPE = 0; // default
	public static final boolean DEFAULT_FILE_SAVE_PATH_ISDEFAULT = true; // use default
																		// save path
	public static final boolean DEFAULT_JPEG_SAVE_TOGETHER = true;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the first
	 * call also runs class initialisation, including the DEFAULT_FILE_SAVE_PATH lookup.
	 */
	public static ScanSnapSettings getInstance() {
		if (mInstance == null) {
			mInstance = new ScanSnapSettings();
		}
		return mInstance;
	}
	
	/**
	 * The constructor is private, so getInstance() is the only way to get an instance. It sets no
	 * field, so each option holds its Java default (0, false or null) until a setter runs; file
	 * compression, for example, reads 0, which is none of the FILE_COMPRESSION_ codes.
	 */
	private ScanSnapSettings() {
		
	}
	
	/**
	 * Compression codes run from 1 (smallest) to 5 (largest), and 3 is the default.
	 */
	public static final int FILE_COMPRESSION_SMALLEST = 1;
	public static final int FILE_COMPRESSION_SMALLER = 2;
	public static final int FILE_COMPRESSION_NORMAL = 3;
	public static final int FILE_COMPRESSION_LARGE = 4;
	public static final int FILE_COMPRESSION_LAGREST = 5;

	/**
	 * The class never reads these names itself.
	 */
	public static final String SCANSNAP_SETTINGS_NAME = "scanner_setting";

	public static final String SCANNER_COLOR_MODE = "scanner_color_mode";
	public static final String SCANNER_IMAGE_QUALITY = "scanner_image_quality";
	public static final String SCANNER_SCAN_FILE_TYPE = "scan_file_type";
	public static final String SCANNER_SCAN_COLOR_MODE_MONO_DEEP_LEVEL = "scanner_scan_color_mode_mono_deep_level";
	public static final String SCANNER_FILE_COMPRESSION = "scanner_file_compression";
	public static final String SCANNER_PDF_IMPORT = "scanner_pdf_import";
	public static final String SCANNER_SCANNING_SIDE = "scanner_scanning_side";
	public static final String SCANNER_LONG_PAPER_SCAN = "scanner_long_paper_scan";
	public static final String SCANNER_FILE_NAME = "scanner_filename";
	public static final String SCANNER_CUSTOM_FILE_NAME = "scanner_custom_filename";
	public static final String SCANNER_SCAN_FILE_SAVE_PATH = "scanner_scan_pdf_save_path";
	public static final String SCANNER_SCAN_FILE_SAVE_PATH_ISDEFAULT = "scanner_scan_file_save_path_isdefault";
	public static final String SCANNER_MULTI_FEED = "scanner_multi_feed";
	public static final String SCANNER_PAPER_SIZE = "scanner_paper_size";
	public static final String SCANNER_CONTINUE_READ_IX100 = "scanner_continue_read_ix100";
	public static final String SCANNER_CONTINUE_READ_IX500 = "scanner_continue_read_ix500";
	public static final String SCANNER_BLANK_PAGE_REMOVAL = "scanner_blank_page_removal";
	public static final String SCANNER_BLEED_THROUGH_REDUCTION = "scanner_bleed_through_reduction";
	public static final String SCANNER_FEED_SETTING_NORN = "scanner_feed_setting_norn";
	public static final String SCANNER_FEED_SETTING_IX100 = "scanner_feed_setting_ix100";
	public static final String SCANNER_FEED_SETTING_IX500 = "scanner_feed_setting_ix500";
	public static final String SCANNER_FEED_SETTING_IX1300_UTRUN = "scanner_feed_setting_ix1300_utrun";
	public static final String SCANNER_FEED_SETTING_IX1300_RETRUN = "scanner_feed_setting_ix1300_retrun";
	public static final String SCANNER_PAPER_PROECTION = "scanner_paper_proection";
	public static final String SCANNER_AUTOMATIC_SCAN = "scanner_automatic_scan";
	public static final String SCANNER_SCAN_FILE_TYPE_JPEG_SAVE_TOGETHER = "scanner_scan_file_type_jpeg_save_together";
	
    /**
     * Computed once, during class initialisation, from the data path PreferenceManager gives for
     * ServiceBindActivity.curContext. That context must therefore be set before getInstance() is
     * first called, and later changes to the data path are not reflected here.
     */
    public static final String DEFAULT_FILE_SAVE_PATH = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo().getDataPath();

    /**
     * Only stores the flag; until set, it is false even though DEFAULT_JPEG_SAVE_TOGETHER is true.
     */
    public boolean isJPEGSaveTogether() {
        return m_bJPEGSaveTogether;
    }

    public void setJPEGSaveTogether(boolean saveTogether) {
        m_bJPEGSaveTogether = saveTogether;
    }

	public static final int PAGE_SIZE_AUTO = 0;
	public static final int PAGE_SIZE_HAGAKI = 1;
	public static final int PAGE_SIZE_NAMECARD = 2;
	public static final int PAGE_SIZE_LETTER = 3;
	public static final int PAGE_SIZE_LEGAL = 4;

	/**
	 * The hex literals put the A and B series codes at 164 to 182 (0xa4 is 164, 0xb6 is 182). That
	 * keeps them apart from the 0 to 4 codes above, so both groups can share one paper size field.
	 */
	public static final int PAGE_SIZE_A4 = 0xa4;
	public static final int PAGE_SIZE_A5 = 0xa5;
	public static final int PAGE_SIZE_A6 = 0xa6;
	public static final int PAGE_SIZE_B5 = 0xb5;
	public static final int PAGE_SIZE_B6 = 0xb6;

	public static final int QUALITY_AUTO = 0;
	public static final int QUALITY_NORMAL = 1;
	public static final int QUALITY_FINE = 2;
	public static final int QUALITY_SUPERFINE = 3;

	/**
	 * The default type, 2, is the multi-page PDF mode.
	 */
	public static final int SCAN_FILE_TYPE_JPG = 0;
	public static final int SCAN_FILE_TYPE_PDF_SINGLE_MODE = 1;
	public static final int SCAN_FILE_TYPE_PDF_MULTI_MODE = 2;

	/**
	 * Only the codes 1 and 3 exist; 2 is not defined.
	 */
	public static final int READ_FRONT_FACE = 1;
	public static final int READ_BOTH_FACES = 3;

	/**
	 * The paper handling feed fields use these same codes; code 2 appears in no default.
	 */
	public static final int FEED_SETTING_CONTINUE_OFF = 0;
	public static final int FEED_SETTING_CONTINUE_ON = 1;
	public static final int FEED_SETTING_MANUAL_FEED_ON = 2;

	/**
	 * The monochrome density below is a separate value, kept in m_nBinaryDensity.
	 */
	public static final int COLOR_MODE_AUTO = 0;
	public static final int COLOR_MODE_COLOR = 1;
	public static final int COLOR_MODE_GRAY = 2;
	public static final int COLOR_MODE_MONO = 3;

	/**
	 * There are eleven steps: 1 to 5 are lighter, 6 is normal, and 7 to 11 are heavier.
	 */
	public static final int COLOR_MODE_MONO_DEEP_LIGHT_1 = 1;
	public static final int COLOR_MODE_MONO_DEEP_LIGHT_2 = 2;
	public static final int COLOR_MODE_MONO_DEEP_LIGHT_3 = 3;
	public static final int COLOR_MODE_MONO_DEEP_LIGHT_4 = 4;
	public static final int COLOR_MODE_MONO_DEEP_LIGHT_5 = 5;
	public static final int COLOR_MODE_MONO_DEEP_NORMAL = 6;
	public static final int COLOR_MODE_MONO_DEEP_HEAVY_1 = 7;
	public static final int COLOR_MODE_MONO_DEEP_HEAVY_2 = 8;
	public static final int COLOR_MODE_MONO_DEEP_HEAVY_3 = 9;
	public static final int COLOR_MODE_MONO_DEEP_HEAVY_4 = 10;
	public static final int COLOR_MODE_MONO_DEEP_HEAVY_5 = 11;

	/**
	 * Codes pair with date patterns by position, not by name. For example, FILENAME_YMD_LONG_IX500
	 * (1) sits beside "yyyy-MM-dd-HH-mm-ss" and FILENAME_YMD_SHORT_2 (5) beside
	 * SCANNER_FILE_NAME_SHORT1_FORMAT; codes 0, 3 and 4 have no pattern beside them.
	 */
	public static final int FILENAME_YMD_LONG = 0;
	public static final int FILENAME_YMD_LONG_IX500 = 1;
	public static final String SCANNER_FILE_NAME_LONG_IX500_FORMAT = "yyyy-MM-dd-HH-mm-ss";

	/**
	 * Yields fourteen digits with no separators: four for the year, then two each for month, day,
	 * hour, minute and second.
	 */
	public static final int FILENAME_YMD_SHORT = 2;
	public static final String SCANNER_FILE_NAME_SHORT_FORMAT = "yyyyMMddHHmmss";

	public static final int FILENAME_CUSTOM = 3;
	public static final int FILENAME_YMD_SHORT_FORMAT = 4;
	public static final int FILENAME_YMD_SHORT_2 = 5;
	public static final String SCANNER_FILE_NAME_SHORT1_FORMAT = "MM_dd_yyyy_HH_mm_ss";

	public static final int FILENAME_YMD_SHORT_3 = 6;
	public static final String SCANNER_FILE_NAME_SHORT2_FORMAT = "MM-dd-yyyy-HH-mm-ss";
	public static final int FILENAME_YMD_SHORT_4 = 7;
	public static final String SCANNER_FILE_NAME_SHORT3_FORMAT = "MMddyyyyHHmmss";
	public static final int FILENAME_YMD_SHORT_5 = 8; // dd_MM_yyyy_HH_mm_ss
	public static final String SCANNER_FILE_NAME_SHORT4_FORMAT = "dd_MM_yyyy_HH_mm_ss";
	public static final int FILENAME_YMD_SHORT_6 = 9; // dd-MM-yyyy-HH-mm-ss
	public static final String SCANNER_FILE_NAME_SHORT5_FORMAT = "dd-MM-yyyy-HH-mm-ss";
	public static final String SCANNER_FILE_NAME_SHORT6_FORMAT = "ddMMyyyyHHmmss";

	/**
	 * Codes for getPaperHandling(). The UTRUN and RETRUN paths each keep their own feed setting in
	 * separate fields, whose defaults are 0 and 1.
	 */
	public static final int PAPER_HANDLING_NONE = 0;
	public static final int PAPER_HANDLING_UTRUN = 1;
	public static final int PAPER_HANDLING_RETRUN = 2;

	/**
	 * Stays null until the first call to getInstance().
	 */
	private static ScanSnapSettings mInstance = null;

	/**
	 * Nothing links one field to another; setting the paper handling, for instance, leaves
	 * getFeedSetting() unchanged.
	 */
	private String m_sFileSavePath;
	private boolean m_FileSavePathIsDefault;
	private boolean m_bDelWhitePage;
	private boolean m_bJPEGSaveTogether;
	private boolean m_bBleedThroughReduction;
	private int m_nQuality;
	private int m_nColorMode;
	private int m_nFaceToRead;
	private boolean m_bMultiFeed;
	private int m_nPaperSize;
	private int m_nFileCompression;
	private int m_nScanFileType;
	private int m_nFeedSetting;
	private int m_nBinaryDensity; // binary density
	private boolean m_bMultFileSaveToggle;
	private int m_nPaperHandling;
	private int m_nFileNameType;
	private String m_strFileNameMain;
	private int m_nUTrunFeedSetting;
	private int m_nReTrunFeedSetting;
	private boolean m_bPaperProtection;
	private boolean m_bAutomaticScan;
	private boolean m_bLongPaperScan;

	/**
	 * Setters store values as given, without checking them against the code constants, so a
	 * compression of 9 comes back unchanged from the getter.
	 */
	public int getFileNameType() {
		return m_nFileNameType;
	}

	public void setFileNameType(int fileNameType) {
		m_nFileNameType = fileNameType;
	}

	public String getFileNameMain() {
		return m_strFileNameMain;
	}

	public void setFileNameMain(String fileNameMain) {
		m_strFileNameMain = fileNameMain;
	}

	public boolean isDelWhitePage() {
		return m_bDelWhitePage;
	}

	public void setDelWhitePage(boolean delWhitePage) {
		this.m_bDelWhitePage = delWhitePage;
	}

	public boolean isBleedThroughReduction() {
		return m_bBleedThroughReduction;
	}

	public void setBleedThroughReduction(boolean bleedThroughReduction) {
		this.m_bBleedThroughReduction = bleedThroughReduction;
	}

	public int getQuality() {
		return m_nQuality;
	}

	public void setQuality(int nQuality) {
		this.m_nQuality = nQuality;
	}

	public int getColorMode() {
		return m_nColorMode;
	}

	public void setColorMode(int nColorMode) {
		this.m_nColorMode = nColorMode;
	}

	public int getFaceToRead() {
		return m_nFaceToRead;
	}

	public void setFaceToRead(int nFaceToRead) {
		this.m_nFaceToRead = nFaceToRead;
	}

	public boolean isMultiFeed() {
		return m_bMultiFeed;
	}

	public void setMultiFeed(boolean nMultiFeed) {
		this.m_bMultiFeed = nMultiFeed;
	}

	public int getPaperSize() {
		return m_nPaperSize;
	}

	public void setPaperSize(int nPaperSize) {
		this.m_nPaperSize = nPaperSize;
	}

	public int getFileCompression() {
		return m_nFileCompression;
	}

	public void setFileCompression(int nFileCompression) {
		this.m_nFileCompression = nFileCompression;
	}

	public int getScanFileType() {
		return m_nScanFileType;
	}

	public void setScanFileType(int nScanFileType) {
		this.m_nScanFileType = nScanFileType;
	}

	public int getFeedSetting() {
		return m_nFeedSetting;
	}

	public void setFeedSetting(int nFeedSetting) {
		this.m_nFeedSetting = nFeedSetting;
	}

	/**
	 * The save path and its is-default flag are stored independently. Setting one leaves the other
	 * as it was, and neither is compared with DEFAULT_FILE_SAVE_PATH.
	 */
	public void setFileSavePath(String FileSavePath) {
		this.m_sFileSavePath = FileSavePath;
	}

	public String getFileSavePath() {
		return m_sFileSavePath;
	}

	public void setBinaryDensity(int nBinaryDensity) {
		this.m_nBinaryDensity = nBinaryDensity;
	}

	public int getBinaryDensity() {
		return this.m_nBinaryDensity;
	}

	public void setFileSavePathIsDefault(boolean banble) {
		this.m_FileSavePathIsDefault = banble;
	}

	public boolean isFileSavePathIsDefault() {
		return this.m_FileSavePathIsDefault;
	}

	public void setMultiFileSave(boolean bChecked) {
		this.m_bMultFileSaveToggle = bChecked;
	}

	public boolean getMultiFileSave() {
		return this.m_bMultFileSaveToggle;
	}

	public void setPaperHandling(int nPaperHand) {
		m_nPaperHandling = nPaperHand;
	}

	public int getPaperHandling() {
		return m_nPaperHandling;
	}

	public void setUTrunFeedSetting(int feedSetting) {
		m_nUTrunFeedSetting = feedSetting;
	}

	public int getUTrunFeedSetting() {
		return m_nUTrunFeedSetting;
	}

	public void setReTrunFeedSetting(int feedSetting) {
		m_nReTrunFeedSetting = feedSetting;
	}

	public int getReTrunFeedSetting() {
		return m_nReTrunFeedSetting;
	}

	public void setPaperProtection(boolean bPaperProtection) {
		m_bPaperProtection = bPaperProtection;
	}

	public boolean isPaperProtection() {
		return m_bPaperProtection;
	}
	
	public void setAutomaticScan(boolean bAutomaticScan) {
		m_bAutomaticScan = bAutomaticScan;
	}

	public boolean isAutomaticScan() {
		return m_bAutomaticScan;
	}
	
	public void setLongPaperScan(boolean bScan) {
		m_bLongPaperScan = bScan;
	}

	public boolean isLongPaperScan() {
		return m_bLongPaperScan;
	}
}
