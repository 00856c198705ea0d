/*
 * Stores one enum result whose only value, versionSame, is set by the constructor and by clear().
 */
package com.belnonex.pfu.net;

class SSFirmUpdateResult {
    public enum enmFirmUpdateResult{
        versionSame,
    }
    private enmFirmUpdateResult m_enmFirmUpdateResult;

    public SSFirmUpdateResult() {
        clear();
    }

    public void clear() {
        m_enmFirmUpdateResult = enmFirmUpdateResult.versionSame;
    }
}
