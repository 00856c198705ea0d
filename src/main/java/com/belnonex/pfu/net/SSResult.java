/*
 * Carries the outcome of an operation as public fields: a kind from enmCallErr, an integer status,
 * a scanner status, a job ID and a Wi-Fi operation result. The integer constants below give the
 * values the status fields hold. One instance can be reused by calling clear(), which restores the
 * same state a new instance has.
 */
package com.belnonex.pfu.net;

public class SSResult {

    /**
     * The members carry no fields, and clear() uses errNone as the reset value. Reordering members
     * changes their ordinal() values, which matters to any code that stores or compares ordinals.
     */
    public enum enmCallErr {
        errNone,


        errParamCheckFailed,
        errNotConnected,
        errLenFieldIncorrect,
        errKeyFieldIncorrect,
        errConUnknownTarget,
        errConUnknownTargetAddr,
        errLocalInfoUnknown,

        errAIConCreateSocket,
        errAIConSetSocketOption,
        errAIConGetInputStream,
        errAIConGetOutputStream,
        errAIConWritePacket,
        errAIConReadPacket,
        errAISockClose,
        errAISockTimeOut,
        errAISockIOException,
        errAIIllegalAnswerLength,

        errTriggerCreateSocket,
        errTriggerAccept,
        errTriggerGetInputStream,
        errTriggerGetOutputStream,
        errTriggerWritePacket,
        errTriggerReadPacket,
        errTriggerSockClose,
        errTriggerSockTimeOut,
        errTriggerSockIOException,

        errSIConCreateSocket,
        errSIConSetSocketOption,
        errSIConGetInputStream,
        errSIConGetOutputStream,
        errSIConWritePacket,
        errSIConReadPacket,
        errSISockClose,
        errSISockTimeOut,
        errSISockIOException,
        errSIIllegalAnswerLength,
        errSIRequestSenseFailed,


        errReserveScannerIFVer,

        errReserveScannerPSWIncorrect,

        errReserveScannerCancelled,

        errJoinTriggerThread,

        errJoinAISIThread,

        errJoinScanningThread,

        errScanningFileDataReceiving,

        errScanningTooManyFiles,

        errScanningGetPathNameFailed,

        errCancelRead,

        errScanningFailedToOpenFileToSave,

        errScanningFailedToCloseFileToSave,

        errScanningFailedToGetFreeSpace,

        errScanningFailedFreeSpaceNotEnough,

        errFreeSpaceNotEnough,

        errSavePathNotExist,

        errSavePathNotFolder,

        errSavePathSpaceNotEnough,

        errGetDiskSpace,

        errScanningFileDataWriting,

        errScanningPDF,

        errScanningDataLenIncorrect,

        errScanningPaused,

        errScanningJam,

        errScanningDeleteBlankFile,

        errScanningDeleteCancelFile,

        errCarrierSheetDectected,

        errMultiFeedDectected,

        errAdfCoverOpen,

        errOptical,

        errTransferData,

        errHardware,

        errScanSnap,

        errHopperEmpty,

        errNotReady,

        errLackData,

        errNoPaper,

        errAllBlankPaper,

        errTooManyPages,

        errOccupiedByTool,

        errOccupied,

        errBusy,

        errToolOccupy,


        errEmergencyStopDec,

        errBatteryChangingStop,

        firmVersionNewest,

        errCheckFirmVersion,

        errTargetNotFound,

        errBatteryLevelGet,

        errBatteryLevelLow,

        errUpdateFailed,

        errGetTime,

        errUpdateTimeSame,

        errBackPress,

        errReadLen,

        errPaperLen,

        errJamBatteryLow,

        errScannerControl,

        errScanningJam2,

        errDuplicateExistOfPaper,

        errPaperProection,

        errLongPageScan,
        errSensorDirty
    }
    ;

    /**
     * These five fields make up the whole result. clear() sets m_errMethodCall to errNone, both
     * status fields to their OK constants (each 0), and the job ID and Wi-Fi result to 0.
     */
    public enmCallErr m_errMethodCall;
    public int m_nStatus;
    public int m_nScanStatus;
    public int m_nJobID;
    public int m_nWifiOpeResult;

    /**
     * STATUS_FAILED has the same value, -1, as STATUS_AI_PARAMETER_NG below. A m_nStatus of -1
     * therefore cannot tell those two apart without knowing which operation set it.
     */
    public static final int STATUS_OK					= 0;
    public static final int STATUS_FAILED				= -1;

    /**
     * The AI status codes run from -1 down to -5, and the first one overlaps STATUS_FAILED.
     */
    public static final int STATUS_AI_PARAMETER_NG		= -1;
    public static final int STATUS_AI_PASSWORD_AVAIL_NG	= -2;
    public static final int STATUS_AI_PASSWORD_NG  		= -3;
    public static final int STATUS_AI_USED_BY_OTHER		= -4;
    public static final int STATUS_AI_IF_VER_NG			= -5;

    /**
     * The two non-zero scanner status values are single bits (0x0002 = 2, 0x0008 = 8).
     * SCANNER_STATUS_OK is zero, which is what clear() stores in m_nScanStatus.
     */
    public static final int SCANNER_STATUS_OK			    = 0x0000;
    public static final int SCANNER_STATUS_CHK_CONDITION 	= 0x0002;
    public static final int SCANNER_STATUS_BUSY				= 0x0008;

    /**
     * Delegates to clear() so the defaults are defined in one place only.
     */
    public SSResult()
    {
        clear();
    }

    public void clear()
    {
        this.m_errMethodCall = SSResult.enmCallErr.errNone;
        this.m_nStatus = SSResult.STATUS_OK;
        this.m_nScanStatus = SSResult.SCANNER_STATUS_OK;
        this.m_nJobID = 0;
        this.m_nWifiOpeResult = 0;
    }
}
