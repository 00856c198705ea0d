/*
 * Checked IOException whose message names source->destination when a rename during a file move
 * fails.
 */
package com.belnonex.pfu.util;

import java.io.IOException;

/**
 * ファイル移動が失敗したときにFileUtilsの中で使う例外クラス。
 */
public class FileMoveFailedException extends IOException {

    public FileMoveFailedException(String detailMessage) {
        super(detailMessage);
    }
}
