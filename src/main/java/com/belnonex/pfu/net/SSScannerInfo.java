/*
 * Pairs firmware and number info, both created eagerly so neither field starts null.
 */
package com.belnonex.pfu.net;

class SSScannerInfo {
    public SSScannerFirmVerInfo m_ScannerFirmVerInfo = new SSScannerFirmVerInfo();

    public SSScannerNumberInfo m_ScannerNumberInfo = new SSScannerNumberInfo();

    public SSScannerInfo() {}

}
