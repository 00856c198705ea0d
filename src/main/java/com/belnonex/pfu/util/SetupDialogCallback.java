/*
 * A single-method listener that SetupDialog calls when its button is clicked.
 */
package com.belnonex.pfu.util;

public interface SetupDialogCallback {
    void callback();
}
