/*
 * Holds raw firmware version bytes in public arrays that the field initializers allocate at
 * construction. There are five 4-byte fields, a 4-byte reserved field and five 8-byte fields, 64
 * bytes in total.
 */
package com.belnonex.pfu.net;

class SSScannerFirmVerInfo {
    public byte[]nSCFACF_MainVer = new byte[4];
    public byte[]nMDC_MainVer = new byte[4];
    public byte[]nIMP_PostVer = new byte[4];
    public byte[]nIMP_PreVer = new byte[4];
    public byte[]nPUC_Ver = new byte[4];
    public byte[] nReserved = new byte[4];
    public byte[] nSCFBoot_SubVer = new byte[8];
    public byte[] nSCFMain_SubVer = new byte[8];
    public byte[] nACFBoot_SubVer = new byte[8];
    public byte[] nACFLinux_SubVer = new byte[8];
    public byte[] nACFRootFileSys_SubVer = new byte[8];

    /**
     * Empty because the field initializers do all the allocation.
     */
    public SSScannerFirmVerInfo() {}

}
