/*
 * Gathers the numeric constants of the scanner communication: command and operation codes, fixed
 * answer and payload sizes, timeouts, and the enumerated codes for compression, image and data
 * types, file formats, window ids, paper handling, release, Wi-Fi status and inquiry modes. Every
 * member is a static final compile-time constant except KEY_CODE, which is a plain static field.
 * Java copies such constants into the classes that use them, so editing a value here means those
 * classes must be rebuilt as well.
 */
package com.belnonex.pfu.net;

/**
 * The definition of the SS communication.
 */
public class SSDef {

    /** Common parameters */
    // time out of response command.
    public static final int TIME_OUT = 100;
    // The key code.
    public static final int KEY_CODE_IX100_IX500_IX1300 = 0x56454E53;
    public static final int KEY_CODE_NORN = 0x73734E52;
    /**
     * Not final, so any class can reassign it at run time and every reader sees the current value;
     * it starts as KEY_CODE_IX100_IX500_IX1300.
     */
    public static int KEY_CODE = KEY_CODE_IX100_IX500_IX1300;

    /** Image data compression mode. */
    public static final int COMPRESSION_NONE = 0;
    public static final int COMPRESSION_MMR = 3;
    public static final int COMPRESSION_RATE_09 = 9;
    public static final int COMPRESSION_RATE_0A = 10;
    public static final int COMPRESSION_RATE_0B = 11;
    public static final int COMPRESSION_RATE_0C = 12;
    public static final int COMPRESSION_RATE_0D = 13;
    /**
     * The three JPEG codes, 0x81 to 0x83, are the only compression values with bit 0x80 set; all
     * the others are 13 or below.
     */
    public static final int COMPRESSION_JPG444 = 0x81;
    public static final int COMPRESSION_JPG422 = 0x82;
    public static final int COMPRESSION_JPG411 = 0x83;

    /** Fail type */
    public static final int MAX_READ_LEN_ERR = 0x31;
    public static final int PAPER_NUM_ERR = 0x5D;
    public static final int PAPER_LEN_ERR = 0x5E;

    public static final int IMG_CMP_2WB = 0;
    public static final int IMG_CMP_MID_WB = 1;
    public static final int IMG_CMP_GRAY = 2;
    public static final int IMG_CMP_MULTI_RGB = 5;

    /** File Format */
    public static final int FILE_FMT_JPG = 0x10;
    /**
     * The three file-format values, 0x10, 0x20 and 0x40, are distinct single bits, so they can be
     * ORed together and tested with AND without overlap.
     */
    public static final int FILE_FMT_PDF = 0x20;
    public static final int FILE_FMT_TIFF = 0x40;

    //command
    public static final int CMD_XFER_DATA = 0x50;
    public static final int CMD_FIRM_UPDATE = 0x51;
    public static final int CMD_RESERVE = 0x11;
    public static final int CMD_RELEASE = 0x12;
    public static final int CMD_GET_DEV_INFO = 0x13;
    public static final int CMD_SET_DEV_INFO = 0x14;
    public static final int CMD_UPDATE_PSW = 0x15;

    /**
     * Start, middle and end occupy separate bits, so one status value can carry several of them;
     * for example START|END gives 0xA0.
     */
    public static final int XFER_DATA_STATUS_START = 0x80;
    public static final int XFER_DATA_STATUS_MID = 0x40;
    public static final int XFER_DATA_STATUS_END = 0x20;

    public static final int SIZE_OF_TRIGGER_NOTIFY = 48;
    public static final int SIZE_OF_SET_START_MODE_ANSWER = 28;
    //xfer data answer
    public static final int SIZE_OF_XFER_DATA_ANSWER = 32;
    //firmware update answer
    public static final int SIZE_OF_FIRM_UPDATE_ANSWER = 32;
    //reserve answer
    public static final int SIZE_OF_RESERVE_REQ_ANSWER = 20;
    //scanner get device info answer
    public static final int SIZE_OF_GET_DEV_INFO_ANSWER = 112;
    //scanner response common info
    public static final int SIZE_OF_CMD_ANSWER_FIX = 40;
    //scanner password bytes
    public static final int SIZE_OF_PSW_BYTES = 48;
    //scanner name bytes
    public static final int SIZE_OF_DEV_NAME_BYTES = 64;

