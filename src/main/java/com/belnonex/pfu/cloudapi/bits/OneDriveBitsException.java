/*
 * Checked exception for a failed BITS upload step, either wrapping the I/O cause or carrying no
 * message when a step got an unexpected status.
 */
package com.belnonex.pfu.cloudapi.bits;

public class OneDriveBitsException extends Exception {

    private static final long serialVersionUID = 1L;

    protected OneDriveBitsException() {
        super();
    }

    public OneDriveBitsException(String e) {
        super(e);
    }

    public OneDriveBitsException(
        String detailMessage,
        Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OneDriveBitsException(Throwable e) {
        super(e);
    }

}
