/*
 * A mutable holder for image size, resolution and detected length. clear() sets all five fields
 * back to zero so one instance can be reused.
 */
package com.belnonex.pfu.net;

class SSImageDataInfo {
  int nXPixels;
  int nYPixels;
  int nDetectedLength;
  int nXRes;
  int nYRes;
  public void clear()
    {
        nXPixels = 0;
        nYPixels = 0;
        nXRes = 0;
        nYRes = 0;
        nDetectedLength = 0;
    }

}
