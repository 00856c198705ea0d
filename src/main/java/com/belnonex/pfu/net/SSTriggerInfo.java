/*
 * Command and sequence integers, plus a four-byte array allocated when the object is created.
 */
package com.belnonex.pfu.net;

class SSTriggerInfo {

    public int m_nCmd;
    public int m_nSequenceID;
    public byte[] m_nSensor = new byte[4];

}