    // Data type of reading.
    public static final int DATA_TYPE_IMAGE = 0x00;
    public static final int DATA_TYPE_THUMBNAIL = 0x01;
    public static final int DATA_TYPE_PIXELSSIZE = 0x80;
    public static final int DATA_TYPE_PAPERSIZE = 0x81;
    public static final int DATA_TYPE_CARRIER_SHEET = 0x83;
    // SET_JOB parameters.
    public static final int SIZE_OF_SET_JOB_DATA = 8;
    /**
     * Evaluates to 266.
     */
    public static final int SIZE_OF_SEND_TABLE_SIZE_DATA = 26 + 3 * 80;
    /**
     * The auto-colour block is 48 larger than the block used for every other mode, 128 against 80.
     */
    public static final int SIZE_OF_PARAM_BLK_AUTO_COLOR = 128;
    public static final int SIZE_OF_PARAM_BLK_EXCEPT_AUTO_COLOR = 80;
    public static final int SIZE_OF_REQUEST_SENSE_ANSWER_DATA = 18;
    public static final int SIZE_OF_READ_CMD_CDB_SIZE = 12;
    public static final int SIZE_OF_READ_ANSWER_PIXEL_SIZE_DATA = 32;
    public static final int SIZE_OF_READ_ANSWER_PAPER_SIZE_DATA = 8;
    public static final int SIZE_OF_SET_JOB_ANSWER_DATA = 8;

    public static final int SIZE_OF_READ_CARRIER_SHEET_SIZE_DATA = 4;

    /**
     * Three modes, numbered 0 to 2, with no value beyond BLOCK_UNTIL_AVAIL.
     */
    public static final int DATA_TRANSFER_IF_AVAIL = 0;
    public static final int DATA_TRANSFER_IF_AVAIL_AND_PAGE_FINISHED = 1;
    public static final int DATA_TRANSFER_BLOCK_UNTIL_AVAIL = 2;

    /**
     * These share their values with WND_ID_FRONT_CLR and WND_ID_BACK_CLR below, so a received id
     * cannot tell the unknown-colour and colour cases apart.
     */
    public static final int WND_ID_FRONT_UNKNOWN_CLR = 0x00;
    public static final int WND_ID_BACK_UNKNOWN_CLR = 0x80;

    public static final int WND_ID_FRONT_CLR = 0x00;
    public static final int WND_ID_FRONT_MONO = 0x01;
    public static final int WND_ID_FRONT_GRAY = 0x02;
    /**
     * Every back id equals the matching front id with 0x80 added, e.g. 0x02 | 0x80 = 0x82 for
     * grey.
     */
    public static final int WND_ID_BACK_CLR = 0x80;
    public static final int WND_ID_BACK_MONO = 0x81;
    public static final int WND_ID_BACK_GRAY = 0x82;

    /**
     * In decimal, 17828 and 8192.
     */
    public static final int PAGE_IMAGE_MAX_SIZE = 0x45A4;
    public static final int SKIP_SIZE = 0x2000;

    // For trigger callback.
    public static final int Trigger_TIME_OUT = 30*1000; // 30 Second(s)
    public static final int SIZE_OF_SCANNER_IF_REQ_ANSWER = 16;

    // For AI command.
    public static final int AI_TIME_OUT = 30*1000; // 30 Seconds.
    public static final int SI_TIME_OUT = 120*1000; // 120 Seconds.

    //for GetScannerInfo command
    public static final int GETSCANNERINFO_OPERMODE_FIRMVERDATA = 0;

    /**
     * Each operation mode is paired with the answer size that follows it: mode 0 answers with 64
     * and mode 1 with 12.
     */
    public static final int SIZE_OF_GETSCANNERINFO_FIRMVERDATA = 64;

    public static final int GETSCANNERINFO_OPERMODE_NUMBERDATA = 1;

    public static final int SIZE_OF_GETSCANNERINFO_NUMBERDATA = 12;

    public static final int SIZE_OF_SET_BATTERY_SAVE_MODE_DATA = 4;

    /**
     * The normal and enforce release triggers equal 0x10 plus RELEASE_SCANNER_MODE_NORMAL or
     * RELEASE_SCANNER_MODE_ENFORCE, that is 0x10 + 0 and 0x10 + 1.
     */
    public static final int TRIGGER_COMMAND_SCAN_PAPER = 1;
    public static final int TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL = 0x10;
    public static final int TRIGGER_COMMAND_RELEASE_SCANNER_ENFORCE = 0x11;
    public static final int TRIGGER_COMMAND_RELEASE_SCANNER_ORDER    = 0x12;
    public static final int TRIGGER_COMMAND_RELEASE_SCANNER_BATTERY_SAVE_MODE = 0x22;
    /** Release type */
    public static final int RELEASE_SCANNER_MODE_NORMAL   = 0x0;
    public static final int RELEASE_SCANNER_MODE_ENFORCE  = 0x1;

