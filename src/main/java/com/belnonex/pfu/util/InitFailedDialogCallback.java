/*
 * Single-method listener that InitFailedDialog calls when its button is pressed.
 */
package com.belnonex.pfu.util;

public interface InitFailedDialogCallback {
    void callback();
}
