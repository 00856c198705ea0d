/*
 * Pairs a file with its output stream; clear() nulls both references.
 */
package com.belnonex.pfu.net;

import java.io.File;
import java.io.FileOutputStream;

class SSFileToSave {
    public File file;
    public FileOutputStream fileStream;
    public void clear() {
        file = null;
        fileStream = null;
    }

}
