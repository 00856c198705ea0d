/*
 * A package-private set of scan settings: an array of SSWindowInfo entries plus feature flags and
 * integer modes. The array field starts as null, so it must be assigned before anything indexes
 * into it; the other fields start at false or zero.
 */
package com.belnonex.pfu.net;

class SSScanParams {
    SSWindowInfo[] wndDescBlks;
    boolean bTRANSFER_MODE;
    boolean bCONTIUOUS_MODE;
    boolean bMultiPage;
    boolean bColorDetectMono;
    boolean bColorDetectGray;
    boolean bColorDetectColor;
    boolean bAutoColorDetect;
    boolean bAutoColorDetectByDevice;
    boolean bMutiFeedDetectByDevice;
    boolean bMutiFeedUseSupersonic;
    boolean bMutiFeedUsePaperLenChk;
    boolean bStopScanWhenMultiFeed;
    boolean bPaperLengthDection;
    boolean bAutoLenDetect;
    int 	nAutoSizeDetect;
    int 	nFileType;
    boolean bDelWhitePage;
    boolean bPDFA;
    boolean bOverScan;
    int nPaperHanling;
    boolean bContinueScan;
    boolean bHighCompression;
    boolean   bBleedThroughReduction;
    boolean   bNameCard;
    boolean   bNeedPsw;
}
