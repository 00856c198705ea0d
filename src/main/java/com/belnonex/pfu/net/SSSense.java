/*
 * A package-private holder of sense values: three bytes, three flags and an int.
 */
package com.belnonex.pfu.net;

class SSSense {
    byte nSenseKey;
    byte nSenseCode;
    byte nSenseQualifier;
    boolean bILI;
    boolean bEOM;
    boolean bValid;
    int nInformation;
}
