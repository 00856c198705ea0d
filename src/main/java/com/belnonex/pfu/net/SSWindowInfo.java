/*
 * Per-window settings stored as plain package-private integers and flags; SSScanParams holds an
 * array of these. There is no constructor or initializer, so every field is zero or false until it
 * is set.
 */
package com.belnonex.pfu.net;

class SSWindowInfo {
    int nWndID;
    int nXRes;
    int nYRes;
    int nPaperWidth;
    int nPaperLength;
    int nBrightness;
    int nContrast;
    int nBinaryDensity;
    int nGAMMA;
    int nThreshold;
    int nImageCompressionType;
    int nCompressionArg;
    int nThumbnailCompressionType;
    int nThumbnailWidth;
    int nThumbnailLength;
    int nThumbnailComposition;
    int nImageComposition;

    int nHighlight;
    int nShadow;

    int nAutoBinaryMode;
    boolean bMakeThumbnail;
    boolean bUnSharpMask;
    boolean bsRGB;
    int nDataFormat;
    int nDoubleRes;
}
