/*
 * Two public flags that the constructor sets to true instead of Java's default false.
 */
package com.belnonex.pfu.net;

class SSPageControl {
    public boolean bRemainInThisPage;
    public boolean bRemainData;
    public SSPageControl()
    {
        bRemainInThisPage = true;
        bRemainData = true;
    }
}
