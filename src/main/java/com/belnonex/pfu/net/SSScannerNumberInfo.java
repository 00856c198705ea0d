/*
 * Twelve public single-byte fields and no methods. Java bytes are signed, so any value above 127
 * reads as negative unless it is masked with 0xFF.
 */
package com.belnonex.pfu.net;

class SSScannerNumberInfo {
    public byte nSerialNo_HH;
    public byte nSerialNo_HL;
    public byte nSerialNo_LH;
    public byte nSerialNo_LL;
    public byte nPlateInfo_H;
    public byte nPlateInfo_M;
    public byte nPlateInfo_L;
    public byte nCustomerCode;
    public byte nRegionCode;
    public byte nReservedInfo;
    public byte nReserved_1;
    public byte nReserved_2;
}