    public static final int AUTO_SIZE_DETECT_INVALID = 0x0;
    public static final int AUTO_SIZE_DETECT_VALID   = 0x1;
    public static final int AUTO_SIZE_DETECT_VALID_HYBRID   = 0x2;

    public static final int PAPER_HANDLE_FLATBOARD      = 0x0;
    public static final int PAPER_HANDLE_ADFFRONT    = 0x1;
    public static final int PAPER_HANDLE_ADFBACK     = 0x2;
    /**
     * ADFBOTH equals ADFFRONT | ADFBACK, since 0x1 | 0x2 = 0x3; no constant is defined for 0x5.
     */
    public static final int PAPER_HANDLE_ADFBOTH     = 0x3;
    public static final int PAPER_HANDLE_RETURNFRONT    = 0x4;
    public static final int PAPER_HANDLE_RETURNBOTH     = 0x6;

    public static final int CMD_SET_START_MODE = 0x62;
    /**
     * Unlike the one-byte command codes, these operation codes exceed 0xFF and need at least two
     * bytes.
     */
    public static final int APP_SCT_OPE_CODE_SET_START_WLAN_MODE = 0x1106;
    public static final int APP_SCT_OPE_CODE_REGISTER_PROFILE_FOR_MOBILE = 0x1017;
    // for SET_WIFI_MODE command
    public static final int CMD_GET_WIFI_STATUS         = 0x30;    // GetWiFIStatus
    public static final int CMD_SET_WIFI_MODE         = 0x31;    // SetWiFIMode
    public static final int SIZE_OF_GET_WIFI_STATUS_ANSWER= 32;
    public static final int SIZE_OF_SET_WIFI_MODE_ANSWER= 16;
    //size of HW status answer command
    public static final int SIZE_OF_GET_HARDWARE_STATUS_ANSWER_DATA = 32;
    //size of scanner information answer
    public static final int SIZE_OF_GET_SCANNER_INFO_ANSWER_DATA = 64;
    //size of get consumables info answer
    public static final int SIZE_OF_GET_CONSUMABLES_INFO_ANSWER_DATA = 32;

    /** Status code */
    public static final int WIFI_STATUS_NONE = 0x00;                    // disconnect from AP
    /**
     * The signal levels rise from 1 to 3, with 0 for none; ADHOC at 0x10 lies outside that range,
     * so a numeric comparison of strength must exclude it first.
     */
    public static final int WIFI_STATUS_ADHOC = 0x10;                // adhoc mode
    public static final int WIFI_STATUS_WEAK = 0x01;                    // access point weak
    public static final int WIFI_STATUS_NORMAL = 0x02;                // access point normal
    public static final int WIFI_STATUS_STRONG = 0x03;                // access point strong

    /**
     * Equal to SIZE_OF_SET_WIFI_MODE_ANSWER and half of SIZE_OF_GET_WIFI_STATUS_ANSWER.
     */
    public static final int SIZE_OF_MIN_WIFICMD_ANSWER_DATA = 16;            // the minimum size of Wifi commnad's answre data
    public static final int SIZE_OF_SET_WIFICMD_INTERNAL_DATA = 4096;        // the internal buffer size of Wifi command
    /**
     * 20 more than the 4096 internal buffer above.
     */
    public static final int SIZE_OF_SET_WIFICMD_REVCIVE_DATA = 4116;

    //for Inquiry command
    public static final int INQUIRY_STATUS_STANDARD = 0x00;
    public static final int INQUIRY_STATUS_ALL_PAGE_CODES = 0x01;
    public static final int INQUIRY_STATUS_VITAL_PRODUCT_DATA_JBMS = 0x02;
    public static final int INQUIRY_STATUS_VITAL_PRODUCT_DATA_DEVICE_IDENTIFICATION = 0x03;

    public static final int SIZE_OF_INQUIRY_STANDARD_DATA = 96;
    public static final int SIZE_OF_INQUIRY_VITAL_PRODUCT_DATA = 144;

}
