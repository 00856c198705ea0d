/*
 * A plain holder for status flags and one integer. It has no methods and package-private fields,
 * so every field reads false or zero until code in this package assigns it.
 */
package com.belnonex.pfu.net;

class SSHardStatus {
    boolean bMAX_READ_LEN_ERR;
    boolean bMultiFeedOverlaped;
    boolean bST_SW;
    boolean bST_LGSW;
    boolean bTOP;
    boolean bSCAN_END;
    boolean bSCAN_CANCEL;
    boolean bSAVE_MFIMG;
    boolean bDIS_MFDTCT;
    boolean bNON_SEP;
    boolean bDFEED;
    boolean bCONTINUE;
    boolean bBTR_POWER_ZERO;
    boolean bBTR_CHG_TMP_STOP;
    boolean bSLEP;
    boolean bHE;
    boolean bADFC;
    boolean bPAPER_LEN_ERR;
    boolean bPAGE_NUM_ERR;
    boolean bEXIT;
    int nBTR_POWER;
}
