/*
 * An IOException subtype that carries only a message, so callers can catch this case apart from
 * other I/O errors.
 */
package com.belnonex.pfu.util;

import java.io.IOException;

public class NotAllowOverwriteException extends IOException {
    public NotAllowOverwriteException(String detailMessage) {
        super(detailMessage);
    }
}
